/*
 * Gives access to one process by id, reading through a shared cache of optional snapshots and
 * writing through ProcessIO. Each getter fetches the cached Option and returns a default (null, -1
 * or false) when the process does not exist. Each write is followed by invalidating this id in the
 * cache, so the next read reloads from storage. setParameters, setProgress and cancel first
 * compare against the cached value and skip writes that would change nothing.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.structure.commons.platform.Cache;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessHandleImpl implements ProcessHandle {
  private final Long myId;
  private final ProcessIO myProcessIO;
  private final Cache<Long, Option<ReadonlyProcessSnapshot>> myCache;

  public ProcessHandleImpl(@NotNull Long id, @NotNull Cache<Long, Option<ReadonlyProcessSnapshot>> cache,
      @NotNull ProcessIO processIO)
  {
    myId = id;
    myCache = cache;
    myProcessIO = processIO;
  }

  @Override
  public long getId() {
    return myId;
  }

  @Nullable
  @Override
  public ProcessStatus getStatus() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined()) {
      return null;
    }
    return process.get().getStatus();
  }

  @Nullable
  @Override
  public ProcessDisplayParameters getParameters() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined()) return null;
    return process.get().getParameters();
  }

  @Override
  public boolean isVisibleTo(@Nullable ApplicationUser user) {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined()) return false;
    ApplicationUser managingUser = process.get().getManagingUser();
    // A process with no managing user is visible to everyone, including a null user; otherwise
    // only an equal user sees it.
    return managingUser == null || managingUser.equals(user);
  }

  @Override
  public void setStatus(@Nullable ProcessStatus status) {
    // A null status is ignored rather than rejected.
    if (status == null) return;
    myProcessIO.setStatus(myId, status);
    myCache.invalidate(myId);
  }

  @Override
  public void setParameters(@Nullable ProcessDisplayParameters parameters) {
    if (parameters == null) return;
    // If the process is missing, getParameters returns null, the comparison fails and the write
    // still goes ahead.
    if (!parameters.equals(getParameters())) {
      myProcessIO.setDisplayParameters(myId, parameters);
      myCache.invalidate(myId);
    }
  }

  @Nullable
  @Override
  public I18nText getActivity() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined()) return null;
    return process.get().getActivity();
  }

  @Override
  public int getPercentComplete() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined()) return -1;
    return process.get().getPercentComplete();
  }

  @Override
  public void setProgress(@Nullable I18nText activity, @Nullable Integer percentComplete) {
    // Checked before anything else, so an out-of-range value throws even if activity is valid. -1
    // and 100 are both allowed.
    if (percentComplete != null && (percentComplete < -1 || percentComplete > 100)) {
      throw new IllegalArgumentException("Percent value must be between -1 and 100: " + percentComplete);
    }
    // Unchanged parts are dropped. With 40 stored, setProgress(sameActivity, 40) writes nothing,
    // while setProgress(newActivity, 40) writes only the activity.
    if (activity != null && activity.equals(getActivity())) activity = null;
    if (percentComplete != null && percentComplete == getPercentComplete()) percentComplete = null;
    if (activity != null || percentComplete != null) {
      myProcessIO.setProgress(myId, activity, percentComplete);
      myCache.invalidate(myId);
    }
  }

  @Override
  public boolean isCancelled() {
    Option<ReadonlyProcessSnapshot> process = getProcess();
    if (!process.isDefined()) return false;
    return process.get().isCancelled();
  }

  @Override
  public void cancel() {
    // isCancelled is false for a missing process, so cancel still calls setCancelled in that case.
    if (isCancelled()) return;
    myProcessIO.setCancelled(myId);
    myCache.invalidate(myId);
  }

  @NotNull
  private Option<ReadonlyProcessSnapshot> getProcess() {
    try {
      return myCache.get(getId());
    }
    catch (Cache.LoadException e) {
      // Loader failures become unchecked, carrying the loader's original exception as the cause.
      throw new StructureRuntimeException("Cannot load process state for " + myId, e.getCause());
    }
  }
}
