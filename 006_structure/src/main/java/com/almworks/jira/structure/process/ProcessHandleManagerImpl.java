/*
 * Creates and looks up process handles over one cache named process-state, whose loader wraps
 * ProcessIO.getSnapshot in an Option so that absent processes are cached too. All handles share
 * that cache and the ProcessIO, so a write through one handle invalidates the entry that every
 * other handle reads. Lookups return null for a null id, for a missing process, or for a load
 * failure, which is logged. Deletes go to storage before the cache is invalidated, and every
 * cache-clearing call drops all entries.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessFeedback;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessUIController;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessHandleManagerImpl implements ProcessHandleManager, ProcessHandleManagerInternals, CachingComponent {
  private final Logger myLogger = LoggerFactory.getLogger(ProcessHandleManagerImpl.class);
  private final ProcessIO myProcessIO;
  private final Cache<Long, Option<ReadonlyProcessSnapshot>> myCache;

  public ProcessHandleManagerImpl(ProcessIO processIO, SyncToolsFactory syncToolsFactory) {
    myProcessIO = processIO;
    myCache = syncToolsFactory.getCache("process-state",
        CommonCacheSettings.moderatelyExpiring("structure.process.cache.timeout"),
        new ProcessCacheLoader());
  }

  @Override
  @NotNull
  public ProcessHandle createNew(@Nullable ApplicationUser managingUser,
      @Nullable ProcessDisplayParameters displayParameters)
  {
    Long id = myProcessIO.createNew(managingUser, displayParameters);
    // Clears any entry already cached for this id, such as an absent marker left by an earlier
    // lookup.
    myCache.invalidate(id);
    return createHandle(id);
  }

  @Nullable
  @Override
  public ProcessInfo getInfo(@Nullable Long id) {
    // Info, feedback and UI controller are all the same ProcessHandleImpl seen through different
    // interfaces.
    return checkAndCreateHandle(id);
  }

  @Nullable
  public ProcessFeedback getFeedback(@Nullable Long id) {
    return checkAndCreateHandle(id);
  }

  @Nullable
  @Override
  public ProcessUIController getUIController(@Nullable Long id) {
    return checkAndCreateHandle(id);
  }

  @Override
  public void delete(long id) {
    myProcessIO.delete(id);
    myCache.invalidate(id);
  }

  @Override
  public void deleteBefore(long timestamp, @NotNull List<Long> excludeIds) {
    myProcessIO.deleteBefore(timestamp, excludeIds);
    // Drops every entry because the ids removed by the timestamp condition are not known here.
    myCache.invalidateAll();
  }

  @Nullable
  private ProcessHandle checkAndCreateHandle(@Nullable Long id) {
    try {
      // The existence check loads the snapshot into the cache, so the returned handle's first read
      // is served from it.
      return id == null || !myCache.get(id).isDefined() ? null : createHandle(id);
    } catch (Cache.LoadException e) {
      myLogger.error("Cannot load process " + id, e.getCause());
      return null;
    }
  }

  @NotNull
  private ProcessHandleImpl createHandle(@NotNull Long id) {
    return new ProcessHandleImpl(id, myCache, myProcessIO);
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // The cache is keyed by process id only, so a user-related clear falls back to clearing
    // everything.
    clearCaches();
  }

  public void clearUserCaches(@NotNull String userKey) {
    clearCaches();
  }

  private class ProcessCacheLoader implements Cache.Loader<Long, Option<ReadonlyProcessSnapshot>> {
    @NotNull
    @Override
    public Option<ReadonlyProcessSnapshot> load(@NotNull Long id) throws Exception {
      // Option.option turns a null snapshot into none, so a missing process is cached as absent
      // rather than reloaded on each lookup.
      return Option.option(myProcessIO.getSnapshot(id));
    }
  }
}
