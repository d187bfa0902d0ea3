/*
 * Manages structures: each one's metadata record, its encoded forest with an integer version, and
 * a log of forest changes, all stored through Active Objects behind caches for beans, the id list,
 * forests, generator rows and per-structure forest sources. Reads go through the caches, whose
 * loaders near the end of the class fetch database rows, and every write path invalidates the
 * entries it touches. A forest edit travels from a forest source's apply, through the permission
 * checks in updateForest, into ForestIO. ForestIO prepares the inserted rows, replays the action
 * on a copy of the forest, diffs the result and saves it with an optimistic version check,
 * retrying on conflict. Each saved diff is appended to the change log, from which forest sources
 * serve incremental updates, and a scheduled job trims old log entries.
 */
package com.almworks.jira.structure.structure;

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
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.event.StructureDeletedEvent;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestChangeEventHandler;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureListener;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryEntry.Operation;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cluster.StructureMessagingService;
import com.almworks.jira.structure.db.ForestAO;
import com.almworks.jira.structure.db.ForestChangeAO;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.extension.item.issue.IssueItemType;
import com.almworks.jira.structure.forest.ActionSanityCheck;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.forest.gfs.GfsUtil;
import com.almworks.jira.structure.forest.gfs.ItemTypeAwareForestSource;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.permissions.PermissionUtil;
import com.almworks.jira.structure.permissions.PermissionsAccessor;
import com.almworks.jira.structure.permissions.PermissionsStructureAccessor;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.job.OneShotJob;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.ExpSequence;
import com.almworks.structure.commons.util.ForestDiff;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;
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

import static com.almworks.jira.structure.api.error.StructureErrors.ARCHIVED_STRUCTURE_EDIT_DENIED;
import static com.almworks.jira.structure.api.error.StructureErrors.FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS;
import static com.almworks.jira.structure.api.error.StructureErrors.FOREST_SOURCE_ACTION_FAILED;
import static com.almworks.jira.structure.api.error.StructureErrors.INVALID_PARAMETER;
import static com.almworks.jira.structure.api.error.StructureErrors.NOT_ALLOWED_TO_CREATE_STRUCTURE;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_ADMIN_DENIED;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_AUTOMATION_EDIT_DENIED;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_EDIT_DENIED;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_OWNER_EDIT_DENIED;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_PLUGIN_ACCESS_DENIED;
import static com.almworks.jira.structure.api.error.StructureErrors.UNAVAILABLE_MODULE;
import static com.almworks.jira.structure.api.permissions.PermissionLevel.ADMIN;
import static com.almworks.jira.structure.api.permissions.PermissionLevel.AUTOMATE;
import static com.almworks.jira.structure.api.permissions.PermissionLevel.EDIT;
import static com.almworks.jira.structure.api.permissions.PermissionLevel.NONE;
import static com.almworks.jira.structure.api.permissions.PermissionLevel.VIEW;
import static com.almworks.jira.structure.api.util.StructureUtil.isMutuallyExclusive;
import static com.almworks.jira.structure.util.Util.assertUserSubject;
import static com.almworks.jira.structure.util.Util.emptyToNull;

/**
 * Serves three roles: the structure manager, a caching component whose clearCaches drops every
 * cache it owns, and the structure accessor that this class passes as the last argument when it
 * asks the permissions accessor for a level or a single viewable structure.
 */
@SuppressWarnings("UtilityClass")
public class AOBasedStructureManager extends LifecycleAwareComponent implements StructureManagerInternals, CachingComponent, PermissionsStructureAccessor {
  private static final Logger log = LoggerFactory.getLogger(AOBasedStructureManager.class);

  /**
   * Accepts a bean only when it is non-null and not archived. Used negated through not() to select
   * archived beans; the bean iterables it filters never yield null, so the negation only ever sees
   * real beans.
   */
  private static final La<ImmutableStructureBean, Boolean> NOT_ARCHIVED = new La<ImmutableStructureBean, Boolean>() {
    @Override
    public Boolean la(ImmutableStructureBean bean) {
      return bean != null && !bean.isArchived();
    }
  };
  /**
   * Only key ever used with myAllStructuresCache, so that cache holds exactly one entry: the list
   * of every structure id.
   */
  private static final String ALL_STRUCTURES_KEY = "*";

  /**
   * Also serves as the scheduled cleanup job's id: startComponent registers the job under it and
   * stopComponent removes it.
   */
  private static final String LAST_CLEAN_CHANGES_TIME_PROPERTY = "forestChanges.lastCleanTime";

  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myHelper;
  private final RowManagerInternals myRowManager;
  private final PermissionsAccessor myPermissions;
  private final ExtensionService myExtensionService;
  private final ItemTracker myItemTracker;
  private final StructureStatisticsManager myStatisticsManager;
  private final HistoryRecorder myHistoryRecorder;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureJobManager myJobManager;

  private final AOBasedStructureIssueIndex myIssueIndex;

  /**
   * Tunables read once from dark-feature integers. Volatile so a replacement made through setEnv
   * is seen by every thread; each AOBasedForestSource also reads it once, at construction, to
   * create its change cache.
   */
  private volatile Env myEnv;

  /**
   * One entry per structure id. Option.none is cached for ids with no record, so repeated lookups
   * of a missing structure do not reach the database each time.
   */
  private final Cache<Long, Option<ImmutableStructureBean>> myStructureCache;
  //key is fixed
  private final Cache<String, LongList> myAllStructuresCache;

  private final StructureIO myStructureIO = new StructureIO();

  /**
   * Decoded forest plus its version per structure id. Invalidated whenever a non-empty diff is
   * saved, so the next read loads the new version from the database.
   */
  private final Cache<Long, Option<ForestData>> myForestCache;
  private final ForestLoader myForestLoader;
  /**
   * Generator rows per structure, computed from the cached forest and using the forest cache's
   * expiry settings. It is not refreshed on its own, so it must be invalidated whenever
   * automations in the forest change or the structure is removed.
   */
  private final Cache<Long, Option<LongSet>> myGeneratorRowsCache;
  /**
   * Local cache of forest sources, so each node keeps its own source with its own change map and
   * locks per structure id.
   */
  private final Cache<Long, ForestSource> myForestSourceCache;
  private final ForestIO myForestIO;
  private final ForestChangeIO myForestChangeIO;
  private final EventPublisher myEventPublisher;
  private final StructurePermissionsValidator myPermissionsValidator;

  private final HistoryBatchListener myHistoryBatchListener;

  /**
   * Copy-on-write list: onEndBatch iterates over a snapshot, so adding or removing a listener
   * during a notification does not disturb the loop in progress.
   */
  private final CopyOnWriteArrayList<StructureListener> myListeners = new CopyOnWriteArrayList<StructureListener>();

  /**
   * Counted down once, in stopComponent. await() sleeps on it, so pending retry delays end early
   * when the component stops.
   */
  private final CountDownLatch myStoppedLatch = new CountDownLatch(1);

  /**
   * Wraps each immutable bean in a new AOBasedStructure; used to turn filtered bean iterables into
   * the lists returned by getAllStructures.
   */
  private final La<ImmutableStructureBean, Structure> myBeanToStructureLa = new La<ImmutableStructureBean, Structure>() {
    @Override
    public Structure la(ImmutableStructureBean bean) {
      return new AOBasedStructure(bean);
    }
  };

  public AOBasedStructureManager(AOHelper ao, SyncToolsFactory syncToolsFactory, StructureDatabaseProvider provider,
    StructureLicenseManager licenseManager, StructurePluginHelper helper, RowManagerInternals rowManager,
    PermissionsAccessor permissions, ExtensionService extensionService, ItemTracker itemTracker,
    StructureStatisticsManager statisticsManager, HistoryRecorder historyRecorder,
    ScheduledJobManager scheduledJobManager, StructureJobManager jobManager, StructureMessagingService messagingService,
    EventPublisher eventPublisher)
  {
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
    myJobManager = jobManager;

    myEventPublisher = eventPublisher;

    myIssueIndex = new AOBasedStructureIssueIndex(ao, syncToolsFactory);

    myForestIO = new ForestIO();
    myForestChangeIO = new ForestChangeIO();

    myEnv = new Env();

    // Structure beans expire slowly; the id list never expires by time and is invalidated
    // explicitly on insert, restore and delete.
    myStructureCache = syncToolsFactory.getCache("structure", CommonCacheSettings.slowlyExpiring("structure.manager.cache.timeout"), new StructureLoader());
    myAllStructuresCache = syncToolsFactory.getNonExpiringCache("allStructures", new AllStructuresLoader());

    myForestLoader = new ForestLoader();
    CommonCacheSettings fdCacheSettings = CommonCacheSettings.moderatelyExpiring("structure.forest.cache.timeout");
    myForestCache = syncToolsFactory.getCache("forest", fdCacheSettings, myForestLoader);
    myGeneratorRowsCache = syncToolsFactory.getCache("generatorRows", fdCacheSettings, new GeneratorRowsLoader());
    // Entries expire after 24*60*60 = 86400 seconds by default, with the timeout read from the
    // named setting.
    LocalCacheSettings<Long,ForestSource> ufsCacheSettings = LocalCacheSettings.fromCommon(CommonCacheSettings.expireInSeconds("structure.aobsm-ufs.cache.timeout", 24 * 60 * 60));
    // The loader only constructs a source with a fresh runtime signature and never reads the
    // database. After an eviction, versions handed out by the old instance carry a different
    // signature, which getUpdate answers with a full update.
    myForestSourceCache = syncToolsFactory.getLocalCache("forestSource", ufsCacheSettings,
      structureId -> new AOBasedForestSource(structureId));

    // The validator receives this manager, so permission-rule validation can look up structures
    // through it.
    myPermissionsValidator = new StructurePermissionsValidator(helper, this);
    myHistoryBatchListener = new HistoryBatchListener();
    // Registered here and removed in stopComponent; from then on every ended history batch is
    // passed to myListeners.
    myHistoryRecorder.addBatchListener(myHistoryBatchListener);
  }

  /**
   * Replaces the tunables for code created afterwards; forest sources already cached keep the
   * change map they were built with.
   */
  void setEnv(Env env) {
    myEnv = env;
  }

  @Override
  protected void stopComponent() {
    // The latch is released first so that retry loops waiting in await wake at once and fail
    // instead of sleeping out their delay.
    myStoppedLatch.countDown();
    myHistoryRecorder.removeBatchListener(myHistoryBatchListener);
    myScheduledJobManager.removeJob(LAST_CLEAN_CHANGES_TIME_PROPERTY);
  }

  @Override
  public void clearCaches() {
    // Drops every cache this manager owns, including the issue index caches; all entries are then
    // reloaded from the database on demand.
    myStructureCache.invalidateAll();
    myAllStructuresCache.invalidateAll();
    myForestCache.invalidateAll();
    myGeneratorRowsCache.invalidateAll();
    myForestSourceCache.invalidateAll();
    myIssueIndex.clearCaches();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // no permissions caches
  }

  @NotNull
  @Override
  public Structure getStructure(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel) throws StructureException {
    // A missing structure and one below the required level raise the same error, so callers cannot
    // tell them apart; getStructureBean throws it for a null id as well.
    check();

    ImmutableStructureBean bean = getStructureBean(structureId);
    if (!isBeanAccessibleToCurrentUser(bean, requiredLevel))
      throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
    return new AOBasedStructure(bean);
  }

  @NotNull
  @Override
  public List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel) {
    // Archived structures are excluded by default.
    return getAllStructures(requiredLevel, false);
  }

  @NotNull
  @Override
  public List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel, boolean includeArchived) {
    check();
    // Including archived structures means passing no filter at all, so every existing structure
    // the user can reach at the required level is returned.
    return getAllStructures(requiredLevel, includeArchived ? null : NOT_ARCHIVED);
  }

  @NotNull
  @Override
  public List<Structure> getArchivedStructures(@Nullable PermissionLevel requiredLevel) {
    check();
    // Negating NOT_ARCHIVED keeps only archived structures; access is still checked at the
    // required level.
    return getAllStructures(requiredLevel, NOT_ARCHIVED.not());
  }

  @NotNull
  @Override
  public List<Structure> getStructuresOwnedBy(ApplicationUser user) {
    check();
    // Only VIEW is required; a structure is included when it is not archived and its owner subject
    // matches the given user.
    return getAllStructures(VIEW, new La<ImmutableStructureBean, Boolean>() {
      @Override
      public Boolean la(ImmutableStructureBean bean) {
        PermissionSubject owner = bean.getOwner();
        return !bean.isArchived() && owner != null && owner.matches(user);
      }
    });
  }

  @NotNull
  @Override
  public List<Structure> getStructuresByName(String name, PermissionLevel requiredLevel) {
    return getStructuresByName(name, requiredLevel, false);
  }

  @NotNull
  @Override
  public List<Structure> getStructuresByName(@Nullable String name, @Nullable PermissionLevel requiredLevel, final boolean searchArchivedStructures) {
    // A null or blank name returns an empty list without scanning. Otherwise both sides are
    // trimmed and compared ignoring case, so ' Plan ' matches a structure stored as 'plan'.
    check();
    if (name == null)
      return Collections.emptyList();
    name = name.trim();
    if (name.isEmpty())
      return Collections.emptyList();

    final String finalName = name;
    return getAllStructures(requiredLevel, new La<ImmutableStructureBean, Boolean>() {
      @Override
      public Boolean la(ImmutableStructureBean bean) {
        if (!searchArchivedStructures && bean.isArchived())
          return false;
        return finalName.equalsIgnoreCase(bean.getName().trim());
      }
    });
  }

  @Override
  public boolean hasNonArchivedStructuresForUser() {
    check();
    // The bean iterable is lazy, so this stops at the first non-archived structure the user can
    // view instead of resolving every bean.
    return getStructureBeansIterable(VIEW, NOT_ARCHIVED).iterator().hasNext();
  }

  @Override
  public boolean hasStructuresWithContentNoAccessCheck() {
    check();
    // Forests already in the cache are checked first, since they need no database access; only if
    // none is non-empty does the loop below walk every structure id, which may load forests.
    Collection<Long> keys = myForestCache.getKeys();
    for (Long structureId : keys) {
      if (isNonEmptyForest(structureId))
        return true;
    }

    final LongList ids;
    try {
      // A failure to load the id list is answered with false rather than an exception; storage
      // failures are logged first.
      ids = myAllStructuresCache.get(ALL_STRUCTURES_KEY);
    } catch (Cache.LoadException e) {
      return false;
    } catch (StorageSubsystemException e) {
      log.warn("Can't check structures accessibility", e);
      return false;
    }
    for (final LongIterator ii : ids) {
      if (isNonEmptyForest(ii.value())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A forest that is missing or failed to load counts as empty, because getForestDataCached
   * reports both as none.
   */
  private boolean isNonEmptyForest(Long structureId) {
    Option<ForestData> data = getForestDataCached(structureId);
    return data.isDefined() && !data.get().forest.isEmpty();
  }

  @Nullable
  @Override
  public Long getSingleViewableStructureId() {
    check();
    if (!myHelper.isStructureAvailableToCurrentUser()) return null;
    // This manager is passed as the accessor the permissions code can call back into.
    return myPermissions.getSingleViewableStructureId(StructureAuth.getUser(), this);
  }

  @Nullable
  @Override
  public Long calculateSingleViewableStructureId() {
    // Returns an id only when exactly one non-archived structure is viewable: none or two or more
    // give null, and iteration stops after the second bean.
    Iterator<ImmutableStructureBean> it = getStructureBeansIterable(VIEW, NOT_ARCHIVED).iterator();
    if (!it.hasNext())
      return null;
    long id = it.next().getId();
    if (it.hasNext())
      return null;
    return id;
  }

  @NotNull
  @Override
  public List<Structure> getViewableStructuresWithIssue(@Nullable Long issueId) {
    check();
    if (issueId == null)
      return Collections.emptyList();
    // Index entries for structures that no longer exist are dropped because their bean lookup
    // returns null; archived and unviewable structures are skipped too.
    LongList list = myIssueIndex.getStructuresWithIssue(issueId);
    boolean securityOverridden = StructureAuth.isSecurityOverridden();
    ApplicationUser user = StructureAuth.getUser();
    ArrayList<Structure> r = new ArrayList<Structure>(list.size());
    for (LongIterator ii : list) {
      ImmutableStructureBean bean = getStructureBeanOrNull(ii.value());
      if (bean != null && !bean.isArchived() && (securityOverridden || isBeanAccessible(bean, user, VIEW)))
        r.add(new AOBasedStructure(bean));
    }
    // The result is sorted with the same per-user comparator as the other structure lists.
    Collections.sort(r, myHelper.getStructureComparator(StructureAuth.getUser()));
    return r;
  }

  @Override
  public boolean isArchivedNoAccessCheck(@Nullable Long structureId) {
    check();
    if (structureId == null)
      return false;
    try {
      Option<ImmutableStructureBean> option = myStructureCache.get(structureId);
      // A missing record or a load failure both answer false.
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
   * Rebuilds the issue index from every stored forest. reindexStarted and reindexFinished bracket
   * the loop with try/finally, so the index leaves reindex mode even if a structure fails;
   * structures whose forest cannot be loaded are skipped.
   */
  public void reindexIssues() {
    check();
    myIssueIndex.reindexStarted();
    try {
      LongList ids = getAllStructureIds();
      // One array is reused for all structures and cleared at the start of each; issue ids are
      // sorted before being handed to the index.
      LongArray issues = new LongArray();
      for (LongIterator ii : ids) {
        issues.clear();
        final ForestData data = getForestDataCached(ii.value()).getOrNull();
        if (data != null) {
          myRowManager.collectIssueIds(data.forest.getRows(), issues);
          issues.sort();
          myIssueIndex.reindexStructure(ii.value(), issues);
        }
      }
    } finally {
      myIssueIndex.reindexFinished();
    }
  }

  @NotNull
  @Override
  public PermissionLevel getStructurePermission(Long structureId) {
    check();
    return getStructurePermission0(structureId);
  }

  @NotNull
  @Override
  public PermissionLevel getStructurePermission(Long structureId, ApplicationUser user) {
    check();
    // Unlike the single-argument form, the level is computed for the given user even when security
    // is overridden for the current thread.
    return getPermission(getStructureBeanOrNull(structureId), user);
  }

  @Override
  public boolean isAccessible(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel) {
    check();
    return isBeanAccessibleToCurrentUser(getStructureBeanOrNull(structureId), requiredLevel);
  }

  @Override
  public boolean isGeneratorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user) {
    return checkPermissions(structureId, user, PermissionLevel.AUTOMATE, CoreAppPermissions.CONFIGURE_GENERATORS);
  }

  @Override
  public boolean isEffectorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user) {
    return checkPermissions(structureId, user, PermissionLevel.AUTOMATE, CoreAppPermissions.CONFIGURE_EFFECTORS);
  }

  @Override
  public boolean isEffectorExecutionAllowed(@Nullable Long structureId, @Nullable ApplicationUser user) {
    return checkPermissions(structureId, user, PermissionLevel.VIEW, CoreAppPermissions.EXECUTE_EFFECTORS);
  }

  /**
   * Both conditions must hold: the user's level on the structure must include the given level and
   * the user must have the app permission. For example, generator configuration needs AUTOMATE on
   * the structure plus CONFIGURE_GENERATORS.
   */
  private boolean checkPermissions(@Nullable Long structureId, @Nullable ApplicationUser user,
    @NotNull PermissionLevel structurePermission, @NotNull StructureAppPermission appPermission)
  {
    check();
    return getStructurePermission(structureId, user).includes(structurePermission) && myHelper.isAllowed(appPermission, user);
  }

  @NotNull
  @Override
  public Structure createStructure() {
    check();
    // Returns an unsaved structure with no id; the record is inserted only when saveChanges runs
    // on it after at least one setter.
    return new AOBasedStructure(null);
  }

  /**
   * Restores a structure from the given data, with a forest created by the factory.
   * @param data structure to restore.
   * @return restored id.
   * @throws StructureException in case the structure or its forest cannot be saved
   */
  public long restoreStructure (StructureBean data, ForestFactory forestFactory) throws StructureException {
    // Writes the structure record, with the bean's own id when it has one, then its forest at
    // version 0. The finally invalidates caches even if the forest insert fails; when the first
    // insert fails the id is still 0 and invalidateStructure does nothing.
    check();
    long structureId = 0;
    try {
      structureId = myStructureIO.insert(data);

      myForestIO.insert(structureId, forestFactory.createForest(structureId), 0);
    }
    finally {
      invalidateStructure(structureId);
    }
    return structureId;
  }

  /** Takes into account possible null values and swallows exceptions */
  private void invalidateStructure(Long structureId) {
    try {
      if (structureId != null && structureId != 0) {
        myStructureCache.invalidate(structureId);
        myAllStructuresCache.invalidateAll();
        myForestCache.invalidate(structureId);
        myGeneratorRowsCache.invalidate(structureId);
        myForestSourceCache.invalidate(structureId);
        //clear permissions user-wide
        myPermissions.clearPermissions();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Sets forest versions from the given map.
   *
   * @param structureVersionMap map of forest id to forest version.
   */
  public void fixForestVersionsAfterRestore(LongIntHppcOpenHashMap structureVersionMap) {
    // Walks every forest record and overwrites its version when the map has an entry for the
    // record's id. lget reads the value located by the containsKey call just before it, so the two
    // calls must stay adjacent. The assert expects restored forests to still be below version 2.
    List<ForestAO> forestAos = myActiveObjects.find(ForestAO.class);
    for (ForestAO forestAo : forestAos) {
      // apply version if forest is in map.
      if (structureVersionMap.containsKey(forestAo.getID())) {
        assert  forestAo.getVersion() < 2;
        forestAo.setVersion(structureVersionMap.lget());
        AOHelper.save(forestAo);
      }
    }
  }

  @NotNull
  public Structure copyStructure(@Nullable Long structureId, @Nullable ApplicationUser newOwner, boolean copyPermissions)
    throws StructureException
  {
    check();
    // License and create checks run before anything is written, so a refused copy leaves no record
    // behind.
    myLicenseManager.checkWritable();
    Structure copy = copyStructureWithoutForest(structureId, newOwner, copyPermissions);
    // persist structure to get it's id
    long newId = copy.saveChanges().getId();

    // apply forest copy after save
    Forest sourceForest = getForestSourceNoAccessCheck(structureId).getLatest().getForest();
    ForestSource copyForest = getForestSourceNoAccessCheck(newId);
    copyForest.apply(new ForestAction.Add(new ManagerBackedItemForest(sourceForest, myRowManager), 0, 0, 0));
    return copy;
  }

  @NotNull
  @Override
  public Structure copyStructureWithoutForest(@Nullable Long structureId, @Nullable ApplicationUser newOwner, boolean copyPermissions) throws StructureException {
    // Requires create permission, VIEW on the source, and ADMIN on the source only when
    // permissions are copied. An override skips the create and ADMIN checks, but getStructure
    // still requires the source to exist. The returned copy is unsaved.
    boolean securityOverridden = StructureAuth.isSecurityOverridden();
    if (!securityOverridden) {
      if (!myHelper.isCreateStructureAllowed(StructureAuth.getUser()))
        throw new StructureException(StructureErrors.NOT_ALLOWED_TO_CREATE_STRUCTURE, "user " + StructureAuth.getUser() + " is not allowed to create structure");
    }
    Structure source = getStructure(structureId, VIEW);
    Structure copy = createStructure();
    if (newOwner != null)
      copy.setOwner(newOwner);
    else
      copy.setOwner(source.getOwner());

    if (copyPermissions) {
      if (!securityOverridden) {
        if (!isAccessible(structureId, ADMIN))
          throw new StructureException(StructureErrors.STRUCTURE_ADMIN_DENIED, structureId);
      }

      copy.setEditRequiresParentIssuePermission(source.isEditRequiresParentIssuePermission());
      copy.setPermissions(source.getPermissions());
    }

    // The new name is localized text built from the source name and the current date.
    copy.setName(myHelper.getI18n().getText("s.structure.copyof", source.getName(), new Date(), null));
    copy.setDescription(source.getDescription());
    return copy;
  }

  @Override
  public void deleteStructure(@Nullable Long id) throws StructureException {
    check();
    myLicenseManager.checkWritable();

    // A null id is silently ignored, but only after the license check has run.
    if (id == null)
      return;
    if (!StructureAuth.isSecurityOverridden()) {
      if (!isAccessible(id, ADMIN))
        throw STRUCTURE_ADMIN_DENIED.forStructure(id).withoutMessage();
    }

    try {
      // Removes the record, forest, change log, history and index entries, then publishes the
      // deletion event. The finally invalidates caches even on partial failure, so later reads see
      // whatever remained in the database.
      myStructureIO.delete(id);
      myForestIO.delete(id);
      myForestChangeIO.delete(id);
      myHistoryRecorder.clearHistory(id);
      myIssueIndex.clearIndexForStructure(id);
      myEventPublisher.publish(new StructureDeletedEvent(id));
    }
    finally {
      invalidateStructure(id);
    }
  }

  @NotNull
  @Override
  public ForestSource getForestSourceNoAccessCheck(@Nullable Long id) throws StructureException {
    check();
    assert id != null;
    try {
      // The loader never fails and never checks the database, so this returns a source even for
      // ids without a structure; absence shows up later as an empty latest forest or a not-exists
      // error on update.
      return myForestSourceCache.get(id);
    } catch (Cache.LoadException e) {
      throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(id).causedBy(e.getCause()).withMessage(e.getMessage());
    }
  }

  @Override
  public boolean isStructureExistingAndNotArchived(Long structureId) {
    check();
    if (structureId == null)
      return false;
    // Load failures count as not existing.
    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    return bean != null && !bean.isArchived();
  }

  public void addListener(@NotNull StructureListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(@NotNull StructureListener listener) {
    myListeners.remove(listener);
  }

  /**
   * Load failures are rethrown as StorageSubsystemException, which is unchecked, so it can escape
   * from the lazy bean iterator below whose field initializer calls this.
   */
  private LongList getAllStructureIds() throws StorageSubsystemException {
    try {
      return myAllStructuresCache.get(ALL_STRUCTURES_KEY);
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e.getCause());
    }
  }

  @NotNull
  private List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel, @Nullable La<ImmutableStructureBean, Boolean> filter) {
    check();
    // The iterable is drained into a list here, so every bean passing both filters is resolved.
    Iterable<ImmutableStructureBean> beans = getStructureBeansIterable(requiredLevel, filter);
    List<Structure> result = myBeanToStructureLa.arrayList(beans.iterator());
    Collections.sort(result, myHelper.getStructureComparator(StructureAuth.getUser()));
    return result;
  }

  @NotNull
  private Iterable<ImmutableStructureBean> getStructureBeansIterable(@Nullable PermissionLevel requiredLevel, @Nullable La<ImmutableStructureBean, Boolean> filter) {
    // Order: plugin availability gate, then the caller's filter, then the permission filter, so
    // permission levels are computed only for beans that passed the caller's filter. With security
    // overridden both user checks are skipped.
    boolean securityOverridden = StructureAuth.isSecurityOverridden();
    ApplicationUser user = StructureAuth.getUser();
    if (!securityOverridden && !myHelper.isStructureAvailableToUser(user))
      return Collections.<ImmutableStructureBean>emptyList();

    Iterable<ImmutableStructureBean> beans = getAllStructureBeansIterable();
    if (filter != null)
      beans = filter.filterIterable(beans);
    if (!securityOverridden)
      beans = new AccessibleByUser(user, requiredLevel).filterIterable(beans);
    return beans;
  }

  @NotNull
  private Iterable<ImmutableStructureBean> getAllStructureBeansIterable() {
    // Each iterator() call fetches the id list afresh and resolves beans one at a time; ids whose
    // record is missing or failed to load are skipped.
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

  @NotNull
  private ImmutableStructureBean getStructureBean(@Nullable Long structureId) throws StructureException {
    // A null id, an absent record and a load failure all end in
    // STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE; only the load failure carries a cause.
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

  private boolean isBeanAccessibleToCurrentUser(@Nullable ImmutableStructureBean structure, @Nullable PermissionLevel requiredLevel) {
    if (structure == null)
      return false;
    // An override grants access to any existing structure; a null bean is never accessible, even
    // under override.
    return StructureAuth.isSecurityOverridden() || isBeanAccessible(structure, StructureAuth.getUser(), requiredLevel);
  }

  private boolean isBeanAccessible(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user, @Nullable PermissionLevel requiredLevel) {
    return getPermission(structure, user).includes(requiredLevel);
  }

  @Nullable
  @Override
  public ImmutableStructureBean getStructureBeanOrNull(@Nullable Long structureId) {
    check();
    if (structureId == null)
      return null;
    try {
      // Load failures are reported as null, the same as a missing record.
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

  @SuppressWarnings({"ConstantConditions"})
  @NotNull
  private Option<ForestData> getForestDataCached(long structureId) {
    try {
      // Load failures are logged and reported as none, so callers treat them like a structure
      // without a forest.
      return myForestCache.get(structureId);
    } catch (Cache.LoadException e) {
      log.warn("Failed to load forest for structure #" + structureId + " into cache", e.getCause());
      return Option.none();
    }
  }

  @NotNull
  private ForestData getForestData(long structureId, boolean fromCache, String forAction) throws StructureException {
    // With fromCache false the cache is bypassed and the forest is read straight from the
    // database, without refreshing the cache. ForestIO does this on every retry after a version
    // conflict, when the cached copy is known to be stale.
    if (fromCache) {
      @SuppressWarnings({"ConstantConditions"}) Option<ForestData> cached = getForestDataCached(structureId);
      if (cached.isDefined())
        return cached.get();
    }
    @SuppressWarnings({"ConstantConditions"}) Option<ForestData> loaded = myForestLoader.load(structureId);
    if (loaded.isDefined())
      return loaded.get();
    throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withMessage("Cannot retrieve structure for " + forAction);
  }

  private ActionResult updateForest(long structureId, ForestAction update, Map<String, Object> parameters) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    // Check order: license, plugin access, VIEW (whose failure masks non-existence), archived,
    // then EDIT. With security overridden an existing structure gets ADMIN and none of the later
    // checks run.
    boolean checkSecurity = !StructureAuth.isSecurityOverridden();
    if (checkSecurity) {
      if (!myHelper.isStructureAvailableToCurrentUser()) {
        throw STRUCTURE_PLUGIN_ACCESS_DENIED.withoutMessage();
      }
    }
    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    // A missing bean yields NONE, so a nonexistent structure fails the VIEW check even under
    // override.
    PermissionLevel level = bean == null ? NONE : checkSecurity ? getPermission(bean, StructureAuth.getUser()) : ADMIN;
    if (!level.includes(VIEW)) {
      throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    }
    boolean checkAutomation = false;
    boolean checkParentPermission = false;
    if (checkSecurity) {
      // Holds because a null bean got level NONE and was rejected above.
      assert bean != null;
      if (bean.isArchived()) {
        throw ARCHIVED_STRUCTURE_EDIT_DENIED.forStructure(structureId).withoutMessage();
      }

      if (!level.includes(EDIT)) {
        throw STRUCTURE_EDIT_DENIED.forStructure(structureId).withoutMessage();
      }

      // Users with EDIT but without AUTOMATE may edit, but not add, move or remove generator and
      // effector rows.
      checkAutomation = !level.includes(AUTOMATE);
      checkParentPermission = bean.isEditRequiresParentIssuePermission();
    }

    // Fails fast if a surrounding database transaction is open; the change loader asserts the same
    // condition.
    myDbProvider.assertNotInTransaction("StructureManager");

    return updateForest0(structureId, update, checkAutomation, checkParentPermission, parameters);
  }

  /**
   * Change records are written and the forest cache dropped only for a non-empty diff. The batch's
   * start version lines the records up with forest versions. Generator rows are dropped whenever
   * automations were added or removed, even when the diff is empty.
   */
  private ActionResult updateForest0(long structureId, ForestAction update, boolean checkAutomation,
    boolean checkParentPermission, Map<String, Object> parameters) throws StructureException
  {
    ForestUpdateResult result = myForestIO.updateForest(structureId, update, checkAutomation, checkParentPermission,
      parameters);
    if (!result.changes.changes.isEmpty()) {
      myForestCache.invalidate(structureId);
      myForestChangeIO.insert(structureId, result.changes);
    }
    if (result.hasChangedGenerators) {
      myGeneratorRowsCache.invalidate(structureId);
    }
    return ActionResults.success(result.rowIdReplacements);
  }

  private void await(int ms, String action) {
    // A zero or negative delay returns at once; the first retry delay from Env is 0.
    if (ms <= 0)
      return;
    try {
      log.info("{}: waiting for {}ms", action, ms);
      // Sleeps up to ms, waking early when stopComponent releases the latch; a stopped component
      // or an interrupt becomes StorageSubsystemException, with the interrupt flag restored.
      myStoppedLatch.await(ms, TimeUnit.MILLISECONDS);
      if (isStopped())
        throw new StorageSubsystemException("Could not " + action + ": structure plugin is stopped");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StorageSubsystemException("Interrupted while trying to " + action);
    }
  }

  @Override
  public void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(new MyStatisticSource(this));
    // The job runs once at least changesCleanInterval ms (12 hours by default) have passed since
    // its last run, and trims every structure's change log to about changePersistedLimit entries.
    myScheduledJobManager.addJob(LAST_CLEAN_CHANGES_TIME_PROPERTY, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        if (isStopped())
          return false;
        int interval = myEnv.getChangesCleanInterval();
        return System.currentTimeMillis() >= lastRunTime + interval;
      }

      @Override
      public void run() {
        int persistedChangesLimit = myEnv.getChangesPersistedLimit();
        for (LongIterator it : getAllStructureIds()) {
          myForestChangeIO.cleanUp(it.value(), persistedChangesLimit);
        }
      }
    });
  }

  @NotNull
  private LongSet getGeneratorRows(final long structureId) {
    try {
      // A missing forest or a failed load yields an empty set, never null.
      return myGeneratorRowsCache.get(structureId).getOrElse(LongSet.EMPTY);
    } catch (Cache.LoadException e) {
      log.warn("Failed to load generator rows for structure #" + structureId + " into cache", e.getCause());
      return LongSet.EMPTY;
    }
  }

  @Override
  public void validatePermissions(@Nullable Long entityId, @NotNull List<PermissionRule> permissions)
    throws StructureException
  {
    myPermissionsValidator.validate(entityId, permissions);
  }

  private void scheduleIndexUpdate(final long structureId, final LongList addedIssues, final LongList removedIssues) {
    // Nothing is scheduled when both lists are empty. The lists are sorted by the updater before
    // being passed here.
    if (addedIssues.isEmpty() && removedIssues.isEmpty())
      return;
    try {
      // update the index in a background job
      myJobManager.execute(new OneShotSystemJob() {
        protected void doJob() {
          myIssueIndex.updateIndex(structureId, addedIssues, removedIssues);
        }
      }, "indexing");
    } catch (StructureJobException sje) {
      log.warn("Unable to postpone issue to structure index update. Updating synchronously.", sje);
      myIssueIndex.updateIndex(structureId, addedIssues, removedIssues);
    }
  }

  public interface ForestFactory {
    /**
     * Creates the forest for the given structure id.
     *
     * @param structureId id of the structure to create the forest for.
     * @return {@link Forest} non null forest.
     */
    @NotNull
    Forest createForest(long structureId);
  }

  /**
   * Called when a history batch ends; AOBasedForestSource.apply opens and closes such a batch
   * around every forest update. Each listener is called in its own try, so one failing listener,
   * including a LinkageError, does not stop the rest.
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

  /**
   * Reports counts over every existing structure with no access filtering.
   */
  private static class MyStatisticSource implements StatisticSource {
    private static final La<ImmutableStructureBean, Boolean> EDIT_REQUIRES_PARENT_PERMISSION = new La<ImmutableStructureBean, Boolean>() {
      @Override
      public Boolean la(ImmutableStructureBean bean) {
        // Counts structures that require parent issue permission, leaving out the structure with
        // id 1.
        return bean.isEditRequiresParentIssuePermission() && bean.getId() != 1L;
      }
    };

    private final AOBasedStructureManager myStructureManager;

    public MyStatisticSource(AOBasedStructureManager structureManager) {
      myStructureManager = structureManager;
    }

    @Override
    public Map<String, Double> getStatistics() {
      // Materializes all existing beans once and reuses the list for the four counts.
      List<ImmutableStructureBean> structures = Lists.newArrayList(myStructureManager.getAllStructureBeansIterable());
      int editRequiresParentPermCount = Iterators.size(EDIT_REQUIRES_PARENT_PERMISSION.filter(structures.iterator()));
      int archivedCount = Iterators.size(NOT_ARCHIVED.not().filter(structures.iterator()));
      int usingApplyRuleCount = Iterators.size(new La<ImmutableStructureBean, Boolean>() {
        @Override public Boolean la(ImmutableStructureBean bean) {
          return PermissionUtil.hasApplyRule(bean.getPermissions());
        }
      }.filter(structures.iterator()));

      return ImmutableMap.of(
        "structureCount", (double) structures.size(),
        "editRequiresParentPermCount", (double) editRequiresParentPermCount,
        "archivedCount", (double) archivedCount,
        "structuresWithApplyRule", (double) usingApplyRuleCount
      );
    }
  }

  /**
   * Permission filter applied last in getStructureBeansIterable; holds the user and level fixed
   * for one iteration.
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
   * Tunables read from dark-feature integers under a shared prefix, so the forest update attempts
   * are read from the prefix plus forestUpdateAttempts, defaulting to 5. The persisted limit is
   * read from the key suffix changePersistedLimit.
   */
  public static class Env {
    private final int myForestUpdateAttempts;
    private final int myForestUpdateMinRetryDelay;
    private final int myChangeCacheLimit;
    private final int myChangeLoadAttempts;
    private final int myChangeLoadMinRetryDelay;
    private final int myChangesReadLockTimeout;
    private final int myChangesWriteLockTimeout;
    private final int myChangesPersistedLimit;
    private final int myChangesCleanInterval;
    private final int myForestSizeLimit;

    public Env() {
      myForestUpdateAttempts = getInt("forestUpdateAttempts", 5);
      myForestUpdateMinRetryDelay = getInt("forestUpdateMinRetryDelay", 100);
      myChangeCacheLimit = getInt("changeCacheLimit", 500);
      myChangeLoadAttempts = getInt("changeLoadAttempts", 5);
      myChangeLoadMinRetryDelay = getInt("changeLoadMinRetryDelay", 100);
      myChangesReadLockTimeout = getInt("changesReadLockTimeout", 65000);
      myChangesWriteLockTimeout = getInt("changesWriteLockTimeout", 65000);
      myChangesPersistedLimit = getInt("changePersistedLimit", 500);
      // Twelve hours is 43,200,000 ms, which fits in an int.
      myChangesCleanInterval = getInt("changesCleanInterval", (int)TimeUnit.HOURS.toMillis(12));
      // Forest size cap checked before adding or copying rows.
      myForestSizeLimit = getInt("forestSizeLimit", 100_000);
    }

    public int getForestUpdateAttempts() {
      return myForestUpdateAttempts;
    }

    /**
     * A zero delay first, so the first retry is immediate, then the values of ExpSequence built
     * from the minimum delay and factor 2.
     */
    public IntIterator getForestUpdateRetryDelays() {
      return IntIterators.concat(new IntIterator.Single(0), new ExpSequence(myForestUpdateMinRetryDelay, 2));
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

    public int getForestSizeLimit() {
      return myForestSizeLimit;
    }

    public IntIterator getChangeLoadRetryDelays() {
      return IntIterators.concat(new IntIterator.Single(0), new ExpSequence(myChangeLoadMinRetryDelay, 2));
    }

    public int getChangesReadLockTimeout() {
      return myChangesReadLockTimeout;
    }

    public int getChangesWriteLockTimeout() {
      return myChangesWriteLockTimeout;
    }

    /**
     * A plain TreeMap: each forest source guards it with its own read/write lock.
     */
    public NavigableMap<Integer, ForestChange> createChangesCache() {
      return new TreeMap<Integer, ForestChange>();
    }

    /**
     * Missing or unparsable settings fall back to the given default through
     * DarkFeatures.getInteger.
     */
    protected int getInt(String suffix, int defaultValue) {
      final String COMMON = "com.almworks.jira.structure.AOBasedStructureManager.";
      String key = COMMON + suffix;
      return DarkFeatures.getInteger(key, defaultValue);
    }
  }

  /**
   * Change records are keyed by structure id in the high 32 bits and version in the low 32:
   * structure 7, version 3 gives (7<<32)|3 = 30064771075. A range from getChangeId(s, a) to
   * getChangeId(s, b) therefore covers only versions a..b of structure s.
   */
  private class ForestChangeIO {
    /**
     * Descending order lets load walk downward from toVersion and stop at the first gap.
     */
    private final StrongLazyReference<String> myChangesWhereClause = myActiveObjects.sql("%1$s >= ? AND %1$s <= ? ORDER BY %1$s DESC", "C_ID");
    private final StrongLazyReference<String> myMaxIdRangeSql = myActiveObjects.sql("SELECT MIN(%1$s), MAX(%1$s) FROM %2$s WHERE %1$s >= ? AND %1$s < ?", "C_ID", ForestChangeAO.class);
    /**
     * Half-open range: the upper id is excluded.
     */
    private final StrongLazyReference<String> myDeleteWhereClause = myActiveObjects.sql("%1$s >= ? AND %1$s < ?", "C_ID");

    private long getChangeId(int structureId, int structureVersion) {
      return ((long)structureId << 32) | structureVersion;
    }

    private int getVersion(long changeId) {
      // Keeps the low 32 bits, which hold the version.
      return (int)changeId;
    }

    /**
     * Writes one record per change with consecutive ids starting at batch.startVersion, so the
     * change that produced version v is stored at version v.
     */
    public void insert(long structureId, ForestChangesBatch batch) {
      long changeId = getChangeId(CommonUtil.toInt(structureId), batch.startVersion);
      for (ForestChange change : batch.changes) {
        myActiveObjects.create(ForestChangeAO.class, new DBParam("C_ID", changeId), new DBParam("C_CHANGE", Encoder.encodeForestChange(change)));
        changeId++;
      }
    }

    public void delete(long longStructureId) {
      // Integer.MAX_VALUE as the exclusive bound removes versions 0 through MAX_VALUE-1, that is,
      // all of them.
      delete(longStructureId, Integer.MAX_VALUE);
    }

    /**
     * Removes versions in [0, cleanUpToVersion); the bound itself is kept.
     */
    public void delete(long longStructureId, int cleanUpToVersion) {
      if (log.isDebugEnabled()) {
        log.debug("Cleaning up forest changes records for structure {} up to {} version",
          longStructureId, cleanUpToVersion);
      }

      int structureId = CommonUtil.toInt(longStructureId);
      long fromVersion = getChangeId(structureId, 0);
      long toVersion = getChangeId(structureId, cleanUpToVersion);
      myActiveObjects.deleteWithSQL(ForestChangeAO.class, myDeleteWhereClause.get(), fromVersion, toVersion);
    }

    /**
     * Accepts records only while they form an unbroken run downward from toVersion. updateForest0
     * writes change records after saving the forest, so a reader can see the new version before
     * its records exist; a gap ends the attempt, which is retried after a delay. Loading 5..8
     * succeeds when ids 8, 7, 6, 5 are found and expectedVersion ends at 4.
     */
    public ForestChangesBatch load(long longStructureId, final int fromVersion, final int toVersion) {
      assert !myDbProvider.inTransaction();
      int structureId = CommonUtil.toInt(longStructureId);
      long fromId = getChangeId(structureId, fromVersion);
      long toId = getChangeId(structureId, toVersion);
      // Sized for the full inclusive range, e.g. 4 entries for versions 5..8.
      List<ForestChange> changes = new ArrayList<ForestChange>(toVersion - fromVersion + 1);
      IntIterator retryDelays = myEnv.getChangeLoadRetryDelays();
      int expectedVersion = toVersion;
      boolean dbProblem = false;
      try {
        for (int attempt = 0; attempt < myEnv.getChangeLoadAttempts(); attempt++) {
          ForestChangeAO[] aos =
          myActiveObjects.find(ForestChangeAO.class, myChangesWhereClause.get(), fromId, toId);
          changes.clear();
          expectedVersion = toVersion;
          for (ForestChangeAO ao : aos) {
            if (getVersion(ao.getID()) != expectedVersion)
              break;
            changes.add(Encoder.decodeForestChange(ao.getChange()));
            expectedVersion--;
          }
          if (expectedVersion == fromVersion - 1) {
            // Records were read newest first, so the list is reversed back to ascending version
            // order.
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
      // On failure the longest unbroken tail found is returned: asked for 5..8 with 6 missing, the
      // list holds 8 and 7, expectedVersion is 6, and the batch starts at 7. Finding nothing
      // yields an empty batch starting at toVersion+1.
      String whatWasLoading = dbProblem ? "forest changes [" + fromVersion + ", " + toVersion + "]" : "forest change #" + expectedVersion;
      log.warn("failed to load " + whatWasLoading + " for structure #" + longStructureId);
      return new ForestChangesBatch(expectedVersion + 1, Lists.reverse(changes));
    }

    /**
     * Returns oldest persisted forest version and persisted versions count
     */
    @Nullable
    private Pair<Integer, Integer> getPersistedVersionsInfo(long longStructureId) {
      // Returns the lowest stored version and max minus min; versions 10 and 510 give (10, 500).
      // Null when nothing is stored, when only one version is stored, or on a database error.
      int structureId = Util.toInt(longStructureId);
      long fromId = getChangeId(structureId, 0);
      long toId = getChangeId(structureId, Integer.MAX_VALUE);
      try (Connection connection = myActiveObjects.getConnection();
           PreparedStatement statement = myDbProvider.preparedStatement(connection, myMaxIdRangeSql.get());
           ResultSet resultSet = myDbProvider.setParametersAndExecuteQuery(statement, fromId, toId))
      {
        if (resultSet.next()) {
          Long minId = myDbProvider.getResult(resultSet, 1, Long.class);
          Long maxId = myDbProvider.getResult(resultSet, 2, Long.class);

          // wasNull refers to the last column read, the maximum.
          if (minId != null && maxId != null && !resultSet.wasNull()) {
            int min = getVersion(minId);
            int max = getVersion(maxId);
            return max == min ? null : Pair.of(min, max - min);
          }
        }
      } catch (StorageSubsystemException | SQLException e) {
        log.warn("DB problem", e);
      }
      return null;
    }

    /**
     * With min 10 and max 1010 the count is 1000; against a limit of 500, 500 versions are
     * removed, deleting versions below 510 and leaving 510..1010.
     */
    public void cleanUp(long structureId, int persistedChangesLimit) {
      Pair<Integer, Integer> startVersionAndCount = getPersistedVersionsInfo(structureId);
      if (startVersionAndCount == null)
        return;
      Integer startVersion = startVersionAndCount.getLeft();
      Integer persistedVersions = startVersionAndCount.getRight();
      int versionsToClean = persistedVersions - persistedChangesLimit;
      if (versionsToClean <= 0)
        return;

      delete(structureId, startVersion + versionsToClean);
    }
  }

  /**
   * Applies one action to a private copy of the forest, collecting history changes and the issue
   * ids added or removed. As the forest's change handler it is called around each insertion and
   * removal to check the parent row. Those callbacks only store a violation; checkParentViolation
   * throws it once the forest call returns, aborting the update while the cached forest stays
   * untouched.
   */
  private class ForestUpdater implements ForestAction.Visitor, ForestChangeEventHandler {
    private final ArrayForest myForest;
    private final ForestUpdatePrepare myPrepare;
    private final ApplicationUser myUser;
    private final long myStructureId;
    private final boolean myCheckAutomations;
    private final boolean myCheckParentPermission;
    private final Map<String, Object> myParameters;
    private StructureException myParentViolation;
    private LongArray myAddedIssues;
    private LongArray myRemovedIssues;
    private boolean myHasMovedAutomations;
    private boolean myHasRemovedAutomations;

    ForestUpdater(ArrayForest forest, ForestUpdatePrepare prepare, long structureId, boolean checkAutomations,
      boolean checkParentPermission, Map<String, Object> parameters)
    {
      myForest = forest;
      myPrepare = prepare;
      myStructureId = structureId;
      myCheckAutomations = checkAutomations;
      myCheckParentPermission = checkParentPermission;
      myParameters = parameters;
      // The user is captured at construction, so every parent check in this update runs for the
      // same user.
      myUser = StructureAuth.getUser();
    }

    public void apply(ForestAction action) throws StructureException {
      // ActionSanityCheck runs over the action first, so invalid actions fail before this visitor
      // mutates the forest.
      action.accept(new ActionSanityCheck(myForest, myParameters));
      action.accept(this);
    }

    @Override
    public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
      // Whole subtrees of the removed rows are scanned, so removing an ancestor of a generator or
      // effector counts too; the result also feeds hasRemovedAutomations.
      myHasRemovedAutomations = hasAutomationsInSubtrees(remove.getRowIds());
      if (myCheckAutomations && myHasRemovedAutomations) {
        throw STRUCTURE_AUTOMATION_EDIT_DENIED.forStructure(myStructureId).withoutMessage();
      }
      // One updater handles a single Remove; a second would trip this assert.
      assert myRemovedIssues == null : myRemovedIssues;
      myRemovedIssues = new LongArray();

      List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
      for (LongIterator it : remove.getRowIds()) {
        int index = myForest.indexOf(it.value());
        if (index < 0) {
          // row is not in the forest - skip it
          continue;
        }

        // Subtree, parent path and preceding sibling must be captured before the removal, since
        // the index no longer refers to them afterwards.
        Forest subtree = myForest.subtreeAtIndex(index);
        LongArray pathFrom = myForest.getParentPathForIndex(index);
        long afterFrom = myForest.getPrecedingSiblingForIndex(index);

        myForest.removeSubtreeAtIndex(index, this);
        changes.add(new HistoryEntry.Change(Operation.REMOVE, subtree, pathFrom,
          afterFrom == 0 ? LongList.EMPTY : LongArray.create(afterFrom), null, null, 0, null));
        // Checked after each removal so a violating parent stops the action at once; the forest
        // copy is then discarded and no history is recorded.
        checkParentViolation();
        myRowManager.collectIssueIds(subtree.getRows(), myRemovedIssues);
      }
      // Dry runs record no history.
      if (!isDryRun())
       myHistoryRecorder.addChanges(myStructureId, changes);
    }

    @Override
    public void visit(@NotNull ForestAction.Move move) throws StructureException {
      // Same subtree rule as removal: moving a row whose subtree holds automations needs AUTOMATE.
      myHasMovedAutomations = hasAutomationsInSubtrees(move.getRowIds());
      if (myCheckAutomations && myHasMovedAutomations) {
        throw STRUCTURE_AUTOMATION_EDIT_DENIED.forStructure(myStructureId).withoutMessage();
      }

      // Rows are placed one after another: the first after move.getAfter(), each later one after
      // the previously processed row, keeping the given order. Moving [a, b] after x gives x, a,
      // b; rows not in the forest do not advance the anchor.
      long nextAfter = move.getAfter();
      // The target path is computed once, before any row moves.
      LongArray pathTo = myForest.getPath(move.getUnder());
      List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
      for (LongIterator it : move.getRowIds()) {
        int index = myForest.indexOf(it.value());
        int index0 = index;
        if (index < 0) {
          // row is not in the forest - skip it
          continue;
        }
        Forest subtree = myForest.subtreeAtIndex(index);
        LongArray pathFrom = myForest.getParentPathForIndex(index);
        long afterFrom = myForest.getPrecedingSiblingForIndex(index);

        // The direction records whether the subtree ended at a larger (1) or smaller (-1) index
        // than before, or the same (0); a negative result records no history change.
        index = myForest.moveSubtreeAtIndex(index, move.getUnder(), nextAfter, this);
        if (index >= 0) {
          checkParentViolation();
          int direction = 0;
          if (index > index0)
            direction = 1;
          else if (index < index0)
            direction = -1;
          changes.add(new HistoryEntry.Change(Operation.MOVE, subtree, pathFrom, afterFrom == 0 ? LongList.EMPTY : LongArray.create(afterFrom),
            pathTo, nextAfter == 0 ? LongList.EMPTY : LongArray.create(nextAfter), direction, null));
        }

        nextAfter = it.value();
      }
      if (!isDryRun())
        myHistoryRecorder.addChanges(myStructureId, changes);
    }

    /**
     * Returns true at the first listed row whose subtree, viewed through the row manager, contains
     * a generator or effector.
     */
    private boolean hasAutomationsInSubtrees(LongList rowIds) throws StructureException {
      for (LongIterator it : rowIds) {
        Forest subtree = myForest.subtree(it.value());
        ItemForest itemForest = new ManagerBackedItemForest(subtree, myRowManager);
        if (GfsUtil.hasGenerators(itemForest) || GfsUtil.hasEffectors(itemForest)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) throws StructureException {
      // The size check uses the fragment's own size, before rows are created. The inserted forest
      // comes from ForestUpdatePrepare, which may already have created new rows for it.
      checkForestSizeViolation(add.getFragment().getForest());
      Forest insForest = myPrepare.getOrCreateInsForest();
      long under = add.getUnder();
      long after = after(add.getAfter(), add.getBefore());
      myForest.mergeForest(insForest, under, after, this);
      checkParentViolation();

      // Dry runs collect no issues and record no history.
      if (!isDryRun()) {
        collectAddedIssues(insForest);
        myHistoryRecorder.addChanges(myStructureId,
          Collections.singletonList(new HistoryEntry.Change(Operation.ADD, insForest, null, null, myForest.getPath(add.getUnder()),
            add.getAfter() == 0 ? LongList.EMPTY : LongArray.create(add.getAfter()), 0, null)));
      }
    }

    @Override
    public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
      // Same flow as Add, plus the original row ids recorded in the history change.
      checkForestSizeViolation(copy.getFragment().getForest());
      Forest insForest = myPrepare.getOrCreateInsForest();
      long under = copy.getUnder();
      long after = after(copy.getAfter(), copy.getBefore());
      myForest.mergeForest(insForest, under, after, this);
      checkParentViolation();

      if (!isDryRun()) {
        collectAddedIssues(insForest);
        LongArray originalRowIds = collectOriginalRowIds(copy);
        myHistoryRecorder.addChanges(myStructureId,
          Collections.singletonList(new HistoryEntry.Change(Operation.COPY, insForest, null, null, myForest.getPath(copy.getUnder()),
            copy.getAfter() == 0 ? LongList.EMPTY : LongArray.create(copy.getAfter()), 0, originalRowIds)));
      }
    }

    private void collectAddedIssues(@NotNull Forest insForest) {
      // One Add or Copy per updater, so added issues are collected once.
      assert myAddedIssues == null : myAddedIssues;
      myAddedIssues = new LongArray();
      myRowManager.collectIssueIds(insForest.getRows(), myAddedIssues);
    }

    /**
     * Parallel to the fragment rows: each entry is the row copied from, or 0 when that row is
     * transient or not in this forest as it stands after the merge.
     */
    private LongArray collectOriginalRowIds(@NotNull ForestAction.Copy copy) {
      LongArray originalRowIds = new LongArray(copy.getFragment().getForest().size());
      LongSet forestRows = LongOpenHashSet.createFrom(myForest.getRows());
      for (LongIterator it : copy.getFragment().getForest().getRows()) {
        long original = copy.getOriginalRows().get(it.value());
        if (!IdPartitioning.isTransientId(original) && forestRows.contains(original)) {
          originalRowIds.add(original);
        } else {
          originalRowIds.add(0);
        }
      }
      return originalRowIds;
    }

    /**
     * Turns a before anchor into an after anchor by taking its preceding sibling; an explicit
     * after wins, and a before of 0 or less is ignored.
     */
    private long after(long after, long before) {
      if (after == 0 && before > 0) {
        after = myForest.getPrecedingSibling(before);
      }
      return after;
    }

    @Override
    public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
      // The parent of the removed range is checked before it changes.
      checkParent(forest, fromIndex);
    }

    @Override
    public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {
      // The parent of the inserted range is checked after insertion, when its index is known.
      checkParent(forest, fromIndex);
    }

    /**
     * Applies only when the structure requires parent issue permission; top-level positions have
     * no parent and pass. A parent whose item type is unavailable records UNAVAILABLE_MODULE.
     */
    private void checkParent(Forest forest, int fromIndex) {
      if (!myCheckParentPermission)
        return;
      int parentIndex = forest.getParentIndex(fromIndex);
      if (parentIndex < 0)
        return;
      long rowId = forest.getRow(parentIndex);
      ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
      //noinspection unchecked
      StructureItemType<?> itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);
      if (itemType == null) {
        myParentViolation = UNAVAILABLE_MODULE.forStructure(myStructureId).forRow(rowId).withMessage("item type (" + itemId.getItemType() + ") is not available");
        return;
      }
      checkItem(itemType, itemId, rowId);
    }

    /**
     * An item that cannot be accessed passes. An invisible parent records a not-accessible
     * violation; for issues, failing isStructurableByItemPermissions records a not-editable one,
     * which wins when both apply because it is assigned last.
     */
    private <T> void checkItem(StructureItemType<T> itemType, ItemIdentity itemId, long rowId) {
      T item = itemType.accessItem(itemId);
      if (item == null)
        return;
      if (!itemType.isVisible(item, myUser))
        myParentViolation = FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS.forStructure(myStructureId)
          .forRow(rowId).withLocalizedMessage("s.error.forest.parent-not-accessible");
      if (itemType instanceof IssueItemType) {
        if (!((IssueItemType) itemType).isStructurableByItemPermissions((Issue) item, myUser))
          myParentViolation = FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS.forStructure(myStructureId)
            .forRow(rowId).withLocalizedMessage("s.error.forest.parent-not-editable");
      }
    }

    private void checkForestSizeViolation(Forest insForest) throws StructureException {
      // Compares current size plus fragment size with the limit (100,000 by default): 99,990 + 20
      // fails. The ignoreSizeLimit parameter skips the check.
      if (!shouldIgnoreSizeLimit()
          && myForest.size() + insForest.size() > myEnv.getForestSizeLimit())
        throw FOREST_SOURCE_ACTION_FAILED.forStructure(myStructureId)
          .withLocalizedMessage("s.error.forest.size-limit-exceeded", myEnv.getForestSizeLimit());
    }

    private void checkParentViolation() throws StructureException {
      if (myParentViolation != null)
        throw myParentViolation;
    }

    /**
     * Sorts in place and returns the same array; the index update expects sorted lists.
     */
    public LongList getAddedIssuesSorted() {
      if (myAddedIssues == null)
        return LongList.EMPTY;
      myAddedIssues.sort();
      return myAddedIssues;
    }

    public LongList getRemovedIssuesSorted() {
      if (myRemovedIssues == null)
        return LongList.EMPTY;
      myRemovedIssues.sort();
      return myRemovedIssues;
    }

    public boolean hasRemovedAutomations() {
      return myHasRemovedAutomations;
    }

    private boolean isDryRun() {
      return StructureUtil.getSingleParameterBoolean(myParameters, "dryRun");
    }

    private boolean shouldIgnoreSizeLimit() {
      return StructureUtil.getSingleParameterBoolean(myParameters, "ignoreSizeLimit");
    }
  }

  /**
   * First pass over the action, run before the forest is loaded: it notes the Add or Copy fragment
   * and, on first request, turns its rows into the rows to insert. It is created outside the retry
   * loop, so rows are created once and reused across retries unless ForestIO rebuilds it.
   */
  private class ForestUpdatePrepare implements ForestAction.Visitor {
    private final long myStructureId;
    private final boolean myDryRun;
    private final boolean myReuseRows;
    private ItemForest myAddedFragment;
    private Forest myInsForest;
    private WritableLongLongMap myRowIdReplacements;

    public ForestUpdatePrepare(long structureId, boolean dryRun, boolean reuseRows) {
      myStructureId = structureId;
      myDryRun = dryRun;
      myReuseRows = reuseRows;
    }

    @Override
    public void visit(@NotNull ForestAction.Remove remove) {
    }

    @Override
    public void visit(@NotNull ForestAction.Move move) {
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) throws StructureException {
      assert myAddedFragment == null : myAddedFragment;
      myAddedFragment = add.getFragment();
    }

    @Override
    public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
      assert myAddedFragment == null : myAddedFragment;
      myAddedFragment = copy.getFragment();
    }

    @Nullable
    public Forest getOrCreateInsForest() throws StructureException {
      // Remove and Move have no fragment, so they get null.
      if (myAddedFragment == null)
        return null;
      if (myInsForest == null)
        createInsForest();
      return myInsForest;
    }

    /**
     * Builds the inserted forest with the fragment's depths. Each row whose id changed is mapped
     * from its fragment id to the new id; the map stays null when no id changed, as with
     * reuseRows.
     */
    private void createInsForest() throws StructureException {
      assert myRowIdReplacements == null : myRowIdReplacements;
      ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
      Forest interimForest = myAddedFragment.getForest();
      LongArray insRows = new LongArray(interimForest.size());
      for (LongIterator it : interimForest.getRows()) {
        StructureRow row = myAddedFragment.getRow(it.value());
        long rowId = createNewRow(row, itemTypes);
        insRows.add(rowId);
        if (rowId != it.value()) {
          if (myRowIdReplacements == null)
            myRowIdReplacements = new LongLongHppcOpenHashMap();
          myRowIdReplacements.put(it.value(), rowId);
        }
      }
      IntArray insDepths = new IntArray(interimForest.getDepths());
      myInsForest = new ArrayForest(insRows, insDepths, true);
    }

    @SuppressWarnings({"unchecked"})
    private long createNewRow(StructureRow addedRow, ExtensionService.StructureItemTypes itemTypes)
      throws StructureException
    {
      // Dry runs create no rows; ids become -100 minus their absolute value, so row 5 becomes -105
      // and row -3 becomes -103.
      if (myDryRun)
        return -100 - Math.abs(addedRow.getRowId());

      // With reuseRows the fragment's row ids are inserted as they are; ForestIO falls back when
      // any of them is already in the forest.
      if (myReuseRows)
        return addedRow.getRowId();

      // replace loop markers with the item of the target row
      ItemIdentity itemId = addedRow.getItemId();
      if (CoreIdentities.isLoopMarker(itemId)) {
        // The marker's long id is a row id. Only a non-persistent target row lends its item;
        // persistent targets keep the marker item, and a missing target becomes a localized folder
        // item.
        long targetRowId = itemId.getLongId();
        try {
          StructureRow targetRow = myRowManager.getRow(targetRowId);
          if (!IdPartitioning.isPersistentId(targetRowId)) {
            itemId = targetRow.getItemId();
          }
        } catch (MissingRowException e) {
          itemId = CoreIdentities.i18nFolder("s.ext.it.folder.missing");
        }
      } else {
        // Item types owned per structure resolve the item for this structure before the row is
        // created.
        StructureItemType itemType = itemTypes.getItemType(itemId);
        if (itemType instanceof StructureOwnedItemType) {
          itemId = ((StructureOwnedItemType) itemType).getOwnedItem(itemId, myStructureId, true);
        }
      }
      return myRowManager.createRow(itemId, addedRow.getSemantics());
    }

    @NotNull
    public LongLongMap getRowIdReplacements() {
      // Must be called after the insert forest has been built whenever there is a fragment;
      // otherwise the replacements would not be known yet.
      assert myAddedFragment == null || myInsForest != null;
      return myRowIdReplacements == null ? LongLongMap.EMPTY : myRowIdReplacements;
    }
  }

  /**
   * Scans only the added or copied fragment, before any forest is loaded; the result both denies
   * users without AUTOMATE and flags generator rows for invalidation.
   */
  private static class HasAddedAutomations implements ForestAction.Visitor {
    private boolean myHasAddedAutomations;

    @Override
    public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
    }

    @Override
    public void visit(@NotNull ForestAction.Move move) throws StructureException {
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) throws StructureException {
      if (GfsUtil.hasGenerators(add.getFragment()) || GfsUtil.hasEffectors(add.getFragment())) {
        myHasAddedAutomations = true;
      }
    }

    @Override
    public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
      if (GfsUtil.hasGenerators(copy.getFragment()) || GfsUtil.hasEffectors(copy.getFragment())) {
        myHasAddedAutomations = true;
      }
    }

    public static boolean hasAddedAutomations(ForestAction update) throws StructureException {
      HasAddedAutomations visitor = new HasAddedAutomations();
      update.accept(visitor);
      return visitor.myHasAddedAutomations;
    }
  }

  private static class ForestUpdateResult {
    public final ForestChangesBatch changes;
    public final LongLongMap rowIdReplacements;
    public final boolean hasChangedGenerators;

    public ForestUpdateResult(ForestChangesBatch changes, LongLongMap rowIdReplacements,
      boolean hasChangedGenerators)
    {
      this.changes = changes;
      this.rowIdReplacements = rowIdReplacements;
      this.hasChangedGenerators = hasChangedGenerators;
    }
  }

  /**
   * A system job that is also a one-shot job; used for background index updates.
   */
  private static abstract class OneShotSystemJob extends SystemStructureJob implements OneShotJob {
  }

  private class ForestIO {
    private final StrongLazyReference<String> myDeleteWhereClause = myActiveObjects.sql("%s = ?", "C_STRUCTURE_ID");
    /**
     * Optimistic concurrency: the UPDATE matches only while the stored version is still the one
     * read, so one row changes on success and none when another writer saved first.
     */
    private final StrongLazyReference<String> myUpdateForestSql = myActiveObjects.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?", ForestAO.class, "C_FOREST", "C_VERSION", "C_STRUCTURE_ID", "C_VERSION");

    public void delete(long structureId) {
      myActiveObjects.deleteWithSQL(ForestAO.class, myDeleteWhereClause.get(), CommonUtil.toInt(structureId));
    }

    public void insert(long structureId, Forest forest, int version) {
      myActiveObjects.create(ForestAO.class,
        new DBParam("C_STRUCTURE_ID", CommonUtil.toInt(structureId)),
        new DBParam("C_FOREST", Encoder.encodeForest(forest)),
        new DBParam("C_VERSION", version)
        );
    }

    /**
     * Parameter order must match the placeholders: forest, new version, structure id, old version.
     */
    public void setupUpdateForestStatement(PreparedStatement ps, long structureId, int oldVersion, int newVersion, Forest newForest) throws SQLException {
      myDbProvider.setParameter(ps, 1, Encoder.encodeForest(newForest));
      myDbProvider.setParameter(ps, 2, newVersion);
      myDbProvider.setParameter(ps, 3, structureId);
      myDbProvider.setParameter(ps, 4, oldVersion);
    }

    public ForestUpdateResult updateForest(long structureId, ForestAction update, boolean checkAutomation,
      boolean checkParentPermission, Map<String, Object> parameters) throws StructureException
    {
      // Checked before any loading, so a denied update touches nothing.
      boolean hasAddedAutomations = HasAddedAutomations.hasAddedAutomations(update);
      if (checkAutomation && hasAddedAutomations) {
        throw STRUCTURE_AUTOMATION_EDIT_DENIED.forStructure(structureId).withoutMessage();
      }
      boolean dryRun = StructureUtil.getSingleParameterBoolean(parameters, "dryRun");
      boolean reuseRows = StructureUtil.getSingleParameterBoolean(parameters, "reuseRows");

      // do what we can do without forest loaded
      ForestUpdatePrepare updatePrepare = new ForestUpdatePrepare(structureId, dryRun, reuseRows);
      // Runs once, outside the retry loop, so prepared rows survive retries.
      update.accept(updatePrepare);

      try (Connection connection = myActiveObjects.getConnection();
           PreparedStatement statement = myDbProvider.preparedStatement(connection, myUpdateForestSql.get()))
      {
        IntIterator retryDelays = myEnv.getForestUpdateRetryDelays();
        // Up to forestUpdateAttempts tries (5 by default). Only the first reads the cached forest;
        // later ones read the database, because a failed update means the cached copy was stale.
        for (int attempt = 0; attempt < myEnv.getForestUpdateAttempts(); attempt++) {
          log.debug("saving changes to structure#{}, attempt {}", structureId, attempt);
          boolean fromCache = attempt == 0;
          ForestData fd = getForestData(structureId, fromCache, "update");
          Forest oldForest = fd.forest;
          int oldVersion = fd.version;
          // The update works on a copy, so the cached forest is never mutated and a failed attempt
          // leaves it as it was.
          ArrayForest newForest = new ArrayForest(oldForest);

          if (reuseRows && !dryRun) {
            Forest insForest = updatePrepare.getOrCreateInsForest();
            if (insForest != null && !isMutuallyExclusive(newForest.getRows(), insForest.getRows())) {
              // reuseRows stays false for the rest of this call, so later attempts keep the
              // rebuilt rows.
              reuseRows = false;
              // the reused rows are already in the forest, so the inserted forest
              // is rebuilt with new rows
              updatePrepare = new ForestUpdatePrepare(structureId, false, false);
              update.accept(updatePrepare);
            }
          }
          // A fresh updater per attempt, so issue lists and history changes are rebuilt against
          // the forest just loaded.
          ForestUpdater updateExecute = new ForestUpdater(newForest, updatePrepare, structureId, checkAutomation, checkParentPermission, parameters);
          updateExecute.apply(update);

          // Dry runs never save: pending history is cancelled and the result carries the current
          // version with no changes.
          if (dryRun) {
            myHistoryRecorder.cancelChanges(structureId);
            return new ForestUpdateResult(new ForestChangesBatch(oldVersion, Collections.<ForestChange>emptyList()), LongLongMap.EMPTY, false);
          }

          // The diff, not the action, decides what is saved; its size advances the version.
          // Version 40 with three changes becomes 43, and the changes are logged as versions 41 to
          // 43.
          List<ForestChange> changes = ForestDiff.diff(oldForest, newForest);
          if (changes.isEmpty()) {
            log.debug("skipped saving changes for structure #{}: empty diff", structureId);
            // An empty diff saves nothing but still returns the row replacements and the
            // automation flag.
            myHistoryRecorder.cancelChanges(structureId);
            return new ForestUpdateResult(new ForestChangesBatch(oldVersion, Collections.<ForestChange>emptyList()),
              updatePrepare.getRowIdReplacements(),
              hasAddedAutomations || updateExecute.hasRemovedAutomations());
          }

          int newVersion = oldVersion + changes.size();
          setupUpdateForestStatement(statement, structureId, oldVersion, newVersion, newForest);

          int updatedRows = statement.executeUpdate();
          // Exactly one updated row means this attempt won: history is committed with the version
          // range and the index update is scheduled.
          if (updatedRows == 1) {
            log.debug("saved changes to structure#{} newVersion {}", structureId, newVersion);
            myHistoryRecorder.commitChanges(structureId, oldVersion, newVersion);
            scheduleIndexUpdate(structureId, updateExecute.getAddedIssuesSorted(), updateExecute.getRemovedIssuesSorted());
            return new ForestUpdateResult(new ForestChangesBatch(oldVersion + 1, changes), updatePrepare.getRowIdReplacements(), hasAddedAutomations || updateExecute.hasRemovedAutomations());
          }
          // Zero rows means another writer moved the version on; this attempt's history is dropped
          // and rebuilt next time.
          myHistoryRecorder.cancelChanges(structureId);
          if (updatedRows > 1) {
            throw new StorageSubsystemException("Could not save changes to structure #" + structureId + " to the database: there are " + updatedRows + " duplicate rows.");
          }

          await(retryDelays.nextValue(), "save changes to structure #" + structureId + " to the database");
        }

        // All attempts lost the race; the caller gets a concurrent-update error.
        log.debug("too many concurrent changes for structure #{}", structureId);
        throw InternalErrors.CONCURRENT_UPDATE_FAILED.withMessage("Could not save changes to structure #" + structureId + ": too many concurrent changes to this structure. Please try again later.");
      } catch (SQLException e) {
        throw new StorageSubsystemException(e);
      }
    }
  }

  private class StructureIO {
    /**
     * With no id the database assigns one; with an id, as in restore, the record is created under
     * it. Only a JIRA user owner has a key; other subjects are stored with none.
     */
    public long insert(StructureBean bean) throws StructureException {
      DBParam[] dbParams = new DBParam[]{
        new DBParam("C_NAME", bean.getName()),
        new DBParam("C_DESCRIPTION", emptyToNull(bean.getDescription())),
        new DBParam("C_OWNER", emptyToNull(getOwnerKey(bean.getOwner()))),
        new DBParam("C_ARCHIVED", bean.isArchived()),
        new DBParam("C_PERMISSONS", V2StructurePermissions.encodePermissionsPre60(bean.getPermissions(), bean.isEditRequiresParentIssuePermission())),
      };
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
     * Only fields that differ from the original values are written. Permissions and the
     * parent-permission flag are encoded together, so a change to either rewrites both; a missing
     * record raises the not-exists error.
     */
    public void update(Long structureId, @NotNull StructureBean bean, @NotNull StructureBean originalBean)
      throws StructureException
    {
      StructureAO ao = myActiveObjects.get(StructureAO.class, CommonUtil.toInt(structureId));
      if (ao == null)
        throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
      if (!Util.equals(bean.getName(), originalBean.getName()))
        ao.setName(bean.getName());
      if (!Util.equals(bean.getDescription(), originalBean.getDescription()))
        ao.setDescription(emptyToNull(bean.getDescription()));
      if (!Util.equals(bean.getOwner(), originalBean.getOwner()))
        ao.setOwner(emptyToNull(getOwnerKey(bean.getOwner())));
      if (bean.isArchived() != originalBean.isArchived())
        ao.setArchived(bean.isArchived());
      if (!Util.equals(bean.getPermissions(), originalBean.getPermissions()) || bean.isEditRequiresParentIssuePermission() != originalBean.isEditRequiresParentIssuePermission())
        ao.setPermissionJSON(V2StructurePermissions.encodePermissionsPre60(bean.getPermissions(), bean.isEditRequiresParentIssuePermission()));
      AOHelper.save(ao);
    }

    private String getOwnerKey(PermissionSubject owner) {
      return (owner instanceof PermissionSubject.JiraUser) ? ((PermissionSubject.JiraUser)owner).getUserKey() : null;
    }
  }

  /**
   * One per structure on each node. It serves the latest forest from the shared forest cache and
   * incremental updates from a local version-to-change map filled from the change log. The
   * read/write lock guards that map, and the signature in every DataVersion ties versions to this
   * instance.
   */
  private class AOBasedForestSource implements ForestSource, ItemTypeAwareForestSource {
    private final long myStructureId;
    private final int mySignature;
    private final Lock myChangesRead;
    private final Lock myChangesWrite;
    private final NavigableMap<Integer, ForestChange> myChangesCache = myEnv.createChangesCache();

    public AOBasedForestSource(long structureId) {
      myStructureId = structureId;
      mySignature = StructureUtil.createRuntimeSignature();
      ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
      myChangesRead = rwl.readLock();
      myChangesWrite = rwl.writeLock();
    }

    @NotNull
    @Override
    public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
      // Each update runs inside a history batch that is always ended, even when the update throws.
      myHistoryRecorder.startBatch();
      try {
        return updateForest(myStructureId, action, parameters);
      } finally {
        myHistoryRecorder.endBatch();
      }
    }

    @NotNull
    @Override
    public VersionedForest getLatest() {
      @SuppressWarnings({"ConstantConditions"}) Option<ForestData> fd = getForestDataCached(myStructureId);
      if (fd.isDefined()) {
        // The version pairs this instance's signature with the stored forest version.
        return new VersionedForest(fd.get().forest, new DataVersion(mySignature, fd.get().version));
      } else {
        return VersionedForest.EMPTY;
      }
    }

    @Override
    public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
      // A forest not yet loaded counts as updated, so callers fetch it; otherwise any difference
      // from the cached version, older, newer or from another signature, counts as an update.
      if (!myForestCache.containsKey(myStructureId)) {
        // if it's not loaded in cache, then yes for sure
        return true;
      }
      Option<ForestData> fd = getForestDataCached(myStructureId);
      DataVersion cachedVersion;
      if (fd.isDefined()) {
        cachedVersion = new DataVersion(mySignature, fd.get().version);
      } else {
        cachedVersion = DataVersion.ZERO;
      }
      return !cachedVersion.equals(sinceVersion);
    }

    @NotNull
    @Override
    public DataVersion getCurrentVersion() {
      return getLatest().getVersion();
    }

    @NotNull
    @Override
    public VersionedForestUpdate getUpdate(@NotNull DataVersion fromDataVersion) {
      int fromVersion = fromDataVersion.getVersion();
      VersionedForest latestForest = getLatest();
      DataVersion toDataVersion = latestForest.getVersion();
      int toVersion = toDataVersion.getVersion();
      // A full update is sent when the versions are not comparable, as after a source is rebuilt,
      // or when the client is ahead. Otherwise the changes in (from, to] are sent: from 40 to 43
      // needs changes 41, 42 and 43.
      if (!fromDataVersion.isComparable(toDataVersion) || toDataVersion.isBefore(fromDataVersion)) {
        return fullUpdate();
      }
      if (toVersion == fromVersion)
        return emptyUpdate(latestForest);

      try {
        List<ForestChange> changes = getOrLoadChanges(fromVersion, toVersion);
        // Null means the changes were not all available, so the client gets a full forest instead.
        if (changes != null) // null means the changes could not be obtained
          return new VersionedForestUpdate.Incremental(latestForest, changes);
        else
          return fullUpdate();
      } catch (InterruptedException e) {
        log.warn("interrupted while trying to load changes [" + fromVersion + ", " + toVersion + "]");
        Thread.currentThread().interrupt();
        throw new StructureRuntimeException(e);
      }
    }

    @Nullable
    private List<ForestChange> getOrLoadChanges(final int fromVersion, final int toVersion) throws InterruptedException {
      // The fast path under the read lock serves requests the map already reaches. A read lock
      // cannot be upgraded in ReentrantReadWriteLock, so it is released before the write lock is
      // taken and the state is checked again.
      if (!tryLock(myChangesRead))
        return null;
      try {
        // Null when the oldest needed change has been dropped: with the map starting at 50, a
        // request from 40 needs 41 and fails.
        if (!myChangesCache.isEmpty() && myChangesCache.firstKey() > fromVersion + 1)
          return null;
        // A key at or above toVersion means the map already holds the whole requested range.
        if (myChangesCache.ceilingKey(toVersion) != null)
          return getChangesRange(fromVersion, toVersion);
      } finally {
        myChangesRead.unlock();
      }

      if (!tryLock(myChangesWrite))
        return null;
      try {
        // recheck under the write lock
        if (!myChangesCache.isEmpty() && myChangesCache.firstKey() > fromVersion + 1)
          return null;
        if (myChangesCache.ceilingKey(toVersion) == null)
          return loadAndGetChanges(fromVersion, toVersion);
        return getChangesRange(fromVersion, toVersion);
      } finally {
        myChangesWrite.unlock();
      }
    }

    /**
     * Times out after 65 seconds by default; a timeout makes the caller fall back to a full
     * update.
     */
    private boolean tryLock(Lock lock) throws InterruptedException {
      final int timeout;
      final String lockType;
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

    @Nullable
    private List<ForestChange> loadAndGetChanges(final int fromVersion, final int toVersion) {
      // Loads only what the map lacks: the version after its last key, or with an empty map the
      // last changeCacheLimit versions ending at toVersion, never below 1. An empty map and
      // toVersion 1200 load 701..1200.
      final int loadFromVersion;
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

      // Null unless exactly to minus from changes were found; a request from 100 to 1200 against
      // 701..1200 gets 500 of 1100 and fails.
      if (requestedChanges.size() == toVersion - fromVersion)
        return requestedChanges;
      else
        return null;
    }

    /**
     * After a complete load only the newest changeCacheLimit versions up to toVersion are kept:
     * toVersion 1200 drops keys below 701. After a partial load everything before the batch start
     * is dropped, so the kept entries stay contiguous.
     */
    private void cleanUpOldChanges(int toVersion, int loadFromVersion, int batchStartVersion) {
      boolean successfulLoad = batchStartVersion == loadFromVersion;
      final int cleanUpToVersion;
      if (successfulLoad) {
        cleanUpToVersion = toVersion - myEnv.getChangeCacheLimit() + 1;
      } else {
        cleanUpToVersion = batchStartVersion;
      }
      myChangesCache.headMap(cleanUpToVersion).clear();
    }

    private List<ForestChange> getChangesRange(int fromVersion, int toVersion) {
      // Copies the range (from exclusive, to inclusive) so callers never see later changes to the
      // map.
      return new ArrayList<ForestChange>(myChangesCache.subMap(fromVersion, false, toVersion, true).values());
    }

    private VersionedForestUpdate fullUpdate() {
      return new VersionedForestUpdate.Full(getLatest());
    }

    private VersionedForestUpdate emptyUpdate(VersionedForest vf) {
      return new VersionedForestUpdate.Incremental(vf, Collections.<ForestChange>emptyList());
    }

    @NotNull
    @Override
    public LongSet getRowsByItemType(@NotNull String itemType) {
      @SuppressWarnings({"ConstantConditions"})
      Option<ForestData> fd = getForestDataCached(myStructureId);
      if (fd.isDefined()) {
        final LongOpenHashSet result = new LongOpenHashSet();
        // Only persistent rows of the given item type are collected; a missing forest yields an
        // empty set.
        myRowManager.filterPersistentRowsByItemType(fd.get().forest.getRows(), itemType, result);
        return result;
      }
      return LongSet.EMPTY;
    }

    @NotNull
    @Override
    public LongSet getGeneratorRows() {
      return AOBasedStructureManager.this.getGeneratorRows(myStructureId);
    }
  }

  /**
   * Mutable view over a copy of a bean. The first setter snapshots the current values as the
   * original ones, which lets saveChanges tell insert from update and see which fields changed.
   */
  private class AOBasedStructure implements Structure {
    private StructureBean myValues;
    private StructureBean myOriginalValues;

    private AOBasedStructure(@Nullable ImmutableStructureBean data) {
      myValues = data == null ? new StructureBean() : data.toBean();
    }

    private void makeDirty() {
      // Snapshots only once, so the original values stay those from before the first edit.
      if (myOriginalValues == null)
        myOriginalValues = myValues.clone();
    }

    @Override
    public long getId() {
      return StructureUtil.nnl(myValues.getId());
    }

    @NotNull
    @Override
    public String getName() {
      return StructureUtil.nn(myValues.getName());
    }

    @NotNull
    @Override
    public Structure setName(@Nullable String name) {
      makeDirty();
      myValues.setName(Util.abbreviateName(name));
      return this;
    }

    @NotNull
    @Override
    public String getDescription() {
      return StructureUtil.nn(myValues.getDescription());
    }

    @NotNull
    @Override
    public Structure setDescription(String description) {
      makeDirty();
      myValues.setDescription(description);
      return this;
    }

    @Nullable
    @Override
    public String getOwnerUserKey() {
      return assertUserSubject(myValues.getOwner(), this);
    }

    @NotNull
    @Override
    public Structure setOwnerUserKey(@Nullable String owner) {
      makeDirty();
      myValues.setOwner(owner == null ? null : new PermissionSubject.JiraUser(owner));
      return this;
    }

    @NotNull
    @Override
    public List<PermissionRule> getPermissions() {
      return StructureUtil.copyPermissions(myValues.getPermissions());
    }

    @NotNull
    @Override
    public Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
      makeDirty();
      myValues.setPermissions(permissions);
      return this;
    }

    @Override
    public boolean isEditRequiresParentIssuePermission() {
      return myValues.isEditRequiresParentIssuePermission();
    }

    @NotNull
    @Override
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

    @NotNull
    @Override
    public PermissionLevel getEffectivePermission() {
      // An unsaved structure has no permission; an override grants ADMIN.
      Long id = myValues.getId();
      if (id == null)
        return NONE;
      if (StructureAuth.isSecurityOverridden())
        return ADMIN;
      return getStructurePermission0(id);
    }

    @NotNull
    @Override
    public Structure saveChanges() throws StructureException {
      // A blank name fails validation before the license check. With nothing dirty it returns
      // without writing; dirty with no id inserts; dirty but equal to the original values skips
      // the database, though caches are still cleared.
      validate();
      check();
      myLicenseManager.checkWritable();
      if (myOriginalValues == null)
        return this;
      if (myValues.getId() == null)
        insertStructure();
      else if (!myValues.equals(myOriginalValues))
        updateStructure();
      // Reset only after a successful write, so a failed insert or update stays dirty and a retry
      // writes again.
      myOriginalValues = null;

      // invalidate other cache (shared ones)
      Long structureId = myValues.getId();
      assert structureId != null;

      // Permission results and the bean are cleared for all users, and the change is reported to
      // the item tracker under the structure's identity.
      myPermissions.clearPermissions();
      myStructureCache.invalidate(structureId);
      myItemTracker.recordChange(CoreIdentities.structure(structureId));

      return this;
    }

    private void validate() {
      if (StringUtils.isBlank(getName())) {
        throw new IllegalStateException("structure must have a name");
      }
    }

    /**
     * Clears any forest, change log, history and index left under the new id before writing an
     * empty forest at version 0, so nothing stored earlier under the same id survives.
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
      // Only the id list is cleared here; saveChanges clears the bean cache entry.
      myAllStructuresCache.invalidateAll();
    }

    private void setDefaultOwnerIfAbsent() {
      // Without an owner the current user is set; an anonymous call leaves the structure with
      // none.
      if (myValues.getOwner() == null) {
        ApplicationUser user = StructureAuth.getUser();
        if (user != null) {
          myValues.setOwner(new PermissionSubject.JiraUser(user));
        }
      }
    }

    private void checkPermissions() throws StructureException {
      ApplicationUser user = StructureAuth.getUser();
      // Under override no create, permission or owner checks run at all.
      if (!StructureAuth.isSecurityOverridden()) {
        if (!myHelper.isCreateStructureAllowed(user))
          throw new StructureException(NOT_ALLOWED_TO_CREATE_STRUCTURE, "user " + user + " is not allowed to create structures");
        validatePermissions(null, myValues.getPermissions());
        if (myValues.getOwner() != null)
          validateOwner(myValues.getOwner(), null, myValues.getId());
      }
    }

    private void updateStructure() throws StructureException {
      final Long structureId = myValues.getId();
      assert structureId != null;

      // Requires ADMIN; a level of NONE gives the not-exists error, so hidden structures stay
      // indistinguishable from missing ones. Permissions and owner are validated only when they
      // changed.
      if (!StructureAuth.isSecurityOverridden()) {
        PermissionLevel currentPermission = getStructurePermission0(structureId);
        if (currentPermission == NONE) {
          throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
        }
        if (!currentPermission.includes(ADMIN)) {
          throw new StructureException(STRUCTURE_ADMIN_DENIED, structureId);
        }
        if (!myValues.getPermissions().equals(myOriginalValues.getPermissions()))
          validatePermissions(structureId, myValues.getPermissions());
        if (!Util.equals(myValues.getOwner(), myOriginalValues.getOwner()))
          validateOwner(myValues.getOwner(), myOriginalValues.getOwner(), myValues.getId());
      }
      myStructureIO.update(structureId, myValues, myOriginalValues);
    }

    /**
     * Only JIRA user subjects are accepted for either owner. JIRA admins may set any owner; users
     * with the user-picker permission may if they administer the structure or were the previous
     * owner; anyone may make themselves the owner; everyone else is denied.
     */
    private void validateOwner(PermissionSubject newOwner, PermissionSubject prevOwner, Long id)
      throws StructureException
    {
      assert !StructureAuth.isSecurityOverridden();
      if (newOwner != null && !(newOwner instanceof PermissionSubject.JiraUser))
        throw INVALID_PARAMETER.forStructure(id).withMessage("owners of class " + newOwner.getClass() + " are not supported");
      if (prevOwner != null && !(prevOwner instanceof PermissionSubject.JiraUser))
        throw INVALID_PARAMETER.forStructure(id).withMessage("owners of class " + prevOwner.getClass() + " are not supported");

      ApplicationUser user = StructureAuth.getUser();

      if (myHelper.isAdmin(user))
        return;
      if (myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, user)) {
        if (getStructurePermission(id, user).includes(ADMIN) || (prevOwner != null && prevOwner.matches(user)))
          return;
      }
      String key = newOwner == null ? null : ((PermissionSubject.JiraUser)newOwner).getUserKey();
      if (user != null && Util.equals(user.getKey(), key)) {
        return;
      }
      throw STRUCTURE_OWNER_EDIT_DENIED.forStructure(id).withMessage("you have no sufficient permissions to change ownership to other users");
    }

    @Override
    public String toString() {
      return getName() + '[' + getId() + ']';
    }
  }

  /**
   * Reads through the forest cache, so a stale forest gives stale generator rows until both
   * entries are invalidated.
   */
  private final class GeneratorRowsLoader implements Cache.Loader<Long, Option<LongSet>> {
    @SuppressWarnings({"ConstantConditions"})
    @NotNull
    @Override
    public Option<LongSet> load(@NotNull Long key) throws Exception {
      Option<ForestData> fd = getForestDataCached(key);
      if (fd.isDefined()) {
        final LongOpenHashSet result = new LongOpenHashSet();
        myRowManager.filterPersistentRowsByItemType(fd.get().forest.getRows(), "com.almworks.jira.structure:type-generator",
          result);
        return Option.some((LongSet) result);
      }
      return Option.none();
    }
  }

  private final class ForestLoader implements Cache.Loader<Long, Option<ForestData>> {
    @NotNull
    @Override
    public Option<ForestData> load(@NotNull Long structureId) throws StructureException {
      try {
        ForestAO forestAo = myActiveObjects.get(ForestAO.class, CommonUtil.toInt(structureId));
        if (forestAo == null)
          return Option.none();
        Forest forest = Encoder.decodeForest(forestAo.getForest());
        int version = forestAo.getVersion();
        log.debug("loaded forest for structure#{} version {}", structureId, version);
        return Option.option(new ForestData(forest, version));
      } catch (IOException e) {
        throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId)
          .causedBy(e).withMessage("cannot decode forest");
      } catch (StorageSubsystemException e) {
        log.warn("Could not load forest for structure #" + structureId, e);
        throw e;
      }
    }
  }

  /**
   * Change at list index i produced version startVersion + i.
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
   * A forest and the version it was saved with; the version grows by the size of each saved diff
   * from 0 at creation.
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

  private final class AllStructuresLoader implements Cache.Loader<String, LongList> {
    @NotNull
    @Override
    public LongList load(@NotNull String key) {
      LongArray result = new LongArray();
      for (StructureAO ao : myActiveObjects.find(StructureAO.class)) {
        result.add(ao.getID());
      }
      return result;
    }
  }

  private final class StructureLoader implements Cache.Loader<Long, Option<ImmutableStructureBean>> {
    @NotNull
    @Override
    public Option<ImmutableStructureBean> load(@NotNull Long structureId) {
      StructureAO structureAo = myActiveObjects.get(StructureAO.class, CommonUtil.toInt(structureId));
      if (structureAo == null)
        return Option.none();
      return Option.some(new ImmutableStructureBean(structureAo));
    }
  }
}
