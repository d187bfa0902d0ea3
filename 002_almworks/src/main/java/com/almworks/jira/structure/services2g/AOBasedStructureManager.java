/*
 * Manages structures and their forests stored through Active Objects: structure metadata, a forest
 * (tree of rows) with an integer version, and a log of per-version forest changes. Reads go
 * through caches keyed by structure id (metadata, forest data, generator rows, per-structure
 * forest sources) and through a single-key cache of all ids, and every write path invalidates the
 * entries it affects. A forest edit flows from a forest source's apply into updateForest, which
 * checks permissions and prepares new rows once; ForestIO then applies the update to a copy of the
 * stored forest and saves it with an optimistic version check, retrying on conflict. Each saved
 * diff step becomes one change row, and forest sources serve clients incremental updates from an
 * in-memory window of those rows, falling back to the full forest. History batches opened around
 * each apply are passed to registered listeners when they end.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongLongMap;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.event.StructureListener;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.forest.ForestChangeEventHandler;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.job.ScheduledJob;
import com.almworks.jira.structure.api2g.job.ScheduledJobManager;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.ManagerBackedItemForest;
import com.almworks.jira.structure.services.PermissionUtil;
import com.almworks.jira.structure.services.PermissionsAccessor;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services.generator.GeneratorAwareForestSource;
import com.almworks.jira.structure.services.generator.impl.GeneratorImplUtil;
import com.almworks.jira.structure.services.item.IssueItemType;
import com.almworks.jira.structure.services.item.StructureOwnedItemType;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.services2g.entity.ForestAO;
import com.almworks.jira.structure.services2g.entity.ForestChangeAO;
import com.almworks.jira.structure.services2g.entity.StructureAO;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.util.ForestDiff;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.UpdateSanityCheck;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.ExpSequence;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.fugue.Option;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.java.ao.DBParam;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.StructureAuth.isSecurityOverridden;
import static com.almworks.jira.structure.api.StructureError.CONCURRENT_UPDATE_FAILED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_ADMIN_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_EDIT_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_OWNER_EDIT_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_PLUGIN_ACCESS_DENIED;

/**
 * Lifecycle component that keeps every cache for structures and forests. It also passes itself to
 * the permissions accessor as the source of structure data, and clearCaches empties all of its
 * caches at once.
 */
public class AOBasedStructureManager extends StructureLifecycleAwareComponent implements StructureManagerInternals, CachingComponent, PermissionsStructureAccessor {
  private static final Logger log = LoggerFactory.getLogger(AOBasedStructureManager.class);

  /**
   * Null-safe predicate where a missing bean never matches. Its negation, built with not(), is
   * used to select archived structures in getArchivedStructures and in the statistics.
   */
  private static final La<ImmutableStructureBean, Boolean> NOT_ARCHIVED = new La<ImmutableStructureBean, Boolean>() {
    @Override
    public Boolean la(ImmutableStructureBean bean) {
      return bean != null && !bean.isArchived();
    }
  };

  /**
   * The all-structures cache holds one entry under this key, whose value is the id list of every
   * stored structure.
   */
  private static final String ALL_STRUCTURES_KEY = "*";
  /**
   * Also serves as the key of the scheduled job that periodically trims stored forest change rows.
   */
  private static final String LAST_CLEAN_CHANGES_TIME_PROPERTY = "forestChanges.lastCleanTime";

  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myHelper;
  private final RowManager myRowManager;
  private final PermissionsAccessor myPermissions;
  private final ExtensionService myExtensionService;
  private final ItemTracker myItemTracker;
  private final StructureStatisticsManager myStatisticsManager;
  private final HistoryRecorder myHistoryRecorder;
  private final ScheduledJobManager myScheduledJobManager;

  private final AOBasedStructureIssueIndex myIssueIndex;
  private final StructurePermissionsValidator myPermissionsValidator;
  /**
   * Holds the tunable limits and retry settings. It is volatile so that a replacement installed by
   * setEnv is seen by other threads. Each AOBasedForestSource builds its changes map from the Env
   * that is current when the source is created.
   */
  private volatile Env myEnv;

  /**
   * An Option.none() entry records that an id has no stored row, so repeated lookups of a missing
   * structure skip the database until the entry expires or is invalidated.
   */
  private final Cache<Long, Option<ImmutableStructureBean>> myStructureCache;
  private final Cache<String, LongList> myAllStructuresCache;
  private final StructureIO myStructureIO = new StructureIO();

  /**
   * Holds the decoded forest together with the version it was loaded at. updateForest0 drops the
   * entry after every saved change, so the next read sees the new version.
   */
  private final Cache<Long, Option<ForestData>> myForestCache;
  private final ForestLoader myForestLoader;
  private final Cache<Long, Option<LongSet>> myGeneratorRowsCache;
  /**
   * Forest sources live in a local cache for up to 86400 seconds. Each new source gets a fresh
   * runtime signature, so evicting or invalidating an entry makes the DataVersions clients already
   * hold incomparable, and those clients then get a full update.
   */
  private final Cache<Long, UpdatableForestSource> myForestSourceCache;
  private final ForestIO myForestIO;
  private final ForestChangeIO myForestChangeIO;

  private final HistoryBatchListener myHistoryBatchListener;
  /**
   * Copy-on-write, so HistoryBatchListener can iterate the listeners while others are being added
   * or removed.
   */
  private final CopyOnWriteArrayList<StructureListener> myListeners = new CopyOnWriteArrayList<StructureListener>();

  /**
   * Counted down once, in stopComponent. await() sleeps on this latch, so stopping the component
   * wakes any pending retry wait early.
   */
  private final CountDownLatch myStoppedLatch = new CountDownLatch(1);

  private final La<ImmutableStructureBean, Structure> myBeanToStructureLa = new La<ImmutableStructureBean, Structure>() {
    @Override
    public Structure la(ImmutableStructureBean bean) {
      return new AOBasedStructure(bean);
    }
  };

  /**
   * Builds each cache with its loader and registers the history batch listener, which
   * stopComponent removes again.
   */
  public AOBasedStructureManager(AOHelper ao, SyncToolsFactory syncToolsFactory, StructureDatabaseProvider provider,
    StructureLicenseManager licenseManager, StructurePluginHelper helper,
    RowManager rowManager, PermissionsAccessor permissions,
    ExtensionService extensionService, ItemTracker itemTracker, StructureStatisticsManager statisticsManager,
    HistoryRecorder historyRecorder, ScheduledJobManager scheduledJobManager,
    PluginAccessor pluginAccessor, PluginEventManager pluginEventManager
  ) {
    super(pluginAccessor, pluginEventManager, "structure-manager", false);
    myDbProvider = provider;
    myActiveObjects = ao;
    myLicenseManager = licenseManager;
    myHelper = helper;
    myRowManager = rowManager;
    myPermissions = permissions;
    myExtensionService = extensionService;
    myItemTracker = itemTracker;
    myStatisticsManager = statisticsManager;
    myHistoryRecorder = historyRecorder;
    myScheduledJobManager = scheduledJobManager;

    myIssueIndex = new AOBasedStructureIssueIndex(ao, syncToolsFactory);
    myForestIO = new ForestIO();
    myForestChangeIO = new ForestChangeIO();

    // Defaults come from system properties that are read when this Env is constructed.
    myEnv = new Env();

    myStructureCache = syncToolsFactory.getCache("structure",
      CommonCacheSettings.slowlyExpiring("structure.manager.cache.timeout"),
      new StructureLoader());
    myAllStructuresCache = syncToolsFactory.getNonExpiringCache("allStructures", new AllStructuresLoader());
    myForestLoader = new ForestLoader();
    CommonCacheSettings fdCacheSettings =
      CommonCacheSettings.moderatelyExpiring("structure.forest.cache.timeout");
    myForestCache = syncToolsFactory.getCache("forest", fdCacheSettings, myForestLoader);
    myGeneratorRowsCache = syncToolsFactory.getCache("generatorRows", fdCacheSettings, new GeneratorRowsLoader());
    // Forest sources expire 86400 seconds (24 hours) after they are written into the local cache.
    LocalCacheSettings<Long, UpdatableForestSource> ufsCacheSettings = LocalCacheSettings.fromCommon(CommonCacheSettings
      .expireInSeconds("structure.aobsm-ufs.cache.timeout", 86400L));
    myForestSourceCache = syncToolsFactory.getLocalCache("forestSource", ufsCacheSettings, new Cache.Loader<Long, UpdatableForestSource>() {
      @NotNull
      @Override
      public UpdatableForestSource load(@NotNull Long structureId) {
        return new AOBasedForestSource(structureId);
      }
    });

    myPermissionsValidator = new StructurePermissionsValidator(helper, this);
    myHistoryBatchListener = new HistoryBatchListener();
    myHistoryRecorder.addBatchListener(myHistoryBatchListener);
  }

  void setEnv(Env env) {
    myEnv = env;
  }

  /**
   * The latch is released first so that any thread blocked in await() returns at once and fails,
   * instead of sleeping out its retry delay.
   */
  protected void stopComponent() {
    myStoppedLatch.countDown();
    myHistoryRecorder.removeBatchListener(myHistoryBatchListener);
    myScheduledJobManager.removeJob(LAST_CLEAN_CHANGES_TIME_PROPERTY);
  }

  @Override
  public void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(new MyStatisticSource(this));
    // Registers the periodic job that trims each structure's stored forest change rows down to the
    // persisted limit.
    myScheduledJobManager.addJob(LAST_CLEAN_CHANGES_TIME_PROPERTY, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        // Never runs while the component is stopped. Otherwise it runs once the clean interval, 12
        // hours by default, has passed since the last run.
        if (isStopped()) return false;
        int interval = myEnv.getChangesCleanInterval();
        return System.currentTimeMillis() >= lastRunTime + interval;
      }

      @Override
      public void run() {
        // Iterates every stored structure id, including archived structures, and calls cleanUp on
        // each.
        int persistedChangesLimit = myEnv.getChangesPersistedLimit();
        LongListIterator iterator = getAllStructureIds().iterator();
        while (iterator.hasNext()) {
          LongIterator it = iterator.next();
          myForestChangeIO.cleanUp(it.value(), persistedChangesLimit);
        }
      }
    });
  }

  /**
   * Drops every cached entry. Clearing the forest source cache as well makes new sources with new
   * signatures, so clients receive full updates.
   */
  @Override
  public void clearCaches() {
    myStructureCache.invalidateAll();
    myAllStructuresCache.invalidateAll();
    myForestCache.invalidateAll();
    myGeneratorRowsCache.invalidateAll();
    myForestSourceCache.invalidateAll();
    myIssueIndex.clearCaches();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  /**
   * A missing structure and a structure below the required level both throw the same
   * not-exists-or-not-accessible error, so callers cannot tell the two cases apart.
   */
  @Override
  @NotNull
  public Structure getStructure(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel) throws StructureException {
    check();
    ImmutableStructureBean bean = getStructureBean(structureId);

    if (!isBeanAccessibleToCurrentUser(bean, requiredLevel))
      throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);

    return new AOBasedStructure(bean);
  }

  @Override
  @NotNull
  public List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel) {
    return getAllStructures(requiredLevel, false);
  }

  @Override
  @NotNull
  public List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel, boolean includeArchived) {
    check();
    // A null filter keeps archived structures in the result. Otherwise only non-archived
    // structures pass.
    return getAllStructures(requiredLevel, includeArchived ? null : NOT_ARCHIVED);
  }

  @Override
  @NotNull
  public List<Structure> getArchivedStructures(@Nullable PermissionLevel requiredLevel) {
    check();
    return getAllStructures(requiredLevel, NOT_ARCHIVED.not());
  }

  @Override
  @NotNull
  public List<Structure> getStructuresOwnedBy(final ApplicationUser user) {
    check();
    // Requires VIEW permission as well as an owner subject that matches the given user. Archived
    // structures are excluded.
    return getAllStructures(PermissionLevel.VIEW, new La<ImmutableStructureBean, Boolean>() {
      @Override
      public Boolean la(ImmutableStructureBean bean) {
        PermissionSubject owner = bean.getOwner();
        return !bean.isArchived() && owner != null && owner.matches(user);
      }
    });
  }

  @Override
  @NotNull
  public List<Structure> getStructuresByName(String name, PermissionLevel requiredLevel) {
    return getStructuresByName(name, requiredLevel, false);
  }

  @Override
  @NotNull
  public List<Structure> getStructuresByName(@Nullable String name, @Nullable PermissionLevel requiredLevel, final boolean searchArchivedStructures) {
    check();
    // Null, empty or whitespace-only names match nothing. The match trims both sides and ignores
    // case, so " Plan " finds a structure named "plan".
    if (name == null) return Collections.emptyList();
    name = name.trim();
    if (name.isEmpty()) return Collections.emptyList();
    final String finalName = name;
    return getAllStructures(requiredLevel, new La<ImmutableStructureBean, Boolean>() {
      @Override
      public Boolean la(ImmutableStructureBean bean) {
        if (!searchArchivedStructures && bean.isArchived()) return false;
        return finalName.equalsIgnoreCase(bean.getName().trim());
      }
    });
  }

  @Override
  public boolean hasNonArchivedStructuresForUser() {
    check();
    // Only asks whether the lazy iterable yields a first element. Beans are loaded and
    // permission-checked only until the first match is found.
    return getStructureBeansIterable(PermissionLevel.VIEW, NOT_ARCHIVED).iterator().hasNext();
  }

  @Override
  public boolean hasStructuresWithContentNoAccessCheck() {
    check();
    // First checks structures whose forests are already cached, which needs no database access.
    // Only then does it fall back to every stored id, which may load forests into the cache.
    Collection<Long> keys = myForestCache.getKeys();
    for (Long structureId : keys) {
      if (isNonEmptyForest(structureId))
        return true;
    }
    LongList ids;
    try {
      ids = myAllStructuresCache.get(ALL_STRUCTURES_KEY);
    } catch (Cache.LoadException e) {
      // When the structure list can't be loaded, the answer is "no content".
      return false;
    } catch (StorageSubsystemException e) {
      log.warn("Can't check structures accessibility", e);
      return false;
    }
    for (LongIterator idIt : ids) {
      if (isNonEmptyForest(idIt.value()))
        return true;
    }
    return false;
  }

  private boolean isNonEmptyForest(Long structureId) {
    // A forest that fails to load counts as empty, because getForestDataCached turns load failures
    // into none.
    Option<ForestData> data = getForestDataCached(structureId);
    return data.isDefined() && !data.get().forest.isEmpty();
  }

  @Override
  @Nullable
  public Long getSingleViewableStructureId() {
    check();
    // Returns null at once when the plugin is unavailable to the current user. Otherwise the
    // permissions accessor decides.
    if (!myHelper.isStructureAvailableToCurrentUser()) return null;
    return myPermissions.getSingleViewableStructureId(StructureAuth.getUser(), this);
  }

  @Override
  @Nullable
  public Long calculateSingleViewableStructureId() {
    // Stops after at most two matches. Zero matches give null, and a second match also gives null,
    // so only the id of a unique viewable non-archived structure is returned.
    Iterator<ImmutableStructureBean> it = getStructureBeansIterable(PermissionLevel.VIEW, NOT_ARCHIVED).iterator();
    if (!it.hasNext()) return null;
    long id = it.next().getId();
    if (it.hasNext()) return null;
    return id;
  }

  @Override
  @NotNull
  public List<Structure> getViewableStructuresWithIssue(@Nullable Long issueId) {
    check();
    if (issueId == null) return Collections.emptyList();
    // The issue index only supplies candidate ids. The loop drops ids with no stored structure,
    // archived structures, and structures the user can't view (unless security is overridden).
    LongList list = myIssueIndex.getStructuresWithIssue(issueId);
    boolean securityOverridden = StructureAuth.isSecurityOverridden();
    ApplicationUser user = StructureAuth.getUser();
    ArrayList<Structure> result = new ArrayList<Structure>(list.size());
    LongListIterator iterator = list.iterator();
    while (iterator.hasNext()) {
      LongIterator idIt = iterator.next();
      ImmutableStructureBean bean = getStructureBeanOrNull(idIt.value());
      if (bean != null && !bean.isArchived() && (securityOverridden || isBeanAccessible(bean, user, PermissionLevel.VIEW))) {
        result.add(new AOBasedStructure(bean));
      }
    }
    // Sorted with the current user's structure comparator, the same ordering getAllStructures
    // uses.
    Collections.sort(result, myHelper.getStructureComparator(StructureAuth.getUser()));
    return result;
  }

  @Override
  public boolean isArchivedNoAccessCheck(@Nullable Long structureId) {
    check();
    if (structureId == null) return false;
    try {
      // Reads the cache directly, so no permission check applies. Missing structures and load
      // failures both count as not archived.
      Option<ImmutableStructureBean> option = myStructureCache.get(structureId);
      return option.isDefined() && option.get().isArchived();
    } catch (Cache.LoadException e) {
      return false;
    }
  }

  @Override
  public boolean isIssueInStructureNoAccessCheck(Long issueId, Long structureId) {
    check();
    return myIssueIndex.isIssueInStructure(issueId, structureId);
  }

  /**
   * Rebuilds the issue index from every structure's forest. The finally block ensures
   * reindexFinished runs even if a structure fails partway. One LongArray is cleared and reused
   * for each structure, and its ids are sorted before being handed to the index. Structures whose
   * forest can't be loaded are skipped.
   */
  public void reindexIssues() {
    check();
    myIssueIndex.reindexStarted();
    try {
      LongList ids = getAllStructureIds();
      LongArray issues = new LongArray();
      LongListIterator iterator = ids.iterator();
      while (iterator.hasNext()) {
        LongIterator idIt = iterator.next();
        issues.clear();
        ForestData data = getForestDataCached(idIt.value()).getOrNull();
        if (data != null) {
          Util.collectIssueIds(data.forest.getRows(), issues, myRowManager);
          issues.sort();
          myIssueIndex.reindexStructure(idIt.value(), issues);
        }
      }
    } finally {
      myIssueIndex.reindexFinished();
    }
  }

  @Override
  @NotNull
  public PermissionLevel getStructurePermission(Long structureId) {
    check();
    return getStructurePermission0(structureId);
  }

  @Override
  @NotNull
  public PermissionLevel getStructurePermission(Long structureId, ApplicationUser user) {
    check();
    return getPermission(getStructureBeanOrNull(structureId), user);
  }

  @Override
  public boolean isAccessible(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel) {
    check();
    return isBeanAccessibleToCurrentUser(getStructureBeanOrNull(structureId), requiredLevel);
  }

  @Override
  public boolean isAutomationAccessAllowed(@Nullable Long structureId, ApplicationUser user) {
    check();
    // Requires both EDIT_GENERATORS on the structure and the helper's separate automation
    // permission for the user.
    return getStructurePermission(structureId, user).includes(PermissionLevel.EDIT_GENERATORS) && myHelper.isAutomationAccessAllowed(user);
  }

  @Override
  @NotNull
  public Structure createStructure() {
    check();
    // Returns an unsaved structure with empty values and no id. It reaches the database only
    // through saveChanges.
    return new AOBasedStructure(null);
  }

  /**
   * Inserts the structure, keeping data's id when it has one, and then its forest at version 0,
   * with no permission or owner checks. Caches are invalidated in finally even if the forest
   * insert fails. If the structure insert itself fails, structureId stays 0 and
   * invalidateStructure does nothing.
   */
  public long restoreStructure(StructureBean data, ForestFactory forestFactory)
    throws StructureException
  {
    check();
    long structureId = 0L;
    try {
      structureId = myStructureIO.insert(data);
      myForestIO.insert(structureId, forestFactory.createForest(structureId), 0);
    } finally {
      invalidateStructure(structureId);
    }
    return structureId;
  }

  /**
   * Drops every cache entry tied to one structure, together with the all-ids list and the computed
   * permissions. Null and 0 ids are ignored. Exceptions are swallowed: since callers run this in a
   * finally block, a throw here would otherwise replace the exception or result of their try
   * block.
   */
  private void invalidateStructure(Long structureId) {
    try {
      if (structureId != null && structureId != 0) {
        myStructureCache.invalidate(structureId);
        myAllStructuresCache.invalidateAll();
        myForestCache.invalidate(structureId);
        myGeneratorRowsCache.invalidate(structureId);
        myForestSourceCache.invalidate(structureId);
        myPermissions.clearPermissions();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Every stored forest row whose ID is a key in the map gets the mapped version and is saved
   * again. The assertion expects those rows to still be at version 0 or 1.
   */
  public void fixForestVersionsAfterRestore(LongIntHppcOpenHashMap structureVersionMap) {
    List<ForestAO> forestAos = myActiveObjects.find(ForestAO.class);
    for (ForestAO forestAo : forestAos) {
      if (structureVersionMap.containsKey(forestAo.getID())) {
        assert forestAo.getVersion() < 2;
        forestAo.setVersion(structureVersionMap.lget());
        AOHelper.save(forestAo);
      }
    }
  }

  /**
   * Saves the metadata copy first to obtain its id, then adds the source's latest forest at the
   * top level (under, after and before all 0). ManagerBackedItemForest lets ForestUpdatePrepare
   * read each row's item, and the add creates fresh rows, so the copy shares no row ids with the
   * source. No access check is needed here because copyStructureWithoutForest already required
   * VIEW on the source.
   */
  @NotNull
  public Structure copyStructure(@Nullable Long structureId, @Nullable ApplicationUser newOwner, boolean copyPermissions)
    throws StructureException {
    check();
    myLicenseManager.checkWritable();

    Structure copy = copyStructureWithoutForest(structureId, newOwner, copyPermissions);
    long newId = copy.saveChanges().getId();
    Forest sourceForest = getForestSourceNoAccessCheck(structureId).getLatest().getForest();
    UpdatableForestSource copyForest = getForestSourceNoAccessCheck(newId);
    copyForest.apply(new UpdatableForestSource.Update.Add(new ManagerBackedItemForest(sourceForest, myRowManager), 0, 0, 0));
    return copy;
  }

  @Override
  @NotNull
  public Structure copyStructureWithoutForest(@Nullable Long structureId, @Nullable ApplicationUser newOwner, boolean copyPermissions) throws StructureException {
    boolean securityOverridden = isSecurityOverridden();
    if (!securityOverridden && !myHelper.isCreateStructureAllowed(StructureAuth.getUser())) {
      throw new StructureException(StructureError.NOT_ALLOWED_TO_CREATE_STRUCTURE, "user " + StructureAuth.getUser() + " is not allowed to create structure");
    }

    // Throws not-exists-or-not-accessible when the source is missing or not viewable.
    Structure source = getStructure(structureId, PermissionLevel.VIEW);
    Structure copy = createStructure();
    if (newOwner != null) {
      copy.setOwner(new PermissionSubject.JiraUser(newOwner.getKey()));
    } else {
      copy.setOwner(source.getOwner());
    }
    if (copyPermissions) {
      // Copying the permission rules and the parent-permission flag needs ADMIN on the source,
      // unless security is overridden.
      if (!securityOverridden && !isAccessible(structureId, PermissionLevel.ADMIN)) {
        throw new StructureException(StructureError.STRUCTURE_ADMIN_DENIED, structureId);
      }
      copy.setEditRequiresParentIssuePermission(source.isEditRequiresParentIssuePermission());
      copy.setPermissions(source.getPermissions());
    }
    // The name comes from the "s.structure.copyof" i18n text, given the source name and the
    // current date. The copy is returned unsaved.
    copy.setName(myHelper.getI18n().getText("s.structure.copyof", source.getName(), new Date(), null));
    copy.setDescription(source.getDescription());
    return copy;
  }

  /**
   * After the write and license checks, a null id returns silently. Rows are deleted in this
   * order: metadata, forest, change log, history, issue index. Caches are invalidated in finally,
   * so even a partial delete doesn't leave stale entries behind.
   */
  @Override
  public void deleteStructure(@Nullable Long id) throws StructureException {
    check();
    myLicenseManager.checkWritable();

    if (id == null) return;
    if (!isSecurityOverridden() && !isAccessible(id, PermissionLevel.ADMIN)) {
      throw STRUCTURE_ADMIN_DENIED.forStructure(id).withoutMessage();
    }
    try {
      myStructureIO.delete(id);
      myForestIO.delete(id);
      myForestChangeIO.delete(id);
      myHistoryRecorder.clearHistory(id);
      myIssueIndex.clearIndexForStructure(id);
    } finally {
      invalidateStructure(id);
    }
  }

  /**
   * The id must be non-null. The loader builds a source without touching the database, so a source
   * is returned even for an id with no stored structure; an absent forest appears as
   * VersionedForest.EMPTY, and updateForest rejects edits to it.
   */
  @Override
  @NotNull
  public UpdatableForestSource getForestSourceNoAccessCheck(@Nullable Long id) throws StructureException {
    check();
    assert id != null;
    try {
      return myForestSourceCache.get(id);
    } catch (Cache.LoadException e) {
      throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(id).causedBy(e.getCause()).withMessage(e.getMessage());
    }
  }

  @Override
  public boolean isStructureExistingAndNotArchived(Long structureId) {
    check();
    if (structureId == null) return false;
    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    return bean != null && !bean.isArchived();
  }

  @Override
  public void addListener(@NotNull StructureListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeListener(@NotNull StructureListener listener) {
    myListeners.remove(listener);
  }

  /**
   * Turns cache load failures into StorageSubsystemException. The cleanup job and
   * getAllStructureBeansIterable let that exception propagate.
   */
  private LongList getAllStructureIds() throws StorageSubsystemException {
    try {
      return myAllStructuresCache.get(ALL_STRUCTURES_KEY);
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e.getCause());
    }
  }

  /**
   * Turns the filtered beans into Structure objects and sorts them with the current user's
   * comparator.
   */
  @NotNull
  private List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel, @Nullable La<ImmutableStructureBean, Boolean> filter) {
    check();
    Iterable<ImmutableStructureBean> beans = getStructureBeansIterable(requiredLevel, filter);
    List<Structure> result = myBeanToStructureLa.arrayList(beans.iterator());
    Collections.sort(result, myHelper.getStructureComparator(StructureAuth.getUser()));
    return result;
  }

  /**
   * Filters lazily in this order: plugin availability for the user (an empty result if
   * unavailable), then the caller's predicate, then the required permission level unless security
   * is overridden. Nothing is loaded until the returned iterable is iterated.
   */
  @NotNull
  private Iterable<ImmutableStructureBean> getStructureBeansIterable(@Nullable PermissionLevel requiredLevel,
    @Nullable La<ImmutableStructureBean, Boolean> filter)
  {
    boolean securityOverridden = isSecurityOverridden();
    ApplicationUser user = StructureAuth.getUser();
    if (!securityOverridden && !myHelper.isStructureAvailableToUser(user)) return Collections.emptyList();

    Iterable<ImmutableStructureBean> beans = getAllStructureBeansIterable();

    if (filter != null) {
      beans = filter.filterIterable(beans);
    }

    if (!securityOverridden) {
      beans = new AccessibleByUser(user, requiredLevel).filterIterable(beans);
    }

    return beans;
  }

  /**
   * Each call to iterator() takes a fresh id list from the cache. Beans are then loaded one at a
   * time, and ids whose bean is missing or fails to load are skipped.
   */
  @NotNull
  private Iterable<ImmutableStructureBean> getAllStructureBeansIterable() {
    return new Iterable<ImmutableStructureBean>() {
      @Override
      public Iterator<ImmutableStructureBean> iterator() {
        return new AbstractIterator<ImmutableStructureBean>() {
          final LongListIterator mySidIterator = getAllStructureIds().iterator();

          @Override
          protected ImmutableStructureBean computeNext() {
            while (mySidIterator.hasNext()) {
              ImmutableStructureBean bean = getStructureBeanOrNull(mySidIterator.nextValue());
              if (bean != null)
                return bean;
            }
            return endOfData();
          }
        };
      }
    };
  }

  /**
   * Unlike getStructureBeanOrNull, this throws not-exists-or-not-accessible for a null id, a
   * missing structure or a load failure, keeping the loader's cause when there is one.
   */
  @NotNull
  private ImmutableStructureBean getStructureBean(@Nullable Long structureId) throws StructureException {
    if (structureId != null) {
      try {
        Option<ImmutableStructureBean> option = myStructureCache.get(structureId);
        if (option.isDefined())
          return option.get();
      } catch (Cache.LoadException e) {
        throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).causedBy(e.getCause()).withoutMessage();
      }
    }
    throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
  }

  /**
   * A null bean is never accessible. A security override grants access at any level.
   */
  private boolean isBeanAccessibleToCurrentUser(@Nullable ImmutableStructureBean structure, @Nullable PermissionLevel requiredLevel) {
    if (structure == null) return false;
    return StructureAuth.isSecurityOverridden() || isBeanAccessible(structure, StructureAuth.getUser(), requiredLevel);
  }

  private boolean isBeanAccessible(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user, @Nullable PermissionLevel requiredLevel) {
    return getPermission(structure, user).includes(requiredLevel);
  }

  /**
   * Missing structures and cache load failures both give null.
   */
  @Override
  @Nullable
  public ImmutableStructureBean getStructureBeanOrNull(@Nullable Long structureId) {
    check();
    if (structureId == null) return null;
    try {
      Option<ImmutableStructureBean> option = myStructureCache.get(structureId);
      if (!option.isDefined())
        return null;
      return option.get();
    } catch (Cache.LoadException e) {
      return null;
    }
  }

  @NotNull
  private PermissionLevel getStructurePermission0(Long structureId) {
    return getPermission(getStructureBeanOrNull(structureId), StructureAuth.getUser());
  }

  @NotNull
  private PermissionLevel getPermission(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user) {
    return myPermissions.getPermissionLevel(structure, user, this);
  }

  /**
   * Logs load failures and returns none, so callers treat an unloadable forest like an absent one.
   */
  @NotNull
  private Option<ForestData> getForestDataCached(long structureId) {
    try {
      return myForestCache.get(structureId);
    } catch (Cache.LoadException e) {
      log.warn("Failed to load forest for structure #" + structureId + " into cache", e.getCause());
      return Option.none();
    }
  }

  /**
   * With fromCache false, the loader runs directly against the database, bypassing the cache and
   * not refreshing it. The retry loop in ForestIO uses this after a version conflict so it sees
   * the version that won. Throws not-exists when no forest row is found either way.
   */
  @NotNull
  private ForestData getForestData(long structureId, boolean fromCache, String forAction) throws StructureException {
    if (fromCache) {
      Option<ForestData> cached = getForestDataCached(structureId);
      if (cached.isDefined())
        return cached.get();
    }
    Option<ForestData> loaded = myForestLoader.load(structureId);
    if (loaded.isDefined()) {
      return loaded.get();
    }
    throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withMessage("Cannot retrieve structure for " + forAction);
  }

  /**
   * Checks run in this order: write license, existence, not archived, then, unless security is
   * overridden, plugin access, VIEW and EDIT. The transaction assertion comes last, and only then
   * does the save run.
   */
  private UpdatableForestSource.UpdateResult updateForest(long structureId, UpdatableForestSource.Update update, Map<String, Object> parameters)
    throws StructureException
  {
    check();
    myLicenseManager.checkWritable();

    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    if (bean == null) throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    if (bean.isArchived()) {
      throw StructureError.ARCHIVED_STRUCTURE_EDIT_DENIED.forStructure(structureId).withoutMessage();
    }

    boolean checkGenerators = false;
    boolean checkParentPermission = false;
    if (!isSecurityOverridden()) {
      if (!myHelper.isStructureAvailableToCurrentUser())
        throw STRUCTURE_PLUGIN_ACCESS_DENIED.withoutMessage();
      // Without VIEW, the user gets the not-exists error rather than an edit error. Lacking
      // EDIT_GENERATORS doesn't block the update; instead ForestIO and ForestUpdater reject any
      // update that adds, removes or moves generators.
      PermissionLevel level = getPermission(bean, StructureAuth.getUser());
      if (!level.includes(PermissionLevel.VIEW)) throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
      if (!level.includes(PermissionLevel.EDIT)) throw STRUCTURE_EDIT_DENIED.forStructure(structureId).withoutMessage();
      checkGenerators = !level.includes(PermissionLevel.EDIT_GENERATORS);
      // Parent-permission checks apply only when the structure asks for them and security isn't
      // overridden.
      checkParentPermission = bean.isEditRequiresParentIssuePermission();
    }

    // Must not run inside an open database transaction. The save below takes its own connection
    // and may retry several times.
    myDbProvider.assertNotInTransaction("StructureManager");
    return updateForest0(structureId, update, checkGenerators, checkParentPermission, parameters);
  }

  /**
   * Change rows are written after the forest row's version is raised, so a reader can briefly see
   * a version whose change rows don't exist yet; ForestChangeIO.load retries for that reason. The
   * forest cache entry is dropped only when something changed.
   */
  private UpdatableForestSource.UpdateResult updateForest0(long structureId, UpdatableForestSource.Update update, boolean checkGenerators, boolean checkParentPermission, Map<String, Object> parameters)
    throws StructureException {
    ForestUpdateResult result = myForestIO.updateForest(structureId, update, checkGenerators, checkParentPermission, parameters);
    if (!result.changes.changes.isEmpty()) {
      myForestCache.invalidate(structureId);
      myForestChangeIO.insert(structureId, result.changes);
    }
    if (result.hasChangedGenerators)
      myGeneratorRowsCache.invalidate(structureId);
    // Maps the fragment's row ids to the newly created rows. The map is empty when the update
    // wasn't an Add or a Copy.
    return UpdateResultImpl.success(result.rowIdReplacements);
  }

  /**
   * Sleeps up to ms milliseconds and returns early if the component stops. A stop or an interrupt
   * then aborts the caller's retry loop with StorageSubsystemException, and an interrupt also
   * restores the interrupt flag. Zero or negative delays return immediately, which covers the
   * leading 0 of each retry sequence.
   */
  private void await(int ms, String action) {
    if (ms <= 0) return;
    try {
      log.info("{}: waiting for {}ms", action, ms);
      myStoppedLatch.await(ms, TimeUnit.MILLISECONDS);
      if (isStopped()) {
        throw new StorageSubsystemException("Could not " + action + ": structure plugin is stopped");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StorageSubsystemException("Interrupted while trying to " + action);
    }
  }

  /**
   * Permission predicate that is bound to one user and one level, so it can be applied lazily to a
   * stream of beans.
   */
  private class AccessibleByUser extends La<ImmutableStructureBean, Boolean> {
    private final ApplicationUser myUser;
    private final PermissionLevel myRequiredLevel;

    public AccessibleByUser(ApplicationUser user, PermissionLevel requiredLevel) {
      myUser = user;
      myRequiredLevel = requiredLevel;
    }

    @Override
    public Boolean la(ImmutableStructureBean bean) {
      return isBeanAccessible(bean, myUser, myRequiredLevel);
    }
  }

  /**
   * A missing row gives none, which the cache keeps as a negative entry.
   */
  private final class StructureLoader implements Cache.Loader<Long, Option<ImmutableStructureBean>> {
    @Override
    @NotNull
    public Option<ImmutableStructureBean> load(@NotNull Long structureId) {
      StructureAO structureAo = myActiveObjects.get(StructureAO.class, CommonUtil.toInt(structureId));
      if (structureAo == null) return Option.none();
      return Option.some(new ImmutableStructureBean(structureAo));
    }
  }

  /**
   * The key is ignored. The list holds the ids of all StructureAO rows, archived ones included.
   */
  private final class AllStructuresLoader implements Cache.Loader<String, LongList> {
    @Override
    @NotNull
    public LongList load(@NotNull String key) {
      LongArray result = new LongArray();
      for (StructureAO ao : myActiveObjects.find(StructureAO.class)) {
        result.add(ao.getID());
      }
      return result;
    }
  }

  /**
   * Immutable pair of a decoded forest and the version stored with it. Each saved update raises
   * that version by the number of changes in its diff.
   */
  private static final class ForestData {
    public static final ForestData NONE = new ForestData(Forest.EMPTY, 0);

    private final Forest forest;
    private final int version;

    private ForestData(Forest forest, int version) {
      this.forest = forest;
      this.version = version;
    }
  }

  /**
   * Consecutive changes: the first has version startVersion and each next one is one higher. For
   * example, a start of 11 with three changes covers versions 11, 12 and 13.
   */
  private static class ForestChangesBatch {
    private final int startVersion;
    private final List<ForestChange> changes;

    private ForestChangesBatch(int startVersion, List<ForestChange> changes) {
      this.startVersion = startVersion;
      this.changes = changes;
    }
  }

  /**
   * A forest that can't be decoded is reported as not-exists-or-not-accessible. Storage errors are
   * logged and rethrown unchanged.
   */
  private final class ForestLoader implements Cache.Loader<Long, Option<ForestData>> {
    @Override
    @NotNull
    public Option<ForestData> load(@NotNull Long structureId) throws StructureException {
      try {
        ForestAO forestAo = myActiveObjects.get(ForestAO.class, CommonUtil.toInt(structureId));
        if (forestAo == null) return Option.none();
        Forest forest = Encoder.decodeForest(forestAo.getForest());
        int version = forestAo.getVersion();
        log.debug("loaded forest for structure#{} version {}", structureId, version);
        return Option.option(new ForestData(forest, version));
      } catch (IOException e) {
        throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).causedBy(e).withMessage("cannot decode forest");
      } catch (StorageSubsystemException e) {
        log.warn("Could not load forest for structure #" + structureId, e);
        throw e;
      }
    }
  }

  /**
   * Builds the set from the cached forest, so it follows the forest cache. updateForest0
   * invalidates it only when generators were added or removed, and invalidateStructure drops it
   * together with the other caches.
   */
  private final class GeneratorRowsLoader implements Cache.Loader<Long, Option<LongSet>> {
    @NotNull
    @Override
    public Option<LongSet> load(@NotNull Long key) throws Exception {
      Option<ForestData> fd = getForestDataCached(key);
      if (fd.isDefined()) {
        LongOpenHashSet result = new LongOpenHashSet();
        LongListIterator iterator = fd.get().forest.getRows().iterator();
        while (iterator.hasNext()) {
          LongIterator it = iterator.next();
          if (CoreIdentities.isGenerator(myRowManager.getRow(it.value(), true).getItemId()))
            result.add(it.value());
        }
        return Option.some(result);
      }
      return Option.none();
    }
  }

  /**
   * Writes and deletes StructureAO rows. An empty description or owner is stored as null.
   * Permission rules and the parent-permission flag are encoded together into one column.
   */
  private final class StructureIO {
    public long insert(StructureBean bean) throws StructureException {
      DBParam[] dbParams = new DBParam[5];
      dbParams[0] = new DBParam("C_NAME", bean.getName());
      dbParams[1] = new DBParam("C_DESCRIPTION", Util.emptyToNull(bean.getDescription()));
      dbParams[2] = new DBParam("C_OWNER", Util.emptyToNull(getOwnerKey(bean.getOwner())));
      dbParams[3] = new DBParam("C_ARCHIVED", bean.isArchived());
      dbParams[4] = new DBParam("C_PERMISSONS",
        V2StructurePermissions.encodePermissions(bean.getPermissions(), bean.isEditRequiresParentIssuePermission()));

      // A bean that already has an id, as in restoreStructure, keeps it. Otherwise the database
      // assigns a new id.
      Long id = bean.getId();
      if (id == null) {
        StructureAO ao = myActiveObjects.create(StructureAO.class, dbParams);
        return ao.getID();
      } else {
        return myActiveObjects.createWithID(StructureAO.class, CommonUtil.toInt(id), dbParams);
      }
    }

    public void delete(long structureId) {
      myActiveObjects.deleteWithSQL(StructureAO.class, myActiveObjects.idEquals(), CommonUtil.toInt(structureId));
    }

    /**
     * Writes only the columns whose values differ between bean and originalBean, then saves once.
     * Permissions are re-encoded when either the rules or the parent-permission flag changed,
     * because both share one column.
     */
    public void update(Long structureId, @NotNull StructureBean bean, @NotNull StructureBean originalBean) throws StructureException {
      StructureAO ao = myActiveObjects.get(StructureAO.class, CommonUtil.toInt(structureId));
      if (ao == null) throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
      if (!Util.equals(bean.getName(), originalBean.getName())) {
        ao.setName(bean.getName());
      }
      if (!Util.equals(bean.getDescription(), originalBean.getDescription())) {
        ao.setDescription(Util.emptyToNull(bean.getDescription()));
      }
      if (!Util.equals(bean.getOwner(), originalBean.getOwner())) {
        ao.setOwner(Util.emptyToNull(getOwnerKey(bean.getOwner())));
      }
      if (bean.isArchived() != originalBean.isArchived()) {
        ao.setArchived(bean.isArchived());
      }
      if (!Util.equals(bean.getPermissions(), originalBean.getPermissions())
        || bean.isEditRequiresParentIssuePermission() != originalBean.isEditRequiresParentIssuePermission())
      {
        ao.setPermissionJSON(V2StructurePermissions.encodePermissions(bean.getPermissions(), bean.isEditRequiresParentIssuePermission()));
      }
      AOHelper.save(ao);
    }

    /**
     * Only Jira-user owners have a key. Any other subject, or null, gives null.
     */
    private String getOwnerKey(PermissionSubject owner) {
      return owner instanceof PermissionSubject.JiraUser ? ((PermissionSubject.JiraUser) owner).getUserKey() : null;
    }
  }

  /**
   * Mutable view over a copy of the bean, with dirty tracking. myOriginalValues stays null until
   * the first setter, which snapshots the values before changing them. saveChanges compares the
   * two to choose insert, update or nothing, then clears the snapshot so later edits start a new
   * round.
   */
  private class AOBasedStructure implements Structure {
    private StructureBean myValues;
    private StructureBean myOriginalValues;

    private AOBasedStructure(@Nullable ImmutableStructureBean data) {
      myValues = data == null ? new StructureBean() : data.toBean();
    }

    private void makeDirty() {
      if (myOriginalValues == null)
        myOriginalValues = myValues.clone();
    }

    @Override
    public long getId() {
      return StructureUtil.nnl(myValues.getId());
    }

    @Override
    @NotNull
    public String getName() {
      return StructureUtil.nn(myValues.getName());
    }

    @Override
    @NotNull
    public Structure setName(@Nullable String name) {
      makeDirty();
      // Names pass through Util.abbreviateName before they are stored.
      myValues.setName(Util.abbreviateName(name));
      return this;
    }

    @Override
    @NotNull
    public String getDescription() {
      return StructureUtil.nn(myValues.getDescription());
    }

    @Override
    @NotNull
    public Structure setDescription(String description) {
      makeDirty();
      myValues.setDescription(description);
      return this;
    }

    @Override
    @Nullable
    public PermissionSubject getOwner() {
      return myValues.getOwner();
    }

    @Override
    @NotNull
    public Structure setOwner(@Nullable PermissionSubject owner) {
      // Only Jira users or null are accepted as owners. Any other subject is rejected with
      // IllegalArgumentException.
      makeDirty();
      if (owner != null && !(owner instanceof PermissionSubject.JiraUser)) {
        throw new IllegalArgumentException("structure owner of type " + owner.getClass() + " not supported (" + owner + ")");
      }
      myValues.setOwner(owner);
      return this;
    }

    @Override
    @NotNull
    public List<PermissionRule> getPermissions() {
      // Returns a copy, so changing the list doesn't change this structure or mark it dirty.
      return StructureUtil.copyPermissions(myValues.getPermissions());
    }

    @Override
    @NotNull
    public Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
      makeDirty();
      myValues.setPermissions(permissions);
      return this;
    }

    @Override
    public boolean isEditRequiresParentIssuePermission() {
      return myValues.isEditRequiresParentIssuePermission();
    }

    @Override
    @NotNull
    public Structure setEditRequiresParentIssuePermission(boolean flag) {
      makeDirty();
      myValues.setEditRequiresParentIssuePermission(flag);
      return this;
    }

    @Override
    public boolean isArchived() {
      return myValues.isArchived();
    }

    @Override
    @NotNull
    public Structure setArchived(boolean archived) {
      makeDirty();
      myValues.setArchived(archived);
      return this;
    }

    /**
     * An unsaved structure has no permission at all. With security overridden, every saved
     * structure reports ADMIN.
     */
    @Override
    @NotNull
    public PermissionLevel getEffectivePermission() {
      Long id = myValues.getId();
      if (id == null) return PermissionLevel.NONE;
      if (isSecurityOverridden()) return PermissionLevel.ADMIN;
      return getStructurePermission0(id);
    }

    /**
     * Validation runs first, so a blank name fails even when nothing changed. An existing
     * structure whose values were set back to the originals isn't written, but caches are still
     * invalidated and a change is still recorded. myOriginalValues is cleared only after a
     * successful write, so a failed save leaves the structure dirty for another attempt.
     */
    @Override
    @NotNull
    public Structure saveChanges() throws StructureException {
      validate();
      check();
      myLicenseManager.checkWritable();
      if (myOriginalValues == null) return this;
      if (myValues.getId() == null)
        insertStructure();
      else if (!myValues.equals(myOriginalValues))
        updateStructure();
      myOriginalValues = null;
      Long structureId = myValues.getId();
      assert structureId != null;
      // Computed permissions can depend on the new rules or owner, so they are cleared together
      // with this structure's cache entry.
      myPermissions.clearPermissions();
      myStructureCache.invalidate(structureId);
      // Recorded as a change of the structure's own item identity on every save that reaches this
      // point.
      myItemTracker.recordChange(CoreIdentities.structure(structureId));
      return this;
    }

    private void validate() {
      if (StringUtils.isBlank(getName()))
        throw new IllegalStateException("structure must have a name");
    }

    /**
     * Permission checks come before anything is written. Once the id is known, the forest and
     * change rows stored under that id are deleted before the empty forest is inserted at version
     * 0. History and issue index entries for the id are cleared the same way, so none of them
     * carry over into the new structure.
     */
    private void insertStructure() throws StructureException {
      checkPermissions();
      setDefaultOwnerIfAbsent();
      long id = myStructureIO.insert(myValues);
      myValues.setId(id);
      myForestIO.delete(id);
      myForestChangeIO.delete(id);
      myForestIO.insert(id, Forest.EMPTY, 0);
      myHistoryRecorder.clearHistory(id);
      myIssueIndex.clearIndexForStructure(id);
      myAllStructuresCache.invalidateAll();
    }

    /**
     * A new structure without an owner is owned by the current user. An anonymous caller leaves
     * the owner empty.
     */
    private void setDefaultOwnerIfAbsent() {
      if (myValues.getOwner() == null) {
        ApplicationUser user = StructureAuth.getUser();
        if (user != null) {
          myValues.setOwner(new PermissionSubject.JiraUser(user));
        }
      }
    }

    /**
     * Skipped entirely when security is overridden. Otherwise it requires the create-structure
     * right, valid permission rules and an allowed owner.
     */
    private void checkPermissions() throws StructureException {
      ApplicationUser user = StructureAuth.getUser();
      if (!StructureAuth.isSecurityOverridden()) {
        if (!myHelper.isCreateStructureAllowed(user)) {
          throw new StructureException(StructureError.NOT_ALLOWED_TO_CREATE_STRUCTURE, "user " + user + " is not allowed to create structures");
        }
        myPermissionsValidator.validate(null, myValues.getPermissions());
        if (myValues.getOwner() != null) {
          validateOwner(myValues.getOwner(), myValues.getId());
        }
      }
    }

    /**
     * Changing metadata needs ADMIN, and a user with NONE is told the structure doesn't exist.
     * Only changed parts are validated again: the permission rules when they differ, and the owner
     * when it differs.
     */
    private void updateStructure() throws StructureException {
      Long structureId = myValues.getId();
      assert structureId != null;
      if (!StructureAuth.isSecurityOverridden()) {
        PermissionLevel currentPermission = getStructurePermission0(structureId);
        if (currentPermission == PermissionLevel.NONE)
          throw new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
        if (!currentPermission.includes(PermissionLevel.ADMIN))
          throw new StructureException(StructureError.STRUCTURE_ADMIN_DENIED, structureId);
        if (!myValues.getPermissions().equals(myOriginalValues.getPermissions())) {
          myPermissionsValidator.validate(structureId, myValues.getPermissions());
        }
        if (!Util.equals(myValues.getOwner(), myOriginalValues.getOwner())) {
          validateOwner(myValues.getOwner(), myValues.getId());
        }
      }
      myStructureIO.update(structureId, myValues, myOriginalValues);
    }

    /**
     * Admins may set any Jira user as owner, while other users may only set themselves. For a
     * non-admin a null owner always fails, because its key never equals a user's key, and an
     * anonymous non-admin always fails.
     */
    private void validateOwner(PermissionSubject owner, Long id) throws StructureException {
      assert !StructureAuth.isSecurityOverridden();
      if (owner != null && !(owner instanceof PermissionSubject.JiraUser)) {
        throw StructureError.INVALID_PARAMETER.forStructure(id).withMessage("owners of class " + owner.getClass() + " are not supported");
      }
      ApplicationUser user = StructureAuth.getUser();
      if (myHelper.isAdmin(user)) return; // admin can change ownership to any user
      String key = owner == null ? null : ((PermissionSubject.JiraUser) owner).getUserKey();
      if (user != null && Util.equals(user.getKey(), key)) return; // allow to "change" ownership to itself
      throw STRUCTURE_OWNER_EDIT_DENIED.forStructure(id).withMessage("only admin may change ownership to other users");
    }

    @Override
    public String toString() {
      return getName() + '[' + getId() + ']';
    }
  }

  /**
   * Reads and writes ForestAO rows. Each row holds one structure's encoded forest and its version.
   */
  private final class ForestIO {
    private final StrongLazyReference<String> myDeleteWhereClause;
    private final StrongLazyReference<String> myUpdateForestSql;

    {
      // The SQL texts are built lazily on first use, with the helper filling each %s with a table
      // or column name.
      myDeleteWhereClause = myActiveObjects.sql("%s = ?", "C_STRUCTURE_ID");
      // The version in the WHERE clause makes the update conditional. It matches only while the
      // stored version is still the one the forest was read at, which serves as an optimistic lock
      // between concurrent writers.
      myUpdateForestSql = myActiveObjects.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?",
        ForestAO.class, "C_FOREST", "C_VERSION", "C_STRUCTURE_ID", "C_VERSION");
    }

    public void delete(long structureId) {
      myActiveObjects.deleteWithSQL(ForestAO.class, myDeleteWhereClause.get(), CommonUtil.toInt(structureId));
    }

    /**
     * Stores the encoded forest at the given version. New structures start at 0.
     */
    public void insert(long structureId, Forest forest, int version) {
      myActiveObjects.create(ForestAO.class,
        new DBParam("C_STRUCTURE_ID", CommonUtil.toInt(structureId)),
        new DBParam("C_FOREST", Encoder.encodeForest(forest)),
        new DBParam("C_VERSION", version));
    }

    /**
     * The parameter order follows the UPDATE text: new forest, new version, structure id, expected
     * old version.
     */
    public void setupUpdateForestStatement(PreparedStatement ps, long structureId, int oldVersion, int newVersion, Forest newForest) throws SQLException {
      myDbProvider.setParameter(ps, 1, Encoder.encodeForest(newForest));
      myDbProvider.setParameter(ps, 2, newVersion);
      myDbProvider.setParameter(ps, 3, structureId);
      myDbProvider.setParameter(ps, 4, oldVersion);
    }

    /**
     * Generator additions are checked once up front, and the update is prepared once (its rows
     * created) and reused by every attempt. Each attempt applies the update to a fresh copy of the
     * stored forest, diffs the result against the original, and tries the conditional UPDATE.
     */
    public ForestUpdateResult updateForest(long structureId, UpdatableForestSource.Update update, boolean checkGenerators, boolean checkParentPermission, Map<String, Object> parameters)
      throws StructureException
    {
      boolean hasAddedGenerators = HasAddedGenerators.hasAddedGenerators(update);
      if (checkGenerators && hasAddedGenerators)
        throw StructureError.PERMISSION_DENIED.forItem(CoreIdentities.structure(structureId)).withoutMessage();

      ForestUpdatePrepare updatePrepare = new ForestUpdatePrepare(structureId);
      update.accept(updatePrepare);

      try(Connection connection = myActiveObjects.getConnection();
          PreparedStatement ps = myDbProvider.preparedStatement(connection, myUpdateForestSql.get())) {
        // A delay is used only after a failed attempt. The first retry waits 0 ms, and later
        // retries follow an ExpSequence seeded with the minimum delay and factor 2.
        IntIterator retryDelays = myEnv.getForestUpdateRetryDelays();
        for (int attempt = 0; attempt < myEnv.getForestUpdateAttempts(); attempt++) {
          log.debug("saving changes to structure#{}, attempt {}", structureId, attempt);
          // Only the first attempt may use the cached forest. After a conflict the forest is read
          // again from the database, because the cache may lag behind it.
          boolean fromCache = (attempt == 0);
          ForestData fd = getForestData(structureId, fromCache, "update");
          Forest oldForest = fd.forest;
          int oldVersion = fd.version;
          ArrayForest newForest = new ArrayForest(oldForest);
          // A new ForestUpdater is made for each attempt, so flags, removed issues and any parent
          // violation from a failed attempt don't carry over.
          ForestUpdater updateExecute = new ForestUpdater(newForest, updatePrepare, structureId, checkGenerators, checkParentPermission);
          updateExecute.apply(update, parameters);
          List<ForestChange> changes = ForestDiff.diff(oldForest, newForest);
          // An update that changes nothing, such as removing rows that aren't in the forest,
          // writes nothing and keeps the version. The result still reports row id replacements and
          // generator changes.
          if (changes.isEmpty()) {
            log.debug("skipped saving changes for structure #{}: empty diff", structureId);
            return new ForestUpdateResult(new ForestChangesBatch(oldVersion, Collections.<ForestChange>emptyList()),
              updatePrepare.getRowIdReplacements(),
              hasAddedGenerators || updateExecute.hasRemovedGenerators());
          }
          // The version grows by one per elementary change. For example, oldVersion 10 with a
          // three-step diff gives newVersion 13, and the changes become versions 11, 12 and 13.
          int newVersion = oldVersion + changes.size();
          setupUpdateForestStatement(ps, structureId, oldVersion, newVersion, newForest);
          int updatedRows = ps.executeUpdate();
          // Exactly one updated row means no concurrent writer got in first. The history for the
          // version range is committed, and the issue index gets the added and removed issues.
          if (updatedRows == 1) {
            log.debug("saved changes to structure#{} newVersion {}", structureId, newVersion);
            myHistoryRecorder.commitChanges(structureId, oldVersion, newVersion);
            myIssueIndex.updateIndex(structureId, updatePrepare.getAddedIssuesSorted(), updateExecute.getRemovedIssuesSorted());
            return new ForestUpdateResult(new ForestChangesBatch(oldVersion + 1, changes), updatePrepare.getRowIdReplacements(),
              hasAddedGenerators || updateExecute.hasRemovedGenerators());
          } else {
            // Zero rows means another writer changed the version after it was read, so this
            // attempt's history is discarded before retrying. More than one row means duplicate
            // forest rows, which is reported and not retried.
            myHistoryRecorder.cancelChanges(structureId);
            if (updatedRows > 1)
              throw new StorageSubsystemException("Could not save changes to structure #" + structureId + " to the database: there are " + updatedRows + " duplicate rows.");
            await(retryDelays.nextValue(), "save changes to structure #" + structureId + " to the database");
          }
        }
        // Reached only after every attempt lost the version race.
        log.debug("too many concurrent changes for structure #{}", structureId);
        throw CONCURRENT_UPDATE_FAILED.withMessage("Could not save changes to structure #" + structureId + ": too many concurrent changes to this structure. Please try again later.");
      } catch (SQLException e) {
        // Any SQL failure, from opening the connection to executing the update, is wrapped as a
        // StorageSubsystemException.
        throw new StorageSubsystemException(e);
      }
    }
  }

  /**
   * Carries the changes to persist, the fragment-to-new row id map, and whether generator rows
   * must be recomputed.
   */
  private static class ForestUpdateResult {
    public final ForestChangesBatch changes;
    public final LongLongMap rowIdReplacements;
    public final boolean hasChangedGenerators;

    public ForestUpdateResult(ForestChangesBatch changes, LongLongMap rowIdReplacements, boolean hasChangedGenerators) {
      this.changes = changes;
      this.rowIdReplacements = rowIdReplacements;
      this.hasChangedGenerators = hasChangedGenerators;
    }
  }

  /**
   * Only Add and Copy bring new rows into the forest, so only their fragments are searched for
   * generators. Removed and moved generators are checked in ForestUpdater.
   */
  private static class HasAddedGenerators implements UpdatableForestSource.Update.Visitor {
    private boolean myHasAddedGenerators;

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Remove remove) throws StructureException {

    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Add add) throws StructureException {
      if (GeneratorImplUtil.hasGenerators(add.getFragment()))
        myHasAddedGenerators = true;
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Move move) throws StructureException {

    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Copy copy) throws StructureException {
      if (GeneratorImplUtil.hasGenerators(copy.getFragment()))
        myHasAddedGenerators = true;
    }

    public static boolean hasAddedGenerators(UpdatableForestSource.Update update) throws StructureException {
      HasAddedGenerators visitor = new HasAddedGenerators();
      update.accept(visitor);
      return visitor.myHasAddedGenerators;
    }
  }

  /**
   * Runs once per update, before the retry loop. It turns an Add or Copy fragment into real rows,
   * so every attempt merges the same rows. The assertions allow one Add or Copy per visitor.
   */
  private class ForestUpdatePrepare implements UpdatableForestSource.Update.Visitor {
    private final long myStructureId;
    private Forest myInsForest;
    private LongArray myOriginalRowIds;
    private LongArray myAddedIssues;
    private WritableLongLongMap myRowIdReplacements;

    public ForestUpdatePrepare(long structureId) {
      myStructureId = structureId;
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Remove remove) {
      // do nothing
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Move move) {
      // do nothing
    }

    /**
     * Creates one new row per fragment row, in forest order, and builds the forest that will be
     * inserted from those rows. Issue ids are collected for the issue index.
     */
    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Add add) throws StructureException {
      assert myAddedIssues == null : myAddedIssues;
      myAddedIssues = new LongArray();
      assert myRowIdReplacements == null : myRowIdReplacements;
      myRowIdReplacements = new LongLongHppcOpenHashMap();
      ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
      ItemForest fragment = add.getFragment();
      Forest interimForest = fragment.getForest();
      LongArray insRows = new LongArray(interimForest.size());
      LongListIterator iterator = interimForest.getRows().iterator();
      while (iterator.hasNext()) {
        LongIterator it = iterator.next();
        StructureRow row = fragment.getRow(it.value());
        ItemIdentity itemId = row.getItemId();
        StructureItemType<?> itemType = itemTypes.getItemType(itemId);
        // Items owned by a structure are replaced by whatever getOwnedItem returns for this
        // structure before the row is created.
        if (itemType instanceof StructureOwnedItemType) {
          itemId = ((StructureOwnedItemType)itemType).getOwnedItem(itemId, myStructureId, true);
        }
        long rowId = myRowManager.createRow(itemId, row.getSemantics());
        insRows.add(rowId);
        // Records the fragment row id mapped to the new row id. The caller receives this map as
        // rowIdReplacements.
        myRowIdReplacements.put(it.value(), rowId);
        if (CoreIdentities.isIssue(itemId))
          myAddedIssues.add(itemId.getLongId());
      }
      // Depths are copied unchanged, so the new forest has the fragment's shape with new row ids
      // in the same positions.
      IntArray insDepths = new IntArray(interimForest.getDepths());
      myInsForest = new ArrayForest(insRows, insDepths, true);
    }

    /**
     * Treated as an Add of the fragment, plus the original rows listed in fragment order. The COPY
     * history entry stores that list next to the inserted forest.
     */
    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Copy copy) throws StructureException {
      assert myOriginalRowIds == null : myOriginalRowIds;
      visit(new UpdatableForestSource.Update.Add(copy.getFragment(), copy.getUnder(), copy.getAfter(), copy.getBefore()));
      myOriginalRowIds = new LongArray(copy.getFragment().getForest().size());
      LongListIterator iterator = copy.getFragment().getForest().getRows().iterator();
      while (iterator.hasNext()) {
        LongIterator it = iterator.next();
        myOriginalRowIds.add(copy.getOriginalRows().get(it.value()));
      }
    }

    public Forest getInsForest() {
      assert myInsForest != null;
      return myInsForest;
    }

    public LongList getOriginalRowIds() {
      assert myOriginalRowIds != null;
      return myOriginalRowIds;
    }

    /**
     * Sorts in place. When there was no Add or Copy, the result is empty.
     */
    public LongList getAddedIssuesSorted() {
      if (myAddedIssues == null) return LongList.EMPTY;
      myAddedIssues.sort();
      return myAddedIssues;
    }

    public LongLongMap getRowIdReplacements() {
      return myRowIdReplacements == null ? LongLongMap.EMPTY : myRowIdReplacements;
    }
  }

  /**
   * Applies one update to a working copy of the forest and records history entries as it goes. It
   * also handles the forest's change events: each removal or insertion triggers checkParent, which
   * stores any violation, and checkParentViolation throws it right after the operation.
   */
  private class ForestUpdater implements UpdatableForestSource.Update.Visitor, ForestChangeEventHandler {
    private final ArrayForest myForest;
    private final ForestUpdatePrepare myPrepare;
    private final ApplicationUser myUser;
    private final long myStructureId;
    private final boolean myCheckGenerators;
    private final boolean myCheckParentPermission;
    private StructureException myParentViolation;
    private LongArray myRemovedIssues;
    private boolean myHasMovedGenerators;
    private boolean myHasRemovedGenerators;

    ForestUpdater(ArrayForest forest, ForestUpdatePrepare prepare, long structureId, boolean checkGenerators, boolean checkParentPermission) {
      myForest = forest;
      myPrepare = prepare;
      myStructureId = structureId;
      myCheckGenerators = checkGenerators;
      myCheckParentPermission = checkParentPermission;
      // The current user is captured here and used for the parent visibility checks.
      myUser = StructureAuth.getUser();
    }

    public void apply(UpdatableForestSource.Update update, Map<String, Object> parameters) throws StructureException {
      // The sanity check against the working forest and the parameters runs before any change is
      // made.
      update.accept(new UpdateSanityCheck(myForest, parameters));
      update.accept(this);
    }

    /**
     * For each listed row present in the forest, removes its whole subtree, adds a REMOVE history
     * entry and collects the issue ids it contained. The generator check covers all listed
     * subtrees before anything is removed.
     */
    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Remove remove) throws StructureException {
      myHasRemovedGenerators = hasGeneratorsInSubtrees(remove.getRowIds());
      if (myCheckGenerators && myHasRemovedGenerators)
        throw StructureError.PERMISSION_DENIED.forItem(CoreIdentities.structure(myStructureId)).withoutMessage();
      assert myRemovedIssues == null : myRemovedIssues;
      myRemovedIssues = new LongArray();
      List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
      LongListIterator iterator = remove.getRowIds().iterator();
      while (iterator.hasNext()) {
        LongIterator it = iterator.next();
        int index = myForest.indexOf(it.value());
        // Rows that aren't in the forest are skipped.
        if (index < 0) continue;
        // The subtree, parent path and preceding sibling are captured before removal, because the
        // history entry records where the subtree was. A preceding sibling of 0 is stored as an
        // empty list.
        Forest subtree = myForest.subtreeAtIndex(index);
        LongArray pathFrom = myForest.getParentPathForIndex(index);
        long afterFrom = myForest.getPrecedingSiblingForIndex(index);
        myForest.removeSubtreeAtIndex(index, this);
        changes.add(new HistoryEntry.Change(HistoryEntry.Operation.REMOVE,
          subtree, pathFrom, afterFrom == 0 ? LongList.EMPTY : LongArray.create(afterFrom), null, null, 0, null));
        checkParentViolation();
        // The removed issue ids feed the issue index update after a successful save.
        Util.collectIssueIds(subtree.getRows(), myRemovedIssues, myRowManager);
      }
      myHistoryRecorder.addChanges(myStructureId, changes);
    }

    /**
     * Each moved subtree goes after the one moved before it, keeping the given order. For example,
     * moving A then B under U after X places A after X and B after A. pathTo is read once, before
     * any move.
     */
    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Move move) throws StructureException {
      myHasMovedGenerators = hasGeneratorsInSubtrees(move.getRowIds());
      if (myCheckGenerators && myHasMovedGenerators)
        throw StructureError.PERMISSION_DENIED.forItem(CoreIdentities.structure(myStructureId)).withoutMessage();
      long nextAfter = move.getAfter();
      LongArray pathTo = myForest.getPath(move.getUnder());
      List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
      LongListIterator iterator = move.getRowIds().iterator();
      while (iterator.hasNext()) {
        LongIterator it = iterator.next();
        int index = myForest.indexOf(it.value());
        int originalIndex = index;
        if (index < 0) continue;
        Forest subtree = myForest.subtreeAtIndex(index);
        LongArray pathFrom = myForest.getParentPathForIndex(index);
        long afterFrom = myForest.getPrecedingSiblingForIndex(index);
        index = myForest.moveSubtreeAtIndex(index, move.getUnder(), nextAfter, this);
        checkParentViolation();
        // The direction is +1 when the subtree ended up at a higher index, -1 when it ended up at
        // a lower one, and 0 when its index didn't change.
        int direction = 0;
        if (index > originalIndex) {
          direction = 1;
        } else if (index < originalIndex) {
          direction = -1;
        }
        changes.add(new HistoryEntry.Change(HistoryEntry.Operation.MOVE,
          subtree, pathFrom, afterFrom == 0 ? LongList.EMPTY : LongArray.create(afterFrom),
          pathTo, nextAfter == 0 ? LongList.EMPTY : LongArray.create(nextAfter), direction, null));
        nextAfter = it.value();
      }
      myHistoryRecorder.addChanges(myStructureId, changes);
    }

    /**
     * Checks each row's whole subtree, so a generator nested under a removed or moved row counts
     * too.
     */
    private boolean hasGeneratorsInSubtrees(LongList rowIds) throws StructureException {
      LongListIterator iterator = rowIds.iterator();
      while (iterator.hasNext()) {
        LongIterator it = iterator.next();
        int index = myForest.indexOf(it.value());
        Forest subtree = myForest.subtreeAtIndex(index);
        if (GeneratorImplUtil.hasGenerators(new ManagerBackedItemForest(subtree, myRowManager))) return true;
      }
      return false;
    }

    /**
     * Merges the prepared rows, not the fragment's ids, under the target. The history path of the
     * target is read after merging.
     */
    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Add add) throws StructureException {
      Forest insForest = myPrepare.getInsForest();
      long under = add.getUnder();
      long after = after(add.getAfter(), add.getBefore());
      myForest.mergeForest(insForest, under, after, this);
      checkParentViolation();
      myHistoryRecorder.addChanges(myStructureId, Collections.singletonList(
        new HistoryEntry.Change(HistoryEntry.Operation.ADD, insForest, null, null,
          myForest.getPath(add.getUnder()), add.getAfter() == 0 ? LongList.EMPTY : LongArray.create(add.getAfter()), 0, null)));
    }

    @Override
    public void visit(@NotNull UpdatableForestSource.Update.Copy copy) throws StructureException {
      Forest insForest = myPrepare.getInsForest();
      long under = copy.getUnder();
      long after = after(copy.getAfter(), copy.getBefore());
      myForest.mergeForest(insForest, under, after, this);
      checkParentViolation();
      myHistoryRecorder.addChanges(myStructureId, Collections.singletonList(
        new HistoryEntry.Change(HistoryEntry.Operation.COPY, insForest, null, null,
          myForest.getPath(copy.getUnder()), copy.getAfter() == 0 ? LongList.EMPTY : LongArray.create(copy.getAfter()), 0, myPrepare.getOriginalRowIds())));
    }

    /**
     * A zero after with a positive before becomes before's preceding sibling. For example,
     * inserting before row 42, whose preceding sibling is 17, inserts after 17. In every other
     * case after is used as given.
     */
    private long after(long after, long before) {
      if (after == 0 && before > 0)
        after = myForest.getPrecedingSibling(before);
      return after;
    }

    /**
     * Both event callbacks check the parent of the changed range. Any violation is thrown later by
     * checkParentViolation, not inside the forest operation itself.
     */
    @Override
    public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
      checkParent(forest, fromIndex);
    }

    @Override
    public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {
      checkParent(forest, fromIndex);
    }

    /**
     * Only the parent of the changed range is checked. Top-level changes, whose parent index is
     * below 0, need no check. An item type that isn't available counts as a violation.
     */
    private void checkParent(Forest forest, int fromIndex) {
      if (!myCheckParentPermission) return;
      int parentIndex = forest.getParentIndex(fromIndex);
      if (parentIndex < 0) return;
      long rowId = forest.getRow(parentIndex);
      ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
      StructureItemType<?> itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);
      if (itemType == null) {
        myParentViolation = StructureError.UNAVAILABLE_ITEM_TYPE.forStructure(myStructureId).forRow(rowId)
          .withMessage("item type (" + itemId.getItemType() + ") is not available");
        return;
      }
      checkItem(itemType, itemId, rowId);
    }

    /**
     * An item that can't be accessed passes. Otherwise the item must be visible to the user and,
     * for issues, open to structuring under the item's permissions. If both checks fail, the later
     * message wins.
     */
    private <T> void checkItem(StructureItemType<T> itemType, ItemIdentity itemId, long rowId) {
      T item = itemType.accessItem(itemId);
      if (item == null) return;
      if (!itemType.isVisible(item, myUser))
        myParentViolation = StructureError.FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS.forStructure(myStructureId).forRow(rowId)
          .withMessage("cannot change sub-items of an item that is not accessible");
      if (itemType instanceof IssueItemType && !((IssueItemType)itemType).isStructurableByItemPermissions((Issue)item, myUser))
        myParentViolation = StructureError.FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS.forStructure(myStructureId).forRow(rowId)
          .withMessage("cannot change sub-items of an item that is not editable");
    }

    private void checkParentViolation() throws StructureException {
      if (myParentViolation != null) throw myParentViolation;
    }

    public LongList getRemovedIssuesSorted() {
      if (myRemovedIssues == null) return LongList.EMPTY;
      myRemovedIssues.sort();
      return myRemovedIssues;
    }

    public boolean hasMovedGenerators() {
      return myHasMovedGenerators;
    }

    public boolean hasRemovedGenerators() {
      return myHasRemovedGenerators;
    }
  }

  /**
   * Forest source for one structure, served from the forest cache. Recent changes are kept in
   * myChangesCache, keyed by the version each change produced. Reading takes a read lock and
   * loading takes the write lock, both with timeouts, and any failure to get a complete range
   * falls back to a full update.
   */
  private class AOBasedForestSource implements UpdatableForestSource, GeneratorAwareForestSource {
    private final long myStructureId;
    /**
     * The signature makes versions from this source incomparable with versions from any earlier
     * source for the same structure.
     */
    private final int mySignature = StructureUtil.createRuntimeSignature();
    private final Lock myChangesRead;
    private final Lock myChangesWrite;
    /**
     * Sorted map from version to change. cleanUpOldChanges trims it after each load.
     */
    private final NavigableMap<Integer, ForestChange> myChangesCache = myEnv.createChangesCache();

    public AOBasedForestSource(long structureId) {
      myStructureId = structureId;
      ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
      myChangesRead = rwl.readLock();
      myChangesWrite = rwl.writeLock();
    }

    /**
     * Wraps the update in a history batch, so HistoryBatchListener notifies listeners once when
     * the batch ends, even if the update fails. This variant throws StructureException, while the
     * other returns the error inside the result.
     */
    @Override
    public void apply(Update update) throws StructureException {
      myHistoryRecorder.startBatch();
      try {
        updateForest(myStructureId, update, Collections.<String, Object>emptyMap());
      } finally {
        myHistoryRecorder.endBatch();
      }
    }

    @NotNull
    @Override
    public UpdateResult apply(Update update, Map<String, Object> parameters) {
      myHistoryRecorder.startBatch();
      try {
        return updateForest(myStructureId, update, parameters);
      } catch (StructureException e) {
        return UpdateResultImpl.errors(e);
      } finally {
        myHistoryRecorder.endBatch();
      }
    }

    /**
     * An absent or unloadable forest gives VersionedForest.EMPTY.
     */
    @NotNull
    @Override
    public VersionedForest getLatest() {
      Option<ForestData> fd = getForestDataCached(myStructureId);
      if (fd.isDefined()) {
        return new VersionedForest(fd.get().forest, new DataVersion(mySignature, fd.get().version));
      }
      return VersionedForest.EMPTY;
    }

    /**
     * When the forest isn't cached, this returns true without loading anything. Otherwise it
     * compares the given version with the cached signature and version, where an absent forest
     * counts as DataVersion.ZERO.
     */
    @Override
    public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
      if (!myForestCache.containsKey(myStructureId)) return true;
      Option<ForestData> fd = getForestDataCached(myStructureId);
      DataVersion cachedVersion;
      if (fd.isDefined())
        cachedVersion = new DataVersion(mySignature, fd.get().version);
      else
        cachedVersion = DataVersion.ZERO;
      return !cachedVersion.equals(sinceVersion);
    }

    @Override
    public DataVersion getCurrentVersion() {
      return getLatest().getVersion();
    }

    /**
     * A version from another signature, or one newer than the latest, can't be bridged, so a full
     * update is sent. Equal versions give an empty incremental update. Otherwise the changes after
     * fromVersion up to toVersion are looked up; going from 10 to 13 needs changes 11, 12 and 13.
     */
    @Override
    public VersionedForestUpdate getUpdate(DataVersion fromDataVersion) {
      int fromVersion = fromDataVersion.getVersion();
      VersionedForest latestForest = getLatest();
      DataVersion toDataVersion = latestForest.getVersion();
      int toVersion = toDataVersion.getVersion();
      if (!fromDataVersion.isComparable(toDataVersion) || toDataVersion.isBefore(fromDataVersion)) {
        return fullUpdate();
      }
      if (toVersion == fromVersion) {
        return emptyUpdate(latestForest);
      }
      try {
        List<ForestChange> changes = getOrLoadChanges(fromVersion, toVersion);
        if (changes != null) {
          return new VersionedForestUpdate.Incremental(latestForest, changes);
        }
        return fullUpdate();
      } catch (InterruptedException e) {
        log.warn("interrupted while trying to load changes [" + fromVersion + ", " + toVersion + "]");
        Thread.currentThread().interrupt();
        throw new StructureRuntimeException(e);
      }
    }

    /**
     * Returns null when the range can't be served in full, and the caller then sends a full
     * update.
     */
    @Nullable
    private List<ForestChange> getOrLoadChanges(int fromVersion, int toVersion) throws InterruptedException {
      if (!tryLock(myChangesRead)) return null;
      try {
        // The first needed change is fromVersion + 1. If the window starts later, that change was
        // already trimmed and the range can't be served.
        if (!myChangesCache.isEmpty() && myChangesCache.firstKey() > fromVersion + 1) return null;
        // A key at or above toVersion means the window already reaches the target, so the range is
        // read under the read lock alone.
        if (myChangesCache.ceilingKey(toVersion) != null) return getChangesRange(fromVersion, toVersion);
      } finally {
        myChangesRead.unlock();
      }

      // The read lock is released before the write lock is taken, because ReentrantReadWriteLock
      // can't upgrade. Both conditions are checked again because another thread may have loaded or
      // trimmed the window in between.
      if (!tryLock(myChangesWrite)) return null;
      try {
        if (!myChangesCache.isEmpty() && myChangesCache.firstKey() > fromVersion + 1) return null;
        if (myChangesCache.ceilingKey(toVersion) == null) return loadAndGetChanges(fromVersion, toVersion);
        return getChangesRange(fromVersion, toVersion);
      } finally {
        myChangesWrite.unlock();
      }
    }

    /**
     * Waits up to the configured timeout, 65000 ms by default. On timeout it logs and returns
     * false, which leads to a full update instead of blocking.
     */
    private boolean tryLock(Lock lock) throws InterruptedException {
      int timeout;
      String lockType;
      if (lock == myChangesRead) {
        timeout = myEnv.getChangesReadLockTimeout();
        lockType = "read";
      } else {
        assert lock == myChangesWrite;
        timeout = myEnv.getChangesWriteLockTimeout();
        lockType = "write";
      }
      log.debug("Trying to obtain {} lock for changes with timeout {}ms", lockType, timeout);
      if (!lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
        log.warn("cannot load changes: failed to obtain {} lock for {}ms", lockType, timeout);
        return false;
      }
      log.debug("Obtained {} lock for changes", lockType);
      return true;
    }

    /**
     * An empty window is filled from at most the limit's worth of versions before toVersion. With
     * toVersion 1200 and limit 500, loading starts at 701, never below 1. A non-empty window is
     * extended from its last key.
     */
    @Nullable
    private List<ForestChange> loadAndGetChanges(int fromVersion, int toVersion) {
      int loadFromVersion;
      if (myChangesCache.isEmpty()) {
        loadFromVersion = Math.max(1, toVersion - myEnv.getChangeCacheLimit() + 1);
      } else {
        loadFromVersion = myChangesCache.lastKey() + 1;
      }
      ForestChangesBatch batch = myForestChangeIO.load(myStructureId, loadFromVersion, toVersion);
      int version = batch.startVersion;
      for (ForestChange change : batch.changes) {
        myChangesCache.put(version, change);
        version++;
      }
      List<ForestChange> requestedChanges = getChangesRange(fromVersion, toVersion);
      cleanUpOldChanges(toVersion, loadFromVersion, batch.startVersion);
      // Fewer changes than toVersion - fromVersion means the range is incomplete: fromVersion was
      // below the loaded start, or the load stopped early. The caller then gets null and sends a
      // full update.
      if (requestedChanges.size() == (toVersion - fromVersion)) {
        return requestedChanges;
      }
      return null;
    }

    /**
     * After a complete load, the window keeps versions from toVersion - limit + 1 upward, for
     * example 701 and later for toVersion 1200 and limit 500. After a partial load, everything
     * below the batch start is dropped, because keeping older entries would leave a gap.
     */
    private void cleanUpOldChanges(int toVersion, int loadFromVersion, int batchStartVersion) {
      boolean successfulLoad = batchStartVersion == loadFromVersion;
      // Keep at most myEnv.getChangeCacheLimit() latest changes.
      int cleanUpToVersion;
      if (successfulLoad) {
        cleanUpToVersion = toVersion - myEnv.getChangeCacheLimit() + 1;
      } else {
        // Cache contains non-continuous sequence of changes, let's just clean it
        cleanUpToVersion = batchStartVersion;
      }
      myChangesCache.headMap(cleanUpToVersion).clear();
    }

    /**
     * The range excludes fromVersion and includes toVersion, matching the changes needed to go
     * from one version to the other.
     */
    private List<ForestChange> getChangesRange(int fromVersion, int toVersion) {
      return new ArrayList<ForestChange>(
        myChangesCache.subMap(fromVersion, false, toVersion, true).values());
    }

    private VersionedForestUpdate fullUpdate() {
      return new VersionedForestUpdate.Full(getLatest());
    }

    private VersionedForestUpdate emptyUpdate(VersionedForest vf) {
      return new VersionedForestUpdate.Incremental(vf, Collections.<ForestChange>emptyList());
    }

    /**
     * Load failures and absent forests both give an empty set.
     */
    @NotNull
    @Override
    public LongSet getGeneratorRows() {
      try {
        return myGeneratorRowsCache.get(myStructureId).getOrElse(LongSet.EMPTY);
      } catch (Cache.LoadException e) {
        log.warn("Failed to load generator rows for structure #" + myStructureId + " into cache", e.getCause());
        return LongSet.EMPTY;
      }
    }
  }

  /**
   * Stores each forest change as one row whose id combines structure id and version. A structure's
   * changes therefore occupy one contiguous id range that can be selected or deleted by range.
   */
  private class ForestChangeIO {
    private final StrongLazyReference<String> myChangesWhereClause;
    private final StrongLazyReference<String> myMaxIdRangeSql;
    private final StrongLazyReference<String> myDeleteWhereClause;

    {
      myChangesWhereClause = myActiveObjects.sql("%1$s >= ? AND %1$s <= ? ORDER BY %1$s DESC", "C_ID");
      myMaxIdRangeSql = myActiveObjects.sql("SELECT MIN(%1$s), MAX(%1$s) FROM %2$s WHERE %1$s >= ? AND %1$s < ?",
        "C_ID", ForestChangeAO.class);
      myDeleteWhereClause = myActiveObjects.sql("%1$s >= ? AND %1$s < ?", "C_ID");
    }

    /**
     * The structure id goes in the high 32 bits and the version in the low 32 bits. For example,
     * structure 7 at version 3 gives 7 × 2^32 + 3 = 30064771075. getVersion reverses this by
     * keeping the low 32 bits.
     */
    private long getChangeId(int structureId, int structureVersion) {
      return (((long)structureId) << 32) | structureVersion;
    }

    private int getVersion(long changeId) {
      return (int)changeId;
    }

    /**
     * Ids run upward from startVersion, one per change.
     */
    public void insert(long structureId, ForestChangesBatch batch) {
      long changeId = getChangeId(CommonUtil.toInt(structureId), batch.startVersion);
      for (ForestChange change : batch.changes) {
        myActiveObjects.create(ForestChangeAO.class,
          new DBParam("C_ID", changeId),
          new DBParam("C_CHANGE", Encoder.encodeForestChange(change)));
        changeId++;
      }
    }

    /**
     * Integer.MAX_VALUE as the exclusive upper bound covers every version stored for the
     * structure.
     */
    public void delete(long longStructureId) {
      delete(longStructureId, Integer.MAX_VALUE);
    }

    /**
     * Deletes versions from 0 up to, but not including, cleanUpToVersion, following the half-open
     * delete clause.
     */
    public void delete(long longStructureId, int cleanUpToVersion) {
      if (log.isDebugEnabled()) {
        log.debug("Cleaning up forest changes records for structure {} up to {} version", longStructureId, cleanUpToVersion);
      }
      int intStructureId = CommonUtil.toInt(longStructureId);
      long fromVersion = getChangeId(intStructureId, 0),
        toVersion = getChangeId(intStructureId, cleanUpToVersion);
      myActiveObjects.deleteWithSQL(ForestChangeAO.class, myDeleteWhereClause.get(), fromVersion, toVersion);
    }

    /**
     * Reads rows newest first and accepts them only while their versions count down from toVersion
     * without a gap. Reaching fromVersion - 1 means success. A gap usually means a writer has
     * raised the forest version but not yet written its change rows, so the read is retried after
     * a delay. When retries run out or a storage or decoding error occurs, the contiguous newest
     * part read so far is returned with startVersion expectedVersion + 1, which callers compare
     * with the start they asked for.
     */
    public ForestChangesBatch load(long longStructureId, int fromVersion, int toVersion) {
      assert !myDbProvider.inTransaction();
      int intStructureId = CommonUtil.toInt(longStructureId);
      long fromId = getChangeId(intStructureId, fromVersion),
        toId = getChangeId(intStructureId, toVersion);
      List<ForestChange> changes = new ArrayList<ForestChange>(toVersion - fromVersion + 1);
      IntIterator retryDelays = myEnv.getChangeLoadRetryDelays();

      int expectedVersion = toVersion;
      boolean dbProblem = false;

      try {
        for (int attempt = 0; attempt < myEnv.getChangeLoadAttempts(); attempt++) {
          ForestChangeAO[] aos = myActiveObjects.find(ForestChangeAO.class, myChangesWhereClause.get(), fromId, toId);
          changes.clear();
          expectedVersion = toVersion;
          for (ForestChangeAO ao : aos) {
            if (getVersion(ao.getID()) != expectedVersion) {
              break;
            }
            changes.add(Encoder.decodeForestChange(ao.getChange()));
            expectedVersion--;
          }
          if (expectedVersion == fromVersion - 1) {
            // Reversed into ascending version order.
            return new ForestChangesBatch(fromVersion, Lists.reverse(changes));
          }
          await(retryDelays.nextValue(), "load changes to structure #" + longStructureId + " from the database");
        }
      } catch (StorageSubsystemException e) {
        log.warn("DB problem", e);
        dbProblem = true;
      } catch (IOException e) {
        log.warn("Cannot decode forest change", e);
        dbProblem = true;
      }

      String whatWasLoading = dbProblem ? "forest changes [" + fromVersion + ", " + toVersion + "]" : "forest change #" + expectedVersion;
      log.warn("failed to load " + whatWasLoading + " for structure #" + longStructureId);
      return new ForestChangesBatch(expectedVersion + 1, Lists.reverse(changes));
    }

    /**
     * Returns the lowest stored version and its distance to the highest (max - min). Returns null
     * when nothing is stored, when only one version is stored, or when the query fails.
     */
    @Nullable
    private Pair<Integer, Integer> getPersistedVersionsInfo(long longStructureId) {
      int structureId = Util.toInt(longStructureId);
      long fromId = getChangeId(structureId, 0);
      long toId = getChangeId(structureId, Integer.MAX_VALUE);

      try(Connection connection = myActiveObjects.getConnection();
          PreparedStatement st = myDbProvider.preparedStatement(connection, myMaxIdRangeSql.get())) {
        try(ResultSet rs = myDbProvider.setParametersAndExecuteQuery(st, fromId, toId)) {
          if (rs.next()) {
            Long minId = myDbProvider.getResult(rs, 1, Long.class),
              maxId = myDbProvider.getResult(rs, 2, Long.class);
            // wasNull refers to the last column read, the maximum. With no stored rows, both
            // aggregates are SQL NULL.
            if (minId != null && maxId != null && !rs.wasNull()) {
              int min = getVersion(minId),
                max = getVersion(maxId);
              return max == min ? null : Pair.of(min, max - min);
            }
          }
        }
      } catch (StorageSubsystemException | SQLException e) {
        log.warn("DB problem", e);
      }
      return null;
    }

    /**
     * Keeps roughly the newest persistedChangesLimit versions. For example, stored versions 100 to
     * 1300 are 1200 apart; subtracting a limit of 500 leaves 700, so versions below 800 are
     * deleted.
     */
    public void cleanUp(long structureId, int persistedChangesLimit) {
      Pair<Integer, Integer> startVersionAndCount = getPersistedVersionsInfo(structureId);
      if (startVersionAndCount == null) return;
      Integer startVersion = startVersionAndCount.getLeft();
      Integer persistedVersions = startVersionAndCount.getRight();
      int versionsToClean = persistedVersions - persistedChangesLimit;
      if (versionsToClean <= 0) return;
      delete(structureId, startVersion + versionsToClean);
    }
  }

  /**
   * Supplies the forest that restoreStructure stores for a structure once its id is known.
   */
  public static interface ForestFactory {
    @NotNull
    Forest createForest(long structureId);
  }

  /**
   * Tunables read from system properties named by a fixed prefix plus a suffix, each with a
   * default. getInt is protected so a subclass can supply the values another way, and setEnv
   * installs such an instance.
   */
  public static class Env {
    private final int myForestUpdateAttempts = getInt("forestUpdateAttempts", 5);
    private final int myForestUpdateMinRetryDelay = getInt("forestUpdateMinRetryDelay", 100);

    private final int myChangeCacheLimit = getInt("changeCacheLimit", 500);
    private final int myChangeLoadAttempts = getInt("changeLoadAttempts", 5);
    private final int myChangeLoadMinRetryDelay = getInt("changeLoadMinRetryDelay", 100);
    private final int myChangesReadLockTimeout = getInt("changesReadLockTimeout", 65000);
    private final int myChangesWriteLockTimeout = getInt("changesWriteLockTimeout", 65000);
    private final int myChangesPersistedLimit = getInt("changePersistedLimit", 500);
    /**
     * The default is 12 hours, which is 43,200,000 ms.
     */
    private final int myChangesCleanInterval = getInt("changesCleanInterval", (int) TimeUnit.HOURS.toMillis(12));

    public int getForestUpdateAttempts() {
      return myForestUpdateAttempts;
    }

    /**
     * Each call returns a new iterator: 0 first, then an ExpSequence seeded with the minimum delay
     * and factor 2.
     */
    public IntIterator getForestUpdateRetryDelays() {
      return IntIterators.concat(
        new IntIterator.Single(0),
        new ExpSequence(myForestUpdateMinRetryDelay, 2)
      );
    }

    public int getChangeCacheLimit() {
      return myChangeCacheLimit;
    }

    public int getChangeLoadAttempts() {
      return myChangeLoadAttempts;
    }

    public int getChangesPersistedLimit() {
      return myChangesPersistedLimit;
    }

    public int getChangesCleanInterval() {
      return myChangesCleanInterval;
    }

    public IntIterator getChangeLoadRetryDelays() {
      return IntIterators.concat(
        new IntIterator.Single(0),
        new ExpSequence(myChangeLoadMinRetryDelay, 2)
      );
    }

    public int getChangesReadLockTimeout() {
      return myChangesReadLockTimeout;
    }

    public int getChangesWriteLockTimeout() {
      return myChangesWriteLockTimeout;
    }

    /**
     * A TreeMap provides the sorted keys that firstKey, ceilingKey, headMap and subMap rely on.
     * Each forest source gets its own map.
     */
    public NavigableMap<Integer, ForestChange> createChangesCache() {
      return new TreeMap<Integer, ForestChange>();
    }

    protected int getInt(String suffix, int defaultValue) {
      String key = "com.almworks.jira.structure.AOBasedStructureManager." + suffix;
      // Integer.getInteger returns the default when the property is missing or isn't a valid
      // integer.
      return Integer.getInteger(key, defaultValue);
    }
  }

  /**
   * Counts all stored structures without permission filtering: the total, those requiring
   * parent-issue permission (excluding the structure with id 1), archived ones, and those whose
   * rules include an apply rule.
   */
  private static class MyStatisticSource implements StructureStatisticsManager.StatisticSource {
    private static final La<ImmutableStructureBean, Boolean> EDIT_REQUIRES_PARENT_PERMISSION = new La<ImmutableStructureBean, Boolean>() {
      @Override
      public Boolean la(ImmutableStructureBean bean) {
        return bean.isEditRequiresParentIssuePermission() && bean.getId() != 1L;
      }
    };
    private final AOBasedStructureManager myStructureManager;

    public MyStatisticSource(AOBasedStructureManager structureManager) {
      myStructureManager = structureManager;
    }

    @Override
    public void addStatistics(StatisticsReport report) {
      List<ImmutableStructureBean> structures = Lists.newArrayList(myStructureManager.getAllStructureBeansIterable());
      report.statistics.put("structureCount", (double) structures.size());
      int editRequiresParentPermCount = Iterators.size(EDIT_REQUIRES_PARENT_PERMISSION.filter(structures.iterator()));
      int archivedCount = Iterators.size(NOT_ARCHIVED.not().filter(structures.iterator()));
      int usingApplyRuleCount = Iterators.size(new La<ImmutableStructureBean, Boolean>() {
        @Override
        public Boolean la(ImmutableStructureBean bean) {
          return PermissionUtil.hasApplyRule(bean.getPermissions());
        }
      }.filter(structures.iterator()));
      report.statistics.put("editRequiresParentPermCount", (double) editRequiresParentPermCount);
      report.statistics.put("archivedCount", (double) archivedCount);
      report.statistics.put("structuresWithApplyRule", (double) usingApplyRuleCount);
    }
  }

  /**
   * Passes each finished history batch to every listener. An Exception or LinkageError from one
   * listener is logged, so the remaining listeners still get the batch.
   */
  private class HistoryBatchListener implements HistoryRecorder.BatchListener {
    @Override
    public void onEndBatch(LongObjMap<HistoryEntry> batch) {
      for (StructureListener listener : myListeners) {
        try {
          listener.onStructuresChanged(batch);
        } catch (Exception | LinkageError e) {
          log.error(this + " caught error calling listener " + listener, e);
        }
      }
    }
  }
}
