/*
 * Keeps structures (permission-bearing forests of issues) in memory on top of a persistence
 * backend. Reads come from a copy-on-write map of beans, an issue-to-structure index, an LRU cache
 * of current forests and a weighted cache of rebuilt historical versions. Writes go through
 * updateForest: a fair lock is taken, the caller's transaction edits private working copies
 * through WritingAccessor, and the changes are saved with their history. The caches and index are
 * then republished and listeners are notified. The first public call starts the manager:
 * structures are loaded, validation runs and history migrations may start. After stop(), calls are
 * rejected.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.event.SequentialStructureListener;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.history.HistoryEntryVisibilityFilter;
import com.almworks.jira.structure.history.HistoryEntryVisitor;
import com.almworks.jira.structure.history.HistoryQuery;
import com.almworks.jira.structure.history.HistoryUtil;
import com.almworks.jira.structure.services.jdbc.Schema20Migrator;
import com.almworks.jira.structure.services.jdbc.UserNameToUserKeyMigrator;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.upgrade.StructureValidationManager;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.COWMap;
import com.almworks.jira.structure.util.CancelHandle;
import com.almworks.jira.structure.util.EntityLocker;
import com.almworks.jira.structure.util.ForestOpPeer;
import com.almworks.jira.structure.util.IndexedLRUCache;
import com.almworks.jira.structure.util.IssueStructureMap;
import com.almworks.jira.structure.util.LRUCache;
import com.almworks.jira.structure.util.LRUCacheEnv;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.StructureCallable;
import com.almworks.jira.structure.util.StructureLockingException;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.PermissionLevel.ADMIN;
import static com.almworks.jira.structure.api.PermissionLevel.EDIT;
import static com.almworks.jira.structure.api.StructureError.ARCHIVED_STRUCTURE_EDIT_DENIED;
import static com.almworks.jira.structure.api.StructureError.FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS;
import static com.almworks.jira.structure.api.StructureError.GENERIC_ERROR;
import static com.almworks.jira.structure.api.StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.StructureError.JIRA_ADMIN_DENIED;
import static com.almworks.jira.structure.api.StructureError.NOT_ALLOWED_TO_CREATE_STRUCTURE;
import static com.almworks.jira.structure.api.StructureError.PERMISSION_RULE_APPLICATION_FORMS_CYCLE;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_ADMIN_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_EDIT_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_PLUGIN_ACCESS_DENIED;
import static com.almworks.jira.structure.util.Util.VERIFY_INTEGRITY;
import static com.almworks.jira.structure.util.Util.nn;
import static com.almworks.jira.structure.util.Util.nnl;

public class BackendBasedStructureManager extends LifecycleAwareComponent implements StructureManager {
  private static final Logger logger = LoggerFactory.getLogger(BackendBasedStructureManager.class);

  /**
   * Number of recent ForestOps kept per cached forest. getForestUpdate0 can answer with an
   * incremental update only when the client's version is covered by these records. Example: last
   * version 250 with 100 records, client at 160 gives index 100 - 90 = 10, so ops 10..99 are sent.
   */
  private static final int MAX_UPDATE_RECORDS = 100;
  /**
   * Limit on the summed ForestVersion.weight of the version cache; VersionCacheEnv asks for
   * eviction whenever the total weight exceeds it.
   */
  private static final int MAX_VERSION_CACHE_SIZE = 2 * 1024 * 1024;
  /**
   * Cap on the length of myRecentStructures, enforced by recordStructureUse.
   */
  private static final int MAX_RECENTLY_UPDATED = 100;
  /**
   * Backend bound to the current thread while an updateForest callback runs. execute() reuses it,
   * so cache loads and nested backend calls made inside a transaction use the same backend, and
   * updateForest uses it to reject reentrant calls.
   */
  private static final ThreadLocal<StructureBackend> BACKEND = new ThreadLocal<StructureBackend>();
  /**
   * Milliseconds to wait for myForestUpdateLock, both in lockForests and in stop().
   */
  private static final long OPERATION_TIMEOUT = 30000;
  /**
   * Passed as a limit to the project resolver created for each saveChanges call.
   */
  private static final int MAX_ISSUES_INDEX_LOOKUP_WHEN_SAVING_FOREST_CHANGE_COUNT = 500;
  /**
   * How long, in nanoseconds, a cached security-override filtered forest may be reused before
   * getForestUpdate0 computes it again.
   */
  private static final long FILTERED_FOREST_LIFETIME = TimeUnit.MINUTES.toNanos(5);
  /**
   * Used twice: as the tryLock timeout on ForestData.filteredLock, and as the filtering duration
   * above which a warning is logged.
   */
  private static final long REASONABLE_FILTERING_TIME = TimeUnit.SECONDS.toNanos(30);

  /**
   * Startup sequence, triggered by myStarter.start() from check() and updateForest. start0 loads
   * structures and builds the index before allowReentrantStart is called. Validation (start1) and
   * history migration (start2) follow. A manager that was stopped before the first call skips all
   * of it.
   */
  private final Starter myStarter = new Starter("StructureManager") {
    @Override
    protected void doStart() {
      if (myStopped.get())
        return;
      start0();
      allowReentrantStart();
      start1();
      start2();
    }
  };

  /**
   * Set once by stop(); from then on checkStopped throws StructureStoppedException.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);

  private final StructureBackendManager myBackend;
  private final StructurePluginHelper myHelper;
  private final PermissionsAccessor myPermissions;
  private final StructureLicenseManager myLicenseManager;
  private final StructureJobManager myJobManager;
  private final StructureStatisticsManager myStatisticsManager;
  private final StructurePermissionsValidator myPermissionsValidator;
  /**
   * Read from the system property structure.manager.testMode; when true, start1 and start2 return
   * without validating or migrating.
   */
  private final boolean myTestMode = Boolean.getBoolean("structure.manager.testMode");

  /**
   * Structure id to immutable bean. Readers iterate snapshots without locking. Writers put or
   * remove entries inside myStructureCacheLocker.withLock for the id concerned.
   */
  private final COWMap<Long, ImmutableStructureBean> myStructures = new COWMap<>();
  /**
   * Serialises structure-bean writes per id; create0 may pass a null id and deleteAllStructures
   * passes null.
   */
  private final EntityLocker<Long> myStructureCacheLocker = new EntityLocker<>("structure-cache", 500);

  /**
   * Monitor guarding myIssueIndex and every replacement of myRecentStructures.
   */
  private final Object myIndexesLock = new Object();
  /**
   * Issue to structures index. start0 builds it, finished() and deleteStructure update it, and
   * deleteAllStructures clears it. verifyIndex compares it with the cached forests when integrity
   * checks are on.
   */
  private final IssueStructureMap myIssueIndex = new IssueStructureMap();
  @NotNull
  private volatile LongList myRecentStructures = LongList.EMPTY;

  /**
   * Fair lock serialising updateForest transactions; stop() also takes and releases it to wait for
   * a transaction in progress.
   */
  private final ReentrantLock myForestUpdateLock = new ReentrantLock(true);
  /**
   * Current forests per structure, loaded through ForestCacheEnv. A successful transaction
   * replaces the entry and a failed one invalidates it.
   */
  private final LRUCache<Long, ForestData> myForestCache = new LRUCache<Long, ForestData>(new ForestCacheEnv());
  /**
   * Copy-on-write, so notification loops iterate a snapshot while listeners are added or removed.
   */
  private final List<StructureListener> myListeners = new CopyOnWriteArrayList<StructureListener>();
  /**
   * One dispatcher per registered sequential listener. removeListener(SequentialStructureListener)
   * removes entries while iterating this list.
   */
  private final List<SequentialListenerDispatcher> mySequentialListeners = new CopyOnWriteArrayList<SequentialListenerDispatcher>();
  /**
   * Reconstructed historical forests keyed by (structure, version). floorKey and ceilingKey let
   * getForestVersion0 start from the nearest cached version.
   */
  private final IndexedLRUCache<VersionKey, ForestVersion> myVersionCache = new IndexedLRUCache<VersionKey, ForestVersion>(new VersionCacheEnv());
  /**
   * Non-null only between the migration's migrationStarted and migrationFinished callbacks; stop()
   * stops it through stopMigrator.
   */
  private volatile Schema20Migrator mySchema20Migrator;
  /**
   * Job id of the user-name history migration, or 0. isUserNameMigrationRunning resets it to 0
   * once the job is gone or finished.
   */
  private volatile long myUserNameMigrationJobId;

  public BackendBasedStructureManager(StructureBackendManager backend, StructurePluginHelper helper,
    PermissionsAccessor permissionsAccessor, StructureLicenseManager licenseManager,
    PluginAccessor pluginAccessor, PluginEventManager pluginEventManager,
    StructureJobManager jobManager, StructureStatisticsManager statisticsManager) {
    super(pluginAccessor, pluginEventManager, "structure-manager");
    myBackend = backend;
    myHelper = helper;
    myLicenseManager = licenseManager;
    myPermissions = permissionsAccessor;
    myJobManager = jobManager;
    myStatisticsManager = statisticsManager;
    // The validator is an inner class, so its cycle checks look structures up through this
    // manager.
    myPermissionsValidator = new StructurePermissionsValidator(helper);
  }

  @Override
  protected void startComponent() {
    // Registers the source that reports structure counts to the statistics manager.
    myStatisticsManager.addStatisticSource(new MyStatisticSource());
  }

  @Override
  protected void stopComponent() {
    stop();
  }

  /**
   * Idempotent: only the first call passes the compare-and-set. The migrator and the structure
   * locker are stopped first. Then the forest lock is taken and released right away, which waits
   * up to OPERATION_TIMEOUT for a running transaction to finish. An interrupt restores the
   * thread's interrupt flag.
   */
  public void stop() {
    if (!myStopped.compareAndSet(false, true))
        return;
    logger.warn(this + " is stopping");
    stopMigrator();
    myStructureCacheLocker.stop();
    try {
      if (myForestUpdateLock.tryLock(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
        myForestUpdateLock.unlock();
      } else {
        logger.warn(this + " cannot lock db access (timeout) while stopping");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    logger.warn(this + " has stopped");
  }

  private void stopMigrator() {
    // The volatile field is read once, so the null check and the stop call act on the same
    // migrator.
    Schema20Migrator migrator = mySchema20Migrator;
    if (migrator != null) {
      migrator.stop();
      mySchema20Migrator = null;
    }
  }

  private void checkStopped() {
    if (myStopped.get())
      throw new StructureStoppedException(this);
  }

  @NotNull
  private Structure wrap(@NotNull StructureBean bean) {
    return ManagerBackedStructure.create(this, bean);
  }

  @Override
  @NotNull
  public Structure getStructure(@Nullable Long structureId, @Nullable User user, @Nullable PermissionLevel requiredLevel, boolean overrideSecurity) throws StructureException {
    // check() starts the manager if needed. A missing structure and one the user may not see
    // produce the same error.
    check();
    ImmutableStructureBean structure = myStructures.get(structureId);
    // Reads as structure == null || (!overrideSecurity && !accessible), because && binds tighter
    // than ||.
    if (structure == null || !overrideSecurity && !isAccessible(structure, user, requiredLevel))
      throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
    return wrap(structure.toBean());
  }

  @Override
  @NotNull
  public List<Structure> getStructuresByName(String name, User user, PermissionLevel requiredLevel, boolean overrideSecurity) {
    return getStructuresByName(name, user, requiredLevel, overrideSecurity, false);
  }

  @Override
  @NotNull
  public List<Structure> getStructuresByName(String name, User user, PermissionLevel requiredLevel, boolean overrideSecurity, boolean searchArchivedStructures) {
    // Matches by exact name, ignoring case, after trimming both the query and the stored name; a
    // null stored name is compared as empty. Example: query "  Plan " matches a structure named
    // "plan ". The scan covers every loaded structure.
    check();
    if (name == null)
      return Collections.emptyList();
    name = name.trim();
    if (name.length() == 0)
      return Collections.emptyList();

    // Without override, a user who may not use the plugin at all gets an empty list before any
    // structure is examined.
    if (!overrideSecurity && !myHelper.isStructureAvailableToUser(user))
      return Collections.emptyList();

    List<Structure> r = new ArrayList<Structure>(5);
    for (ImmutableStructureBean structure : myStructures.values()) {
      if (!searchArchivedStructures && structure.isArchived())
        continue;
      if (!name.equalsIgnoreCase(nn(structure.getName()).trim()))
        continue;
      if (!overrideSecurity && !getPermission(structure, user).includes(requiredLevel))
        continue;
      r.add(wrap(structure.toBean()));
    }
    return r;
  }

  private void check() {
    // Startup runs before the stop check, so a call that starts the manager still fails if it was
    // stopped.
    myStarter.start();
    checkStopped();
  }

  @Override
  @NotNull
  public List<Structure> getAllStructures(User user, PermissionLevel requiredLevel, boolean overrideSecurity) {
    return getAllStructures(user, requiredLevel, overrideSecurity, false);
  }

  @Override
  @NotNull
  public List<Structure> getAllStructures(User user, PermissionLevel requiredLevel, boolean overrideSecurity, boolean includeArchived) {
    // Filters the snapshot by archive flag and permission, then sorts with the comparator the
    // helper supplies for this user.
    check();
    if (!overrideSecurity && !myHelper.isStructureAvailableToUser(user))
      return Collections.emptyList();
    List<Structure> r = new ArrayList<Structure>();
    for (ImmutableStructureBean structure : myStructures.values()) {
      if (!includeArchived && structure.isArchived())
        continue;
      if (!overrideSecurity && !getPermission(structure, user).includes(requiredLevel))
        continue;
      r.add(wrap(structure.toBean()));
    }
    Collections.sort(r, myHelper.getStructureComparator(user));
    return r;
  }

  @Override
  @Nullable
  public Long getSingleViewableStructureId(@Nullable User user) {
    // Users without plugin access get null; otherwise the permissions accessor decides, using the
    // whole current structure map.
    check();
    if (!myHelper.isStructureAvailableToUser(user))
      return null;
    return myPermissions.getSingleViewableStructureId(user, myStructures.currentMap());
  }

  @Override
  public boolean hasStructuresForUser(User user, PermissionLevel requiredLevel) {
    return hasStructuresForUser(user, requiredLevel, false);
  }

  @Override
  public boolean hasStructuresForUser(@Nullable User user, @Nullable PermissionLevel requiredLevel, boolean includeArchived) {
    // Returns on the first structure that passes the archive filter and grants requiredLevel.
    check();
    if (!myHelper.isStructureAvailableToUser(user))
      return false;
    for (ImmutableStructureBean structure : myStructures.values())
      if ((includeArchived || !structure.isArchived()) && getPermission(structure, user).includes(requiredLevel))
        return true;
    return false;
  }

  @Override
  @NotNull
  public PermissionLevel getStructurePermission(Long structureId, User user) {
    // An unknown id passes a null bean to the permissions accessor, which decides the level
    // returned.
    check();
    return getPermission(myStructures.get(structureId), user);
  }

  @NotNull
  private PermissionLevel getPermission(ImmutableStructureBean structure, User user) {
    return myPermissions.getPermissionLevel(structure, user, myStructures.currentMap());
  }

  public StructureBean createStructureFromBean(StructureBean structure, User user, boolean overrideSecurity) throws StructureException {
    // Requires a writable license. Without override, the user must be allowed to create structures
    // and the permission rules are validated with a null id, since the structure has none yet.
    check();
    myLicenseManager.checkWritable();
    if (!overrideSecurity) {
      if (!myHelper.isCreateStructureAllowed(user)) {
        throw new StructureException(NOT_ALLOWED_TO_CREATE_STRUCTURE, "user " + user + " is not allowed to create structure");
      }
      myPermissionsValidator.validate(null, structure.getPermissions());
    }
    return create0(structure);
  }

  @Override
  @NotNull
  public Structure createStructure() {
    check();
    return ManagerBackedStructure.createNew(this);
  }

  @NotNull
  public Structure copyStructure(final Long structureId, @Nullable User newOwner, boolean copyPermissions,
                                 User user, boolean overrideSecurity)
    throws StructureException
  {
    // Checks run in order: writable license, creation right, existence, VIEW on the source and,
    // when permissions are copied, ADMIN on it. Failures raise
    // STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, STRUCTURE_ADMIN_DENIED or
    // NOT_ALLOWED_TO_CREATE_STRUCTURE.
    check();
    myLicenseManager.checkWritable();
    if (!overrideSecurity && !myHelper.isCreateStructureAllowed(user)) {
      throw new StructureException(NOT_ALLOWED_TO_CREATE_STRUCTURE, "user " + user + " is not allowed to create structure");
    }
    final ImmutableStructureBean sampleStructure = myStructures.get(structureId);
    if (sampleStructure == null) {
      throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId, (String) null);
    }
    if (!overrideSecurity) {
      PermissionLevel level = getPermission(sampleStructure, user);
      if (!level.includes(PermissionLevel.VIEW)) {
        throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId, (String) null);
      }
      if (copyPermissions && !level.includes(PermissionLevel.ADMIN)) {
        throw new StructureException(STRUCTURE_ADMIN_DENIED, structureId);
      }
      myPermissionsValidator.validate(null, sampleStructure.getPermissions());
    }

    StructureBean newStructure = sampleStructure.toBean();
    // The forest is read for this user, so without override only what getForestUpdate0's filtering
    // leaves for the user is copied.
    final Forest forest = getForest(structureId, user, overrideSecurity);

    // The copy gets a fresh id from the backend and starts unarchived. Without copyPermissions it
    // has no rules and no parent-issue edit requirement.
    newStructure.setId(null);
    newStructure.setArchived(false);
    if (!copyPermissions) {
      newStructure.setPermissions(null);
      newStructure.setEditRequiresParentIssuePermission(false);
    }
    if (newOwner != null) {
      newStructure.setOwner(new PermissionSubject.JiraUser(newOwner));
    }
    // The name comes from the localized "s.structure.copyof" message, filled with the old name and
    // the current date.
    newStructure.setName(myHelper.getI18nHelper().getText("s.structure.copyof", newStructure.getName(), new Date(), null));
    StructureBean createdStructure = create0(newStructure);
    final Long newId = createdStructure.getId();
    if (newId == null) {
      throw new IllegalStateException("structure does not have ID after creation: " + createdStructure);
    }

    // The structure is created first, then a separate forest transaction fills it. That
    // transaction overrides security because the caller's rights were checked above. Merging with
    // under and after both 0 places the copied forest at the top level.
    updateForest(user, true, new ForestTransaction<Object>() {
      @Override
      public Object transaction(ForestAccessor accessor) throws StructureException {
        accessor.mergeForest(newId, forest, 0L, 0L);
        return null;
      }
    });

    return wrap(createdStructure);
  }

  private StructureBean create0(StructureBean structure) throws StructureException {
    // An explicit id that is already loaded is rejected. The backend insert and the map update run
    // under the id lock on a clone, so the bean the caller passed is not modified. Permission
    // results are cleared afterwards because they depend on the structure map.
    Long id = structure.getId();
    if (id != null && myStructures.containsKey(id))
        throw new StructureException(GENERIC_ERROR, "structure with id " + id + " already exists");
    final StructureBean s = structure.clone();
    id = myStructureCacheLocker.withLock(id, new StructureCallable<Long>() {
      @Override
      public Long call() throws StructureException {
        Long id = execute(new StructureBackendOperation<Long>() {
          @Override
          public Long operation(StructureBackend backend) {
            return backend.createStructure(s);
          }
        });
        // A null id from the backend becomes GENERIC_ERROR, and nothing is put into myStructures.
        if (id == null)
            throw new StructureException(GENERIC_ERROR, "failed to create structure");
        s.setId(id);
        myStructures.put(id, new ImmutableStructureBean(s));
        return id;
      }
    });
    myPermissions.clear();
    recordStructureUse(id);
    return s;
  }

  /**
   * Moves id to the front of the recent list. Position 0 needs no change. An absent id is
   * prepended and the tail is cut to MAX_RECENTLY_UPDATED. Example: a full list of 100 gives the
   * id plus the first 99 old entries. A present id is lifted out: [a,b,c,d,e] with d becomes
   * [d,a,b,c,e].
   */
  private void recordStructureUse(Long id) {
    if (id == null) return;
    synchronized (myIndexesLock) {
      int idx = myRecentStructures.indexOf(id);
      if (idx == 0) return;
      int size = myRecentStructures.size();
      // Here size is only the capacity of the new list: one more slot when the id is absent.
      if (idx < 0) size++;
      LongArray newList = new LongArray(size);
      newList.add(id);
      if (idx < 0) {
        if (size > MAX_RECENTLY_UPDATED) {
          newList.addAll(myRecentStructures.subList(0, MAX_RECENTLY_UPDATED - 1));
        } else {
          newList.addAll(myRecentStructures);
        }
      } else {
        newList.addAll(myRecentStructures.subList(0, idx));
        newList.addAll(myRecentStructures.subList(idx + 1, myRecentStructures.size()));
      }
      myRecentStructures = newList;
    }
  }

  public StructureBean updateStructureFromBean(StructureBean structure, User updater, boolean overrideSecurity) throws StructureException {
    // Only structure ADMINs may update without override. NONE is reported as not existing, so the
    // structure's existence is not disclosed. Permission rules are validated only when they differ
    // from the stored ones.
    check();
    myLicenseManager.checkWritable();
    Long structureId = structure.getId();
    if (structureId == null) throw new IllegalStateException("cannot update structure with no ID");
    ImmutableStructureBean currentStructure = myStructures.get(structureId);
    if (currentStructure == null)
        throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
    if (!overrideSecurity) {
      PermissionLevel currentPermission = getPermission(currentStructure, updater);
      if (currentPermission == PermissionLevel.NONE) {
        throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
      }
      if (!currentPermission.includes(PermissionLevel.ADMIN)) {
        throw new StructureException(STRUCTURE_ADMIN_DENIED, structureId);
      }
      if (!structure.getPermissions().equals(currentStructure.getPermissions())) {
        myPermissionsValidator.validate(structureId, structure.getPermissions());
      }
    }
    final StructureBean s = structure.clone();
    final Long id = s.getId();
    Boolean success = myStructureCacheLocker.withLock(id, new StructureCallable<Boolean>() {
      @Override
      public Boolean call() {
        Boolean success = execute(new StructureBackendOperation<Boolean>() {
          @Override
          public Boolean operation(StructureBackend backend) throws DataAccessException {
            return backend.updateStructure(s);
          }
        });
        // The cached bean is replaced only after the backend reports TRUE; false or null leaves
        // the old bean and leads to GENERIC_ERROR below.
        if (Boolean.TRUE.equals(success)) myStructures.put(id, new ImmutableStructureBean(s));
        return success;
      }
    });
    if (!Boolean.TRUE.equals(success))
        throw new StructureException(GENERIC_ERROR, "could not update structure " + structureId);
    myPermissions.clear();
    recordStructureUse(s.getId());
    return s;
  }

  @Override
  public <T> T updateForest(@Nullable User user, boolean overrideSecurity, ForestTransaction<T> operation) throws StructureException {
    myStarter.start();

    if (operation == null) return null;
    myLicenseManager.checkWritable();

    if (!overrideSecurity && !myHelper.isStructureAvailableToUser(user))
      throw new StructureException(STRUCTURE_PLUGIN_ACCESS_DENIED);

    if (BACKEND.get() != null)
      throw new IllegalStateException("reentrant updateForest");

    Map<Long, StructureListener.StructureChanges> updatedStructures = null;
    boolean success = false;
    T result;
    lockForests();
    try {
      final WritingAccessor accessor = new WritingAccessor(user, overrideSecurity);
      // A StructureException from the caller's transaction is caught inside the backend callback,
      // kept here and rethrown once execute returns. In that case saveChanges is skipped.
      final StructureException[] ex = {null};
      try {
        checkStopped();

        result = execute(new StructureBackendOperation<T>() {
          @Override
          public T operation(StructureBackend backend) {
            accessor.setBackend(backend);
            try {
              T r = operation.transaction(accessor);
              accessor.saveChanges();
              return r;
            } catch (StructureException e) {
              ex[0] = e;
              return null;
            } finally {
              // Clearing the backend also removes the thread-local, so the reentrancy check above
              // passes again for this thread's next transaction.
              accessor.setBackend(null);
            }
          }
        });

        if (ex[0] != null) throw ex[0];
      } catch (Throwable e1) {
        // On any failure the touched structures are finalized with success=false, which drops
        // their cache entries so the next read reloads them from the backend. The original
        // throwable is then rethrown.
        updatedStructures = finalizeForestTransaction(accessor, success);
        throw e1;
      }
      success = true;
      updatedStructures = finalizeForestTransaction(accessor, success);

      // Null means nothing changed or finalizing failed. In either case no listener is called.
      if (updatedStructures != null) {
        // Called while still holding the forest lock, so these callbacks run in the same order as
        // the transactions.
        notifySequentialListenersLocked(updatedStructures);
      }
    } finally {
      unlockForests();
    }
    if (updatedStructures != null) {
      notifyListeners(updatedStructures);
      notifySequentialListenersUnlocked();
    }
    return result;
  }

  /**
   * A failure while publishing caches is logged and yields null, so the transaction result is
   * still returned but listeners are skipped. ThreadDeath is passed on.
   */
  private Map<Long, StructureListener.StructureChanges> finalizeForestTransaction(WritingAccessor accessor, boolean success) {
    try {
      Map<Long, StructureListener.StructureChanges> updatedStructures = accessor.finished(success);
      if (Util.VERIFY_INTEGRITY)
          verifyIndex();
      return updatedStructures;
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error(BackendBasedStructureManager.this + " error when finalizing forest transaction", e);
      // fall through
    }
    return null;
  }

  /**
   * Unlock errors are logged, not thrown, so they cannot hide the exception or result of the
   * transaction.
   */
  private void unlockForests() {
    try {
      myForestUpdateLock.unlock();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error(BackendBasedStructureManager.this + ": error unlocking", e);
    }
  }

  /**
   * Waits at most OPERATION_TIMEOUT ms. A timeout or an interrupt becomes
   * StructureLockingException; an interrupt also sets the thread's flag again.
   */
  private void lockForests() throws StructureLockingException {
    try {
      if (!myForestUpdateLock.tryLock(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS))
        throw new StructureLockingException(this + ": cannot lock forests for writing in " + OPERATION_TIMEOUT + "ms");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StructureLockingException(this + " was interrrupted while waiting for forest lock");
    }
  }

  private void notifySequentialListenersLocked(Map<Long, StructureListener.StructureChanges> updatedStructures) {
    for (SequentialListenerDispatcher dispatcher : mySequentialListeners) {
      dispatcher.notifyLocked(updatedStructures);
    }
  }

  private void notifySequentialListenersUnlocked() {
    for (SequentialListenerDispatcher dispatcher : mySequentialListeners) {
      dispatcher.notifyUnlocked();
    }
  }

  /**
   * Rebuilds an issue index from the cached forest of every known structure and compares it with
   * the live index. Forests not yet cached are loaded through the cache. Differences are only
   * logged.
   */
  private void verifyIndex() {
    IssueStructureMap.Builder builder = new IssueStructureMap.Builder();
    for (Long id : myStructures.keySet()) {
      ForestData data = getOrNull(myForestCache, id);
      if (data == null) continue;
      LongList issues = data.forest.getForest().getIssues();
      int len = issues.size();
      for (int i = 0; i < len; i++) {
        long issue = issues.get(i);
        builder.put(issue, id);
      }
    }
    String differenceReport;
    synchronized (myIndexesLock) {
      differenceReport = myIssueIndex.getDifferenceReport(builder);
    }
    if (differenceReport != null)
        logger.error(this + " detected inconsistent issue-structure index:" + differenceReport);
  }

  /**
   * Cache loaders report failures wrapped in InvocationTargetException. These are logged and
   * turned into null, which callers treat like a missing forest.
   */
  private <K, T> T getOrNull(LRUCache<K, T> cache, K key) {
    try {
      return cache.get(key);
    } catch (InvocationTargetException e) {
      logger.warn("Caught while loading into cache", e.getCause());
      return null;
    }
  }

  /**
   * Each listener runs in its own try, so one failing listener does not keep the others from being
   * called.
   */
  private void notifyListeners(Map<Long, StructureListener.StructureChanges> affectedMap) {
    for (StructureListener listener : myListeners) {
      try {
        listener.onStructureChanged(affectedMap);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error(BackendBasedStructureManager.this + " caught error calling listener " + listener, e);
      }
    }
  }

  @Override
  @NotNull
  public List<Structure> getStructuresWithIssue(Long issue, User user, PermissionLevel requiredLevel, boolean overrideSecurity) {
    // The index result is copied under the lock and resolved to beans outside it. Ids whose
    // structure has left the map are skipped, and the rest are filtered by permission and sorted
    // for the user.
    check();
    if (issue == null)
      return Collections.emptyList();
    if (!overrideSecurity && !myHelper.isStructureAvailableToUser(user))
      return Collections.emptyList();
    LongArray structures;
    synchronized (myIndexesLock) {
      structures = new LongArray(myIssueIndex.getStructures(issue));
    }
    List<Structure> r = new ArrayList<Structure>();
    Map<Long, ImmutableStructureBean> map = myStructures.currentMap();
    for (int i = 0; i < structures.size(); i++) {
      ImmutableStructureBean structure = map.get(structures.get(i));
      if (structure != null && (overrideSecurity || isAccessible(structure, user, requiredLevel)))
        r.add(wrap(structure.toBean()));
    }
    Collections.sort(r, myHelper.getStructureComparator(user));
    return r;
  }

  @Override
  public boolean isIssueInStructure(Long issueId, Long structureId) {
    // Answers from the index alone, without permission checks, for structures still in the map.
    check();
    if (issueId == null || structureId == null) return false;
    if (!myStructures.containsKey(structureId)) return false;
    synchronized (myIndexesLock) {
      return myIssueIndex.contains(issueId, structureId);
    }
  }

  @Override
  @NotNull
  public ForestUpdate getForestUpdate(Long structureId, @Nullable Long version, @Nullable Long root, @Nullable User user, boolean overrideSecurity) throws StructureException {
    // checkStructure with no wanted level still requires VIEW unless overriding. The shared
    // filtered-forest cache may be used (last argument true).
    check();
    checkStructure(structureId, null, user, overrideSecurity);
    ForestData data = getOrNull(myForestCache, structureId);
    return getForestUpdate0(data, structureId, version, root, user, overrideSecurity, true);
  }

  @Override
  public long getForestVersion(@Nullable Long structureId, @Nullable User user, boolean overrideSecurity) {
    check();
    try {
      checkStructure(structureId, null, user, overrideSecurity);
      ForestData data = getOrNull(myForestCache, structureId);
      if (data == null) return 0;
      return data.forest.getVersion();
    } catch (StructureException e) {
      return 0;
    }
  }

  @Override
  @NotNull
  public LongList getIssuePathIgnorePermissions(Long structureId, Long issueId) {
    // Uses the cached forest unfiltered and without permission checks; unknown structures or
    // issues give an empty list.
    check();
    if (issueId == null) return LongList.EMPTY;
    if (!myStructures.containsKey(structureId)) return LongList.EMPTY;
    ForestData data = getOrNull(myForestCache, structureId);
    if (data == null) return LongList.EMPTY;
    Forest forest = data.forest.getForest();
    return forest.getPath(issueId);
  }

  @Override
  @NotNull
  public Forest getForest(Long structureId, @Nullable User user, boolean overrideSecurity) throws StructureException {
    // A version of 0 counts as no version in getForestUpdate0, so only a Full update can come
    // back; the else branch guards that contract.
    ForestUpdate fu = getForestUpdate(structureId, 0L, 0L, user, overrideSecurity);
    if (fu instanceof ForestUpdate.Full) {
      return ((ForestUpdate.Full) fu).getForest();
    } else {
      throw new IllegalStateException("non-full update to full update request for " + structureId);
    }
  }

  public ForestVersion getForestVersion(Long structureId, int version, User user, boolean overrideSecurity) throws StructureException {
    // Versions below 1 are rejected. A cache miss rebuilds the version through getForestVersion0,
    // and a StructureException thrown there is unwrapped and rethrown as it is. Without override
    // the result is filtered for the user, and a null result means the version is not visible to
    // them.
    check();
    checkStructure(structureId, null, user, overrideSecurity);
    if (version < 1) {
      throw new StructureException(StructureError.VERSION_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    }
    ForestVersion rawVersion;
    try {
      rawVersion = myVersionCache.get(new VersionKey(structureId, version));
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof StructureException) {
        throw (StructureException)cause;
      } else {
        logger.warn("Error loading forest version into cache", cause);
        throw new StructureException(StructureError.GENERIC_ERROR);
      }
    }
    if (overrideSecurity)
        return rawVersion; // no need to filter anything
    HistoryEntryVisibilityFilter filter = new HistoryEntryVisibilityFilter(myHelper, user, null);
    ForestVersion filtered = filter.filterVersion(rawVersion);
    if (filtered == null)
        throw new StructureException(StructureError.VERSION_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    return filtered;
  }

  /**
   * Rebuilds the forest at target.version from the nearest starting point: the latest forest or a
   * cached version of the same structure. History is replayed forward or inverted backward from
   * there. Example: latest 50, cached 20 and target 23 give distances 3 and 27, so the rebuild
   * starts at 20 and applies 21..23.
   */
  private ForestVersion getForestVersion0(VersionKey target) throws StructureException {
    ForestData data = getOrNull(myForestCache, target.structure);
    if (data == null) {
      throw new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    }
    int latest = data.forest.getVersion();
    if (target.version > latest) {
      throw new StructureException(StructureError.VERSION_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    }
    VersionKey closest = new VersionKey(target.structure, latest);
    final Forest forest;
    final Forest source;
    // Choosing the start and reading its forest happen under the cache lock so the chosen key is
    // still present when accessed. Ties between equally close keys go to the second argument of
    // closest.
    synchronized (myVersionCache.getLock()) {
      closest = target.closest(myVersionCache.floorKey(target), closest);
      closest = target.closest(myVersionCache.ceilingKey(target), closest);
      if (closest.version == latest) {
        source = data.forest.getForest();
      } else {
        source = myVersionCache.access(closest).fullForest;
      }
    }
    // The start forest is copied because it is the cached latest forest or a cached version, and
    // the replay mutates it.
    forest = source.copy();
    final boolean asc = closest.version < target.version;
    final HistoryEntry[] change = {null};
    final StructureException[] thrown = {null};
    // Ascending scans (closest.version, target]; descending scans [target, closest] from the top.
    // Example: cached 25, target 23: inverses of 25 and 24 are applied, then at 23 the entry is
    // only recorded, because the state after change 23 is wanted.
    int fromVersion = asc ? closest.version + 1 : target.version;
    int toVersion = Math.max(closest.version, target.version);
    queryVersions(target.structure, fromVersion, toVersion, !asc, new HistoryEntryVisitor() {
      public boolean visit(HistoryEntry entry) {
        assert asc ? entry.version <= target.version : entry.version >= target.version;
        if (entry.version == target.version) {
          change[0] = entry;
          if (!asc) return false;
        }
        try {
          if (asc) HistoryUtil.apply(forest, entry);
          else HistoryUtil.applyInverse(forest, entry);
          return entry.version != target.version;
        } catch (StructureException e) {
          thrown[0] = e;
          return false;
        }
      }
    });
    if (thrown[0] != null) throw thrown[0];
    // No history entry with exactly the target version was met, for example a version number
    // history does not contain.
    if (change[0] == null) {
      throw new StructureException(StructureError.VERSION_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    }
    // For each anchor present (> 0), the ForestVersion gets the preceding siblings of that issue
    // in the rebuilt forest, followed by the issue itself.
    LongArray siblingsFrom = null;
    LongArray siblingsTo = null;
    if (change[0].afterFrom > 0) {
      siblingsFrom = forest.getPrecedingSiblings(change[0].afterFrom);
      siblingsFrom.add(change[0].afterFrom);
    }
    if (change[0].afterTo > 0) {
      siblingsTo = forest.getPrecedingSiblings(change[0].afterTo);
      siblingsTo.add(change[0].afterTo);
    }
    return new ForestVersion(forest, change[0], siblingsFrom, siblingsTo);
  }

  /**
   * Inside an updateForest callback this reuses the thread's backend instead of starting a
   * separate backend execution.
   */
  private <T> T execute(StructureBackendOperation<T> op) {
    StructureBackend backend = BACKEND.get();
    if (backend != null) {
      return op.operation(backend);
    } else {
      return myBackend.execute(op);
    }
  }

  /**
   * Loads every structure once. Entries lacking an id or a forest are left out of both the map and
   * the index. The index and the recent list, in load order, are replaced as a whole under the
   * index lock. The loaded forests only feed the index; myForestCache fills lazily. Permission
   * results are cleared at the end.
   */
  private void start0() {
    myBackend.execute(new StructureBackendOperation<Object>() {
      @Override
      public Object operation(StructureBackend backend) {
        final List<StructureBackend.FullStructureData> structures = backend.loadStructures();
        myStructures.updateMap(new La<Map<Long, ImmutableStructureBean>, Void>() {
          @Override
          public Void la(Map<Long, ImmutableStructureBean> map) {
            for (StructureBackend.FullStructureData fsd : structures) {
              Long structureId = fsd.structure.getId();
              if (structureId != null && fsd.forest != null)
                map.put(structureId, new ImmutableStructureBean(fsd.structure));
            }
            return null;
          }
        });
        synchronized (myIndexesLock) {
          IssueStructureMap.Builder indexBuilder = new IssueStructureMap.Builder();
          LongArray updatedList = new LongArray();
          for (StructureBackend.FullStructureData fsd : structures) {
            Long structureId = fsd.structure.getId();
            if (structureId == null || fsd.forest == null) continue;
            updatedList.add(structureId);
            LongList issues = fsd.forest.getForest().getIssues();
            for (int i = 0; i < issues.size(); i++) {
              long issue = issues.get(i);
              indexBuilder.put(issue, structureId);
            }
          }
          myIssueIndex.replaceFrom(indexBuilder);
          myRecentStructures = updatedList;
        }
        return null;
      }
    });

    if (Util.VERIFY_INTEGRITY)
        verifyIndex();
    myPermissions.clear();
  }

  /**
   * Polls up to 10 times for the validation component, sleeping 1 s after each of the first 9
   * misses, so at most about 9 s. The license manager's validation-in-progress flag is reset in
   * finally, even when validate throws.
   */
  private void start1() {
    if (myTestMode) return;
    StructureValidationManager validator = null;
    try {
      for (int i = 0; i < 10; i++) {
        validator = (StructureValidationManager) ComponentAccessor.getOSGiComponentInstanceOfType(StructureValidationManager.class);
        if (validator != null) break;
        if (i < 9) {
          logger.warn(this + " waiting for validator [" + (i + 1) + "]");
          Thread.sleep(1000);
        }
      }
    } catch (Exception e) {
      logger.info(this + " cannot retrieve validator", e);
    }
    if (validator == null) {
      logger.error(this + ": no validator");
      return;
    }

    myLicenseManager.setValidationInProgress(true);
    try {
      validator.validate();
    } catch (Exception e) {
      logger.error(this + ": validator error", e);
    } finally {
      myLicenseManager.setValidationInProgress(false);
    }
  }

  /**
   * When the user-name migration job is started, that job runs the Schema 2.0 migration after
   * itself. Otherwise the Schema 2.0 migration is resumed directly.
   */
  private void start2() {
    if (myTestMode) return;
    if (!maybeMigrateHistoryUserNamesToUserKeys()) {
      maybeMigrateHistoryToSchema20();
    }
  }

  private boolean maybeMigrateHistoryToSchema20() {
    // A null from the helper means no migrator is available, and nothing runs.
    final Schema20Migrator migrator = myHelper.instantiate(Schema20Migrator.class);
    if (migrator == null) {
      return false;
    }

    return migrator.resumeMigration(new Schema20Migrator.MigrationController() {
      // Starts at 0, so the first migrationChangedDatabase call invalidates the cache at once.
      // Later calls invalidate at most once per 60 s.
      long myLastTimeCachesInvalidated = 0;

      public void migrationStarted() {
        // Published so stop() can stop it and isHistorySchemaMigrationInProcess reports it.
        mySchema20Migrator = migrator;
      }

      public void migrationFinished(boolean success) {
        mySchema20Migrator = null;
        if (myStopped.get()) return;
        // Rebuilt versions may be based on history as it was before migration, so they are dropped
        // once it ends, unless the manager has stopped.
        myVersionCache.invalidateAll();
      }

      public void migrationChangedDatabase(long totalTransactions) {
        if (myStopped.get()) return;
        long now = System.currentTimeMillis();
        if (now - myLastTimeCachesInvalidated > 60000L) {
          myVersionCache.invalidateAll();
          myLastTimeCachesInvalidated = now;
        }
      }
    });
  }

  private boolean maybeMigrateHistoryUserNamesToUserKeys() {
    // Asks the backend whether history still holds user names. Anything but TRUE means no job is
    // scheduled and false is returned.
    Boolean historyMigrationNeeded = execute(new StructureBackendOperation<Boolean>() {
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        return UserNameToUserKeyMigrator.isHistoryMigrationNeeded(backend);
      }
    });
    if (!Boolean.TRUE.equals(historyMigrationNeeded)) {
      // history doesn't need migration
      return false;
    }
    try {
      // The job is its own backend operation: doJob passes itself to execute. When the migration
      // changed data, the job drops cached versions, then chains the Schema 2.0 migration. It does
      // nothing more if the manager stopped meanwhile.
      class MigrationJob extends SystemStructureJob implements StructureBackendOperation<Boolean> {
        protected void doJob() throws Exception {
          Boolean changed = BackendBasedStructureManager.this.execute(this);
          if (myStopped.get()) return;
          if (Boolean.TRUE.equals(changed)) {
            myVersionCache.invalidateAll();
          }
          maybeMigrateHistoryToSchema20();
        }

        public Boolean operation(StructureBackend backend) throws DataAccessException {
          return UserNameToUserKeyMigrator.maybeMigrateHistory(backend);
        }
      }
      // Submitting under "system" records the job id, which isUserNameMigrationRunning polls. A
      // submission failure returns false, so start2 falls back to the Schema 2.0 migration.
      final long jobId = myJobManager.execute(new MigrationJob(), "system");
      myUserNameMigrationJobId = jobId;
    } catch (StructureJobException e) {
      logger.warn(this + " cannot execute job", e);
      return false;
    }
    return true;
  }

  @Override
  public boolean isAccessible(Long structureId, User user, PermissionLevel requiredLevel, boolean overrideSecurity) {
    // An unknown id is inaccessible even with override.
    check();
    ImmutableStructureBean structure = myStructures.get(structureId);
    if (structure == null) return false;
    return overrideSecurity || isAccessible(structure, user, requiredLevel);
  }

  @Override
  public boolean isArchived(Long structureId) throws StructureException {
    check();
    ImmutableStructureBean structure = myStructures.get(structureId);
    if (structure == null) throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
    return structure.isArchived();
  }

  @Override
  public boolean hasStructuresWithIssues() {
    check();
    synchronized (myIndexesLock) {
      return !myIssueIndex.isEmpty();
    }
  }

  @Override
  public int indexOfIssueInAnyStructure(LongList issueIds) {
    check();
    if (issueIds == null || issueIds.isEmpty()) return -1;
    synchronized (myIndexesLock) {
      int len = issueIds.size();
      for (int i = 0; i < len; i++) {
        long issue = issueIds.get(i);
        if (myIssueIndex.hasStructures(issue))
          return i;
      }
      return -1;
    }
  }

  @Override
  @NotNull
  public List<Structure> getRecentlyUpdatedStructures(User user, PermissionLevel requiredLevel, int maxCount) {
    // Walks the recent list, most recent first, skipping ids no longer loaded, archived structures
    // and those below requiredLevel. It stops after maxCount results; a non-positive maxCount
    // returns an empty list.
    check();
    if (!myHelper.isStructureAvailableToUser(user))
      return Collections.emptyList();
    if (maxCount <= 0)
      return Collections.emptyList();
    Map<Long, ImmutableStructureBean> map = myStructures.currentMap();
    ArrayList<Structure> r = new ArrayList<Structure>();
    for (LongIterator recentIterator : myRecentStructures) {
      long id = recentIterator.value();
      ImmutableStructureBean bean = map.get(id);
      if (bean == null) continue;
      if (bean.isArchived())
        continue;
      if (!isAccessible(bean, user, requiredLevel))
        continue;
      r.add(wrap(bean.toBean()));
      if (r.size() >= maxCount)
        break;
    }
    return r;
  }

  public void addListener(StructureListener listener) {
    // Nulls are ignored; the same listener added twice is notified twice.
    if (listener == null) return;
    myListeners.add(listener);
  }

  public void removeListener(StructureListener listener) {
    if (listener != null)
      myListeners.remove(listener);
  }

  @Override
  public void addListener(SequentialStructureListener<?> listener) {
    if (listener == null) return;
    // Each registration gets its own dispatcher, with its own event queue and dispatch lock.
    mySequentialListeners.add(new SequentialListenerDispatcher(listener));
  }

  @Override
  public void removeListener(SequentialStructureListener<?> listener) {
    // Removes every dispatcher wrapping an equal listener. Removing during the loop is allowed
    // because the copy-on-write list iterates a snapshot.
    if (listener == null) return;
    for (SequentialListenerDispatcher dispatcher : mySequentialListeners) {
      if (listener.equals(dispatcher.getListener()))
        mySequentialListeners.remove(dispatcher);
    }
  }

  @NotNull
  public Forest createForest() {
    return new ArrayForest();
  }

  @NotNull
  public Forest createForest(@NotNull LongList issues, @NotNull IntList depths) {
    return new ArrayForest(issues, depths);
  }

  @Override
  public void deleteStructure(final Long id, @Nullable User user, boolean overrideSecurity) throws StructureException {
    if (id == null) return;
    check();
    myLicenseManager.checkWritable();

    if (overrideSecurity) {
      if (!myStructures.containsKey(id)) return;
    } else {
      if (!isAccessible(id, user, ADMIN, false)) {
        throw new StructureException(STRUCTURE_ADMIN_DENIED, id);
      }
    }

    myStructureCacheLocker.withLock(id, new StructureCallable<Boolean>() {
      @Override
      public Boolean call() {
        execute(new StructureBackendOperation<Object>() {
          @Override
          public Object operation(StructureBackend backend) throws DataAccessException {
            backend.deleteStructure(id, false);
            return null;
          }
        });
        myStructures.remove(id);
        return true;
      }
    });
    // The forest is looked up after the backend deletion through the cache loader. Its issues are
    // removed from the index for this id; if no forest comes back, the index is left as it is.
    ForestData data = getOrNull(myForestCache, id);
    if (data != null) {
      LongList issues = data.forest.getForest().getIssues();
      synchronized (myIndexesLock) {
        for (int i = 0; i < issues.size(); i++) {
          myIssueIndex.remove(issues.get(i), id);
        }
      }
    }
    invalidateCaches(id);
  }

  /**
   * The range (id, 0) to (id + 1, 0) spans every version key of this structure, since keys order
   * by structure then version and versions below 1 are never cached.
   */
  private void invalidateCaches(long id) {
    myForestCache.invalidate(id);
    myVersionCache.invalidateRange(new VersionKey(id, 0), new VersionKey(id + 1, 0));
    myPermissions.clear();
  }

  public void deleteAllStructures(User user) throws StructureException {
    // Only a Jira administrator may wipe all structures; there is no override, and a null user is
    // rejected. The null lock key is used for the bulk change.
    check();
    myLicenseManager.checkWritable();
    if (user == null || !myHelper.isAdmin(user))
      throw new StructureException(JIRA_ADMIN_DENIED);
    myStructureCacheLocker.withLock(null, new StructureCallable<Object>() {
      @Override
      public Object call() throws StructureException {
        execute(new StructureBackendOperation<Object>() {
          @Override
          public Object operation(StructureBackend backend) throws DataAccessException {
            backend.deleteAllStructures();
            return null;
          }
        });
        myStructures.updateMap(new La<Map<Long, ImmutableStructureBean>, Object>() {
          @Override
          public Object la(Map<Long, ImmutableStructureBean> map) {
            map.clear();
            return null;
          }
        });
        return null;
      }
    });
    synchronized (myIndexesLock) {
      myIssueIndex.clear();
    }
    invalidateCaches();
  }

  private void invalidateCaches() {
    myForestCache.invalidateAll();
    myVersionCache.invalidateAll();
    myPermissions.clear();
  }

  private boolean isAccessible(@Nullable ImmutableStructureBean structure, User user, PermissionLevel level) {
    // Null-safe: a missing bean is simply inaccessible.
    return structure != null && getPermission(structure, user).includes(level);
  }

  /**
   * Checks, in order: the structure exists; it is not archived when EDIT is wanted (this applies
   * even with override); the user has VIEW; the user has the wanted level. Denied ADMIN maps to
   * STRUCTURE_ADMIN_DENIED, any other level to STRUCTURE_EDIT_DENIED. The return value tells the
   * editing methods whether parent-issue permissions must be checked.
   */
  private boolean checkStructure(Long structureId, @Nullable PermissionLevel wanted, User user, boolean overrideSecurity) throws StructureException {
    ImmutableStructureBean bean = myStructures.get(structureId);
    if (bean == null) throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId, (String) null);
    if (EDIT == wanted && bean.isArchived()) throw new StructureException(ARCHIVED_STRUCTURE_EDIT_DENIED, structureId);
    if (!overrideSecurity) {
      PermissionLevel level = getPermission(bean, user);
      if (!level.includes(PermissionLevel.VIEW)) {
        throw new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
      }
      if (wanted != null && !level.includes(wanted)) {
        StructureError error = wanted == PermissionLevel.ADMIN ? STRUCTURE_ADMIN_DENIED : STRUCTURE_EDIT_DENIED;
        throw new StructureException(error, structureId);
      }
    }
    return bean.isEditRequiresParentIssuePermission();
  }

  @NotNull
  private ForestUpdate getForestUpdate0(ForestData data, Long structureId, Long version, Long root, User user, boolean overrideSecurity, boolean canCacheFilteredForest) throws StructureException {
    checkStopped();
    if (data == null) throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId, (String)null);
    assert data.forest.getStructureId() == structureId : data.forest + " " + structureId;
    long lastVersion = data.forest.getVersion();
    final boolean haveVersion = version != null && version > 0;
    if (haveVersion) {
      if (version == lastVersion) {
        return new ForestUpdate.Empty(structureId, lastVersion);
      }
      int knownUpdates = data.updateRecords.size();
      // A client ahead of the server, or too far behind, gives an index outside the list, and
      // falls through to a full update.
      int index = knownUpdates - Util.toInt(lastVersion - version);
      if (index >= 0 && index < knownUpdates) {
        List<ForestOp> relatedUpdates = data.updateRecords.subList(index, knownUpdates);
        if (overrideSecurity || isOpListVisible(relatedUpdates, user)) {
          // check if update is applicable to person's forest
          if (canBeAppliedToForestFilteredForRoot(relatedUpdates, root, data, user, overrideSecurity)) {
            return new ForestUpdate.Incremental(structureId, lastVersion, version, new ArrayList<ForestOp>(relatedUpdates));
          }
        }
      }
    }
    boolean copied = false;
    final boolean haveRoot = root != null && root > 0;
    Forest f;
    if (haveRoot) {
      // todo: optimize index access
      Issue issue = myHelper.getIssueManager().getIssueObject(root);
      StructureError issueError = null;
      if (issue == null) {
        issueError = ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
      } else if (!overrideSecurity) {
        // todo: cache access test?
        // todo: or we can go through flattened forest and do this more efficiently
        issueError = myHelper.getIssueError(issue, false, user);
      }
      // An inaccessible or missing root is logged and raised as an error tagged with both the
      // structure and the root issue.
      if (issueError != null) {
        String msg = "cannot retrieve structure for inaccessible root issue " + root;
        logger.info(msg);
        throw issueError.forStructure(structureId).forIssue(root).withMessage(msg);
      }
      f = data.forest.getForest().filterForIssue(root);
      copied = true;
    } else {
      f = data.forest.getForest();
    }
    // Only a plain override request outside a transaction uses the shared filtered forest. That
    // forest is the result of filtering with a null user and override, stored on the ForestData.
    // filteredLock makes concurrent requests wait for one computation.
    if (!haveVersion && !haveRoot && overrideSecurity && canCacheFilteredForest) {
      try {
        if (!data.filteredLock.tryLock(REASONABLE_FILTERING_TIME, TimeUnit.NANOSECONDS)) {
          throw new StructureLockingException("Timeout while accessing filtered forest for structure " + structureId);
        }
        try {
          long startNow = System.nanoTime();
          Forest filtered = data.filteredForest;
          // Reused while its age is within FILTERED_FOREST_LIFETIME, measured from the end of its
          // computation. Example: built at T, a request at T+4 min reuses it, one at T+6 min
          // rebuilds it.
          if (filtered != null && startNow - data.filteredForestTimestamp <= FILTERED_FOREST_LIFETIME) {
            f = filtered;
          } else {
            data.filteredForest = f = myHelper.filterForestForUser(f, null, true);
            long endNow = System.nanoTime();
            if (endNow - startNow > REASONABLE_FILTERING_TIME) {
              logger.warn("Filtering time for structure " + structureId + " is " + TimeUnit.NANOSECONDS.toMillis(endNow - startNow) + "ms");
            }
            data.filteredForestTimestamp = endNow;
          }
        } finally {
          data.filteredLock.unlock();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new StructureLockingException("Interrupted while accessing filtered forest for structure " + structureId, e);
      }
    } else {
      // A filter result that is a new object already counts as a copy; the same object returned
      // means the cached forest still needs copying below.
      Forest filtered = myHelper.filterForestForUser(f, user, overrideSecurity);
      if (filtered != f) {
        f = filtered;
        copied = true;
      }
    }
    if (!copied) {
      f = f.copy();
    }
    return new ForestUpdate.Full(structureId, lastVersion, f);
  }

  /**
   * With no root every op applies. A missing or inaccessible root, or a root not found after
   * position 0 of the current forest, returns false. Each op is then asked through its
   * ForestOpPeer whether it still fits the forest cut to that root. Any false forces a full
   * update.
   */
  private boolean canBeAppliedToForestFilteredForRoot(List<ForestOp> ops, Long root, ForestData data, User user, boolean overrideSecurity) {
    if (root == null || root <= 0) return true;
    // todo: optimize index access
    Issue issue = myHelper.getIssueManager().getIssueObject(root);
    if (issue == null || !overrideSecurity && myHelper.getIssueError(issue, false, user) != null) {
      logger.warn("cannot check update applicability for inaccessible root issue " + root);
      return false;
    }
    // todo: cache access test?
    // todo: or we can go through flattened forest and do this more efficiently
    if (data.forest.getForest().indexOf(root) <= 0) return false;
    for (ForestOp op : ops) {
      if (!ForestOpPeer.create(op).canBeAppliedToForestFilteredForRoot(root))
        return false;
    }
    return true;
  }

  /**
   * A single invisible op is enough to send a full, user-filtered forest instead of the op list.
   */
  private boolean isOpListVisible(List<ForestOp> updates, User user) {
    for (ForestOp op : updates) {
      if (!isOpVisibleToUser(op, user)) return false;
    }
    return true;
  }

  /**
   * An op with no anchor list is treated as invisible. Zero entries are skipped. Every other
   * anchor issue must report no error for this user.
   */
  private boolean isOpVisibleToUser(ForestOp op, User user) {
    LongList issues = op.getAnchorIssues();
    if (issues == null)
      return false; // sorry. ops without anchor issues are reserved for smart users
    for (int i = 0; i < issues.size(); i++) {
      long id = issues.get(i);
      if (id == 0) continue;
      if (myHelper.getIssueError(id, false, user) != null)
        return false;
    }
    return true;
  }


  /**
   * Calls myBackend.execute directly, not execute(), so the thread's transaction backend is not
   * reused. getForestVersion0's visitor returns false once it has the entry it needs.
   */
  public void queryVersions(long structure, int minVersion, int maxVersion, boolean descending,
    HistoryEntryVisitor visitor) throws StructureException
  {
    checkStopped();
    myBackend.execute(new StructureBackendOperation<Void>() {
      public Void operation(StructureBackend backend) throws DataAccessException {
        backend.queryVersions(structure, minVersion, maxVersion, descending, visitor);
        return null;
      }
    });
  }

  public boolean queryActivity(final HistoryQuery query, @Nullable final CancelHandle cancelHandle,
    final HistoryEntryVisitor visitor)
  {
    // Performs no per-user Jira filtering. The result is true only when the backend returns TRUE;
    // null counts as false.
    checkStopped();
    // no JIRA security
    return Boolean.TRUE.equals(myBackend.execute(new StructureBackendOperation<Boolean>() {
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        return backend.queryActivity(query, cancelHandle, visitor);
      }
    }));
  }

  public void validateLifecycle() {
    checkStopped();
    myBackend.validateLifecycle();
  }

  public boolean isHistorySchemaMigrationInProcess() {
    // True while the user-name job is running or a Schema 2.0 migrator is published.
    return isUserNameMigrationRunning() || mySchema20Migrator != null;
  }

  private boolean isUserNameMigrationRunning() {
    // Reads the volatile id once. A job that cannot be found or has FINISHED resets the id to 0;
    // any other state counts as running.
    long jobId = myUserNameMigrationJobId;
    if (jobId > 0) {
      StructureJob job = myJobManager.getJob(jobId);
      if (job == null || job.getState() == StructureJob.State.FINISHED)
        myUserNameMigrationJobId = 0;
      else
        return true;
    }
    return false;
  }

  public void waitForHistorySchemaMigrationFinished() throws StructureLockingException {
    // A running user-name migration fails fast with StructureLockingException, while a Schema 2.0
    // migration is waited for inside the migrator.
    if (isUserNameMigrationRunning()) {
      throw new StructureLockingException("Structure schema 2.3 migration process is in progress! Sorry, it takes some time. Please retry your operation later or check with your JIRA administrator.");
    }
    Schema20Migrator migrator = mySchema20Migrator;
    if (migrator != null) migrator.waitForMigrationFinished();
  }

  @Nullable
  public Forest getForestUnfiltered(@Nullable Long structureId) {
    ForestData data = getOrNull(myForestCache, structureId);
    return data == null ? null : data.forest.getForest().copy();
  }

  public void clearFilteredForestCache() {
    // Drops the shared filtered forest of every cached structure under the cache lock. The next
    // override request then filters again, whatever its age.
    synchronized (myForestCache.getLock()) {
      for (Long id : myForestCache.keySetSnapshot()) {
        ForestData data = myForestCache.access(id);
        if (data != null)
          data.filteredForest = null;
      }
    }
  }

  /**
   * A snapshot of one structure's forest. updateRecords holds the ops that led to its version,
   * oldest first, at most MAX_UPDATE_RECORDS once published. The filtered forest and its timestamp
   * are read and written under filteredLock.
   */
  private static class ForestData {
    final StoredForest forest;
    final List<ForestOp> updateRecords = new ArrayList<ForestOp>();
    final Lock filteredLock = new ReentrantLock();
    volatile Forest filteredForest;
    long filteredForestTimestamp;

    private ForestData(@NotNull StoredForest forest) {
      this.forest = forest;
    }
  }

  /**
   * A private working copy for one transaction. It wraps the current forest in a
   * ModifiedStoredForest and inherits its update records. newRecords collects this transaction's
   * ops.
   */
  private static class ChangedForestData extends ForestData {
    final List<ForestOp> newRecords = new ArrayList<ForestOp>();

    private ChangedForestData(ForestData copyFrom) {
      super(new ModifiedStoredForest(copyFrom.forest));
      updateRecords.addAll(copyFrom.updateRecords);
    }

    public ModifiedStoredForest modifiedForest() {
      return (ModifiedStoredForest)forest;
    }

    /**
     * Each recorded op moves the version up by one, which getForestUpdate0's record-to-version
     * arithmetic relies on.
     */
    public void record(ForestOp op) {
      newRecords.add(op);
      modifiedForest().incrementVersion();
    }

    public boolean hasChanges() {
      return modifiedForest().hasChanges();
    }
  }

  /**
   * Not thread-safe
   */
  private class WritingAccessor implements ForestAccessor {
    /**
     * Insertion order keeps saving, cache publication and change reports in the order structures
     * were first touched in the transaction.
     */
    private final Map<Long, ChangedForestData> myChangedStructures = new LinkedHashMap<Long, ChangedForestData>();
    /**
     * Non-null only while updateForest's backend callback runs; saveChanges rejects a null
     * backend.
     */
    private StructureBackend myBackend;
    private final User myUser;
    private final boolean myOverrideSecurity;
    /**
     * Both handlers are reused for every edit; each call clears them first through clear(), which
     * returns the handler.
     */
    private final RootPathCollectingEventHandler myVisitor = new RootPathCollectingEventHandler();
    private final MergeDecomposingEventHandler myMergeVisitor = new MergeDecomposingEventHandler();

    public WritingAccessor(User user, boolean overrideSecurity) {
      myUser = user;
      myOverrideSecurity = overrideSecurity;
    }

    /**
     * @return map of structure changes, or null if there are no changes
     */
    public Map<Long, StructureListener.StructureChanges> finished(boolean success) {
      Map<Long, StructureListener.StructureChanges> affectedMap = new LinkedHashMap<Long, StructureListener.StructureChanges>();
      synchronized (myForestCache.getLock()) {
        for (ChangedForestData forestData : myChangedStructures.values()) {
          if (success) {
            if (forestData.hasChanges()) {
              updateForestCache(forestData);
            }
          } else {
            myForestCache.invalidate(forestData.forest.getStructureId());
          }
        }
      }
      synchronized (myIndexesLock) {
        for (ChangedForestData forestData : myChangedStructures.values()) {
          if (success && forestData.hasChanges()) {
            updateStructureCache(forestData, affectedMap);
          }
        }
      }
      return affectedMap.isEmpty() ? null : Collections.unmodifiableMap(affectedMap);
    }

    private void updateStructureCache(ChangedForestData forestData,
      Map<Long, StructureListener.StructureChanges> affectedMap)
    {
      // recordStructureUse takes myIndexesLock again; Java monitors are reentrant, so holding it
      // here is allowed.
      assert Thread.holdsLock(myIndexesLock);
      ModifiedStoredForest forest = forestData.modifiedForest();
      long structureId = forest.getStructureId();
      recordStructureUse(structureId);
      boolean empty = true;
      for (ForestOp op : forestData.newRecords) {
        ForestOpPeer.create(op).updateIndex(myIssueIndex, structureId);
        if (!op.getAffectedIssues().isEmpty())
          empty = false;
      }
      // Structures whose ops touched no issues update the index but are left out of the listener
      // map.
      if (!empty) {
        int v0 = forest.getInitialVersion();
        int v1 = forest.getVersion();
        LazyStructureChanges changes = new LazyStructureChanges(v0, v1, forestData.newRecords);
        affectedMap.put(structureId, changes);
      }
    }

    /**
     * Publishes a fresh immutable ForestData, so no stale filtered forest carries over. Old and
     * new records are joined and the oldest trimmed. Example: 95 old plus 12 new is 107, so the
     * first 7 are removed.
     */
    private void updateForestCache(ChangedForestData forestData) {
      ModifiedStoredForest msf = forestData.modifiedForest();
      StoredForest sf = new StoredForest(msf.getStructureId(), msf.getVersion(), msf.getForest().makeImmutable());
      ForestData data = new ForestData(sf);
      data.updateRecords.addAll(forestData.updateRecords);
      data.updateRecords.addAll(forestData.newRecords);
      int excess = data.updateRecords.size() - MAX_UPDATE_RECORDS;
      if (excess > 0) {
        data.updateRecords.subList(0, excess).clear();
      }
      long structureId = forestData.forest.getStructureId();
      myForestCache.put(structureId, data);
    }

    private boolean hasChanges() {
      return !myChangedStructures.isEmpty();
    }

    @NotNull
    public ForestUpdate getForestUpdate(Long structureId, @Nullable Long version, @Nullable Long root) throws StructureException {
      checkStructure(structureId, null, myUser, myOverrideSecurity);
      ForestData forestData = myChangedStructures.get(structureId);
      if (forestData != null) {
        return BackendBasedStructureManager.this.getForestUpdate0(forestData, structureId, version, root, myUser, myOverrideSecurity, false);
      } else {
        return BackendBasedStructureManager.this.getForestUpdate(structureId, version, root, myUser, myOverrideSecurity);
      }
    }

    @Override
    @NotNull
    public Forest getForest(Long structureId) throws StructureException {
      // With no version and no root a Full update is expected; anything else is logged and
      // replaced by an empty forest.
      ForestUpdate fu = getForestUpdate(structureId, null, null);
      if (fu instanceof ForestUpdate.Full) {
        return ((ForestUpdate.Full)fu).getForest();
      } else {
        logger.warn("cannot retrieve forest for " + structureId);
        return new ArrayForest();
      }
    }

    public void setBackend(@Nullable StructureBackend backend) {
      myBackend = backend;
      if (backend != null)
        BACKEND.set(backend);
      else
        BACKEND.remove();
    }

    /**
     * Runs inside the backend callback right after the caller's transaction. Each structure with
     * changes is saved against its initial version, and the backend's new version is stored back.
     * Its ops are written as history with one timestamp, user key and sync instance shared by the
     * whole transaction. A history write error is only logged, so the saved forest stands.
     */
    public void saveChanges() {
      StructureBackend backend = myBackend;
      if (backend == null) throw new IllegalStateException("no backend");
      if (!hasChanges()) return;
      String userKey = StructureUtil.getUserKey(myUser);
      long timestamp = System.currentTimeMillis();
      Long syncInstanceId = ThreadLocals.getRunningSyncInstanceId();
      BulkIssueProjectResolver resolver = createResolver();

      for (ChangedForestData data : myChangedStructures.values()) {
        ModifiedStoredForest forest = data.modifiedForest();
        if (forest.hasChanges()) {
          int oldVersion = forest.getInitialVersion();
          int newVersion = backend.saveForest(forest, oldVersion);
          forest.setVersion(newVersion);
          long structure = forest.getStructureId();
          try {
              backend.saveHistory(structure, newVersion, timestamp, userKey, syncInstanceId, data.newRecords, resolver);
          } catch (DataAccessException e) {
              logger.warn("Error saving history", e.getCause());
          }
        } else if (VERIFY_INTEGRITY) {
          verifyNotChanged(forest);
        }
      }
    }

    private BackingOutBulkProjectResolver createResolver() {
      return new BackingOutBulkProjectResolver(myHelper.getIssueManager(), MAX_ISSUES_INDEX_LOOKUP_WHEN_SAVING_FOREST_CHANGE_COUNT, LongList.EMPTY);
    }

    /**
     * Logs any difference in version or forest between an unchanged working copy and the cached
     * forest; it never throws.
     */
    private void verifyNotChanged(ModifiedStoredForest forest) {
      long structureId = forest.getStructureId();
      ForestData vfd = getOrNull(myForestCache, structureId);
      if (vfd == null) {
        logger.error(BackendBasedStructureManager.this + " verification failed for structure " + structureId + ": no base forest");
      } else {
        int v1 = forest.getVersion();
        int v2 = vfd.forest.getVersion();
        if (v1 != v2) logger.error(BackendBasedStructureManager.this + " verification failed for structure " + structureId + ": v1=" + v1 + ", v2=" + v2);
        Forest f1 = forest.getForest();
        Forest f2 = vfd.forest.getForest();
        if (!f1.equals(f2)) logger.error(BackendBasedStructureManager.this + " verification failed for structure " + structureId + ": f1=" + f1 + ", f2=" + f2);
      }
    }

    /**
     * Parent 0 means top level and needs no check. A parent that is missing, or in a project not
     * enabled for Structure, blocks only a move under it (target true); leaving it is allowed.
     * Otherwise the user must be able to edit the parent, whether entering or leaving it.
     */
    public void validateParentChange(long structureId, long issue, long parentIssue, boolean target) throws StructureException {
      if (parentIssue == 0) return;
      Issue io = myHelper.getIssueManager().getIssueObject(parentIssue);
      if (io == null || !myHelper.getConfiguration().isProjectEnabled(io.getProjectObject())) {
        if (!target) return;
        throw new StructureException(FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS, structureId, issue,
          "cannot move under an issue that does not exist or belong to a project not enabled for Structure");
      }
      if (!myHelper.isIssueEditable(io, myUser)) {
        throw new StructureException(FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS, structureId, issue,
          "parent issue " + io.getKey() + " is not editable by the user (" + StructureUtil.username(myUser) + ')');
      }
    }

    @Override
    public boolean moveSubtree(Long structure, Long issue, Long under, Long after) throws StructureException {
      boolean checkParent = checkStructure(structure, PermissionLevel.EDIT, myUser, myOverrideSecurity);
      if (issue == null || issue <= 0) throw new StructureException(StructureError.ISSUE_MISSING_FROM_STRUCTURE, structure, issue);
      ChangedForestData forestData = changeStructure(structure);
      Forest f = forestData.forest.getForest();
      long lunder = nn(under, 0L);
      long lafter = nn(after, 0L);
      long parent = f.getParent(issue);
      if (!myOverrideSecurity && checkParent) {
        if (parent > 0)
          validateParentChange(structure, issue, parent, parent == lunder);
        if (lunder > 0 && parent != lunder)
          validateParentChange(structure, issue, lunder, true);
      }
      int index = f.indexOf(issue);
      int index0 = index;
      if (index < 0)
        return false;
      LongArray pathFrom = f.getParentPathForIndex(index);
      long afterFrom = f.getPrecedingSiblingForIndex(index);
      index = f.moveSubtreeAtIndex(index, lunder, lafter, myVisitor.clear());
      if (index < 0)
        return false;
      Forest movedForest = f.copySubtreeAtIndex(index);
      LongArray pathTo = f.getParentPathForIndex(index);
      int direction = 0;
      if (index > index0) direction = 1;
      else if (index < index0) direction = -1;
      forestData.record(new ForestOp.Move(issue, movedForest, pathFrom, afterFrom, pathTo, lafter, direction, myVisitor.getParents(), myVisitor.getAncestors()));
      return true;
    }

    @Override
    public boolean addIssue(Long structure, Long issue, Long under, Long after) throws StructureException {
      if (issue == null || issue <= 0) return false;
      boolean checkParent = checkStructure(structure, PermissionLevel.EDIT, myUser, myOverrideSecurity);
      ChangedForestData forestData = changeStructure(structure);
      Forest f = forestData.forest.getForest();
      if (f.indexOf(issue) >= 0)
        return moveSubtree(structure, issue, under, after);
      long lunder = nn(under, 0L);
      long lafter = nn(after, 0L);
      if (lunder > 0 && !myOverrideSecurity && checkParent) {
        validateParentChange(structure, issue, under, true);
      }
      Forest tree = new ArrayForest(issue);
      f.mergeForest(tree, lunder, lafter, myVisitor.clear());
      int index = f.indexOf(issue);
      assert index >= 0;
      LongArray path = f.getParentPathForIndex(index);
      forestData.record(new ForestOp.Add(tree, path, lafter, myVisitor.getParents(), myVisitor.getAncestors()));
      return true;
    }

    @Override
    @NotNull
    public Forest removeSubtree(Long structure, Long issue) throws StructureException {
      if (issue == null || issue <= 0) {
        return new ArrayForest();
      }
      boolean checkParent = checkStructure(structure, PermissionLevel.EDIT, myUser, myOverrideSecurity);
      ChangedForestData forestData = changeStructure(structure);
      Forest f = forestData.forest.getForest();
      long parent = f.getParent(issue);
      if (parent > 0 && !myOverrideSecurity && checkParent) {
        validateParentChange(structure, issue, parent, false);
      }
      int index = f.indexOf(issue);
      if (index < 0)
        return new ArrayForest();
      LongArray path = f.getParentPathForIndex(index);
      long after = f.getPrecedingSiblingForIndex(index);
      Forest removed = f.removeSubtreeAtIndex(index, myVisitor.clear()).makeImmutable();
      boolean success = !removed.isEmpty();
      if (success) {
        forestData.record(new ForestOp.Remove(issue, removed, path, after, myVisitor.getParents(), myVisitor.getAncestors()));
      }
      return removed;
    }

    @Override
    public void mergeForest(Long structure, Forest forest, Long under, Long after) throws StructureException {
      // todo: what about multiple parents problem?
      if (forest == null || forest.isEmpty()) return;
      boolean checkParent = checkStructure(structure, PermissionLevel.EDIT, myUser, myOverrideSecurity);
      ChangedForestData forestData = changeStructure(structure);
      Forest f = forestData.forest.getForest();
      long lunder = nnl(under);
      long lafter = nnl(after);
      if (checkParent && !myOverrideSecurity) {
        if (lunder > 0) {
          validateParentChange(structure, forest.getIssue(0), lunder, true);
        }
        // find duplicate issues
        // they indicate a move that impacts permissions
        LongListHashIndex index = new LongListHashIndex(f.getIssues());
        for (int i = 0; i < forest.size(); i++) {
          long movedIssue = forest.getIssue(i);
          int idx = index.indexOf(movedIssue);
          if (idx > 0) {
            idx = f.getParentIndex(idx);
            if (idx >= 0) {
              // validate removing this issue from its old parent
              validateParentChange(structure, movedIssue, f.getIssue(idx), false);
            }
          }
        }
      }
      f.mergeForest(forest, lunder, lafter, myMergeVisitor.clear());
      for (ForestOp op : myMergeVisitor.getForestOps(f)) {
        forestData.record(op);
      }
    }

    /**
     * The first touch copies the cached forest into a working copy; later edits in the same
     * transaction reuse it, so their ops accumulate. A structure whose forest cannot be loaded
     * raises STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.
     */
    private ChangedForestData changeStructure(Long structure) throws StructureException {
      ChangedForestData cfd = myChangedStructures.get(structure);
      if (cfd == null) {
        ForestData fd = getOrNull(myForestCache, structure);
        if (fd == null) {
          throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structure);
        }
        cfd = new ChangedForestData(fd);
        myChangedStructures.put(structure, cfd);
      }
      return cfd;
    }
  }

  private class ForestCacheEnv extends LRUCacheEnv<Long, ForestData> {
    @Override
    public ForestData loadValue(Long key) {
      if (key == null) return null;
      return execute(new StructureBackendOperation<ForestData>() {
        @Override
        public ForestData operation(StructureBackend backend) throws DataAccessException {
          StoredForest forest = backend.loadForest(key);
          return forest == null ? null : new ForestData(forest);
        }
      });
    }
  }

  /**
   * Orders by structure, then version, so floorKey and ceilingKey near a target land on the
   * neighbouring cached versions. closest then rejects neighbours that belong to another
   * structure.
   */
  private static class VersionKey implements Comparable<VersionKey> {
    public final long structure;
    public final int version;

    public VersionKey(long structure, int version) {
      this.structure = structure;
      this.version = version;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VersionKey that = (VersionKey) o;
      return structure == that.structure && version == that.version;
    }

    @Override
    public int hashCode() {
      return 719 * version + (int) (structure ^ (structure >>> 32));
    }

    @Override
    public int compareTo(VersionKey o) {
      if (structure < o.structure) return -1;
      if (structure > o.structure) return 1;
      if (version < o.version) return -1;
      if (version > o.version) return 1;
      return 0;
    }

    /**
     * Picks the key nearer in version. A null key or one from another structure scores -1 and is
     * ignored; a tie goes to k2. Example: target (5,10), k1 (5,8), k2 (5,13) gives distances 2 and
     * 3, so k1.
     */
    public VersionKey closest(VersionKey k1, VersionKey k2) {
      int d1 = k1 == null || k1.structure != structure ? -1 : Math.abs(version - k1.version);
      int d2 = k2 == null || k2.structure != structure ? -1 : Math.abs(version - k2.version);
      if (d1 < 0 && d2 < 0) return null;
      if (d1 < 0) return k2;
      if (d2 < 0) return k1;
      return d1 < d2 ? k1 : k2;
    }

    @Override
    public String toString() {
      return "VersionKey[" + structure + ", " + version + "]";
    }
  }

  private class VersionCacheEnv extends LRUCacheEnv<VersionKey, ForestVersion> {
    @Override
    public ForestVersion loadValue(VersionKey key) throws Exception {
      return getForestVersion0(key);
    }

    @Override
    public int getWeight(ForestVersion value) {
      return value.weight;
    }

    /**
     * Asks the cache to evict its eldest entry whenever the summed weights exceed
     * MAX_VERSION_CACHE_SIZE.
     */
    @Override
    public boolean removeEldestEntry(Map.Entry<VersionKey, ForestVersion> eldest, LinkedHashMap<VersionKey, ForestVersion> cache, int totalWeight) {
      return totalWeight > MAX_VERSION_CACHE_SIZE;
    }
  }

  /**
   * Adds ApplyStructure checks to the basic validation. A rule may not name its own structure. The
   * named structure must be ADMIN-accessible to the helper's current user. The chain of such rules
   * may not loop back.
   */
  private class StructurePermissionsValidator extends BasicPermissionsValidator {
    private StructurePermissionsValidator(StructurePluginHelper helper) {
      super(helper);
    }

    @Override
    protected StructureException.Builder error(StructureError error, Long entity) {
      return error.forStructure(entity);
    }

    @Override
    protected void checkApplicationRule(Long structureId, PermissionRule.ApplyStructure rule) throws StructureException {
      Long ancestorId = rule.getStructureId();
      if (ancestorId != null && ancestorId.equals(structureId)) {
        throw error(PERMISSION_RULE_APPLICATION_FORMS_CYCLE, structureId).withLocalizedMessage("s.manage.perm.error.application.self");
      }
      Structure ancestor = null;
      try {
        // getStructure raises only STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, which is rethrown with
        // a localized message naming the missing id.
        ancestor = getStructure(ancestorId, myHelper.getUser(), ADMIN, false);
      } catch (StructureException e) {
        if (e.getError() == STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
          throw error(e.getError(), ancestorId).withLocalizedMessage("s.manage.perm.error.nostructure", String.valueOf(ancestorId));
        }
      }
      checkForInheritanceCycle(structureId, ancestor);
    }

    /**
     * The path starts with the structure being edited (nothing for a new one) and grows as
     * ApplyStructure rules are followed. Example: editing 1 to apply 2, where 2 applies 3 and 3
     * applies 1, reaches 1 again with path {1,2,3}. That is reported as a cycle; if 2 applied 1
     * directly, the path {1,2} is reported as mutual.
     */
    private void checkForInheritanceCycle(Long structureId, Structure ancestor) throws StructureException {
      LinkedHashSet<Long> visited = Sets.newLinkedHashSet();
      if (structureId != null) {
        visited.add(structureId);
      }
      checkForInheritanceCycle(structureId, ancestor, visited, ancestor.getId());
    }

    private void checkForInheritanceCycle(Long descendantId, Structure ancestor, LinkedHashSet<Long> visited, long topDependency)
      throws StructureException
    {
      long ancestorId = ancestor.getId();
      // visited holds only the current path, since entries are removed on backtracking. Reaching a
      // structure twice through separate branches is therefore no cycle.
      if (!visited.add(ancestorId)) {
        throwPermissionApplicationCycleException(topDependency, descendantId, ancestorId, visited);
      }
      for (PermissionRule.ApplyStructure rule : Iterables.filter(ancestor.getPermissions(), PermissionRule.ApplyStructure.class)) {
        Structure grandpa = null;
        try {
          // Referenced structures are looked up with override, and lookup errors are ignored, so
          // rules naming missing structures end that branch.
          grandpa = getStructure(rule.getStructureId(), null, null, true);
        } catch (StructureException e) {
        }
        if (grandpa != null) {
          checkForInheritanceCycle(ancestor.getId(), grandpa, visited, topDependency);
        }
      }
      visited.remove(ancestorId);
    }

    private void throwPermissionApplicationCycleException(long originalStructureId, Long existingEdgeBegin, long existingEdgeEnd,
      LinkedHashSet<Long> endToBeginPath)
      throws StructureException
    {
      StructureException.Builder sb = error(StructureError.PERMISSION_RULE_APPLICATION_FORMS_CYCLE, originalStructureId);
      if (endToBeginPath.size() > 2) {
        throw sb.withLocalizedMessage("s.manage.perm.error.application.cycle",
          originalStructureId, existingEdgeEnd, existingEdgeBegin, endToBeginPath);
      } else {
        throw sb.withLocalizedMessage("s.manage.perm.error.application.mutual", originalStructureId);
      }
    }
  }

  /**
   * Two-phase delivery. notifyLocked runs inside the forest lock and queues the listener's
   * per-transaction result. notifyUnlocked drains the queue in order on whichever thread wins the
   * dispatch lock. The others return at once, since the winner re-checks the queue before letting
   * go.
   */
  public static class SequentialListenerDispatcher<T> {
    private final SequentialStructureListener<T> myListener;
    private final List<T> myPendingEvents = new ArrayList<T>();
    private final ReentrantLock myDispatchLock = new ReentrantLock();

    public SequentialListenerDispatcher(SequentialStructureListener<T> listener) {
      myListener = listener;
    }

    public void notifyLocked(Map<Long, StructureListener.StructureChanges> updatedStructures) {
      try {
        T result = myListener.onStructureChangedLocked(updatedStructures);
        // Null results are not queued, so a transaction that yields nothing causes no unlocked
        // callback.
        if (result != null) {
          synchronized (myPendingEvents) {
            myPendingEvents.add(result);
          }
        }
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error(this + " error calling " + myListener, e);
      }
    }

    public void notifyUnlocked() {
      // Set when the lock was released inside the loop. The finally block unlocks otherwise,
      // including after the early returns where the lock was never taken; the exception from that
      // unlock is swallowed.
      boolean unlocked = false;
      try {
        List<T> pendingEvents;
        synchronized (myPendingEvents) {
          if (myPendingEvents.isEmpty()) return;
          if (!myDispatchLock.tryLock()) return;
          pendingEvents = new ArrayList<T>(myPendingEvents);
          myPendingEvents.clear();
        }
        // Loops until a check under the queue monitor finds the queue empty, so events queued
        // during a callback go out in the next round on this thread.
        while (true) {
          try {
            myListener.onStructureChangedUnlocked(pendingEvents);
          } catch (ThreadDeath e) {
            throw e;
          } catch (Throwable e) {
            logger.error(this + " error calling " + myListener, e);
          }
          synchronized (myPendingEvents) {
            if (myPendingEvents.isEmpty()) {
              // release while holding the events monitor so that no pending event is left undispatched
              myDispatchLock.unlock();
              unlocked = true;
              break;
            }
            pendingEvents.clear();
            pendingEvents.addAll(myPendingEvents);
            myPendingEvents.clear();
          }
        }
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error(this + " error dispatching for " + myListener, e);
      } finally {
        try {
          if (!unlocked) myDispatchLock.unlock();
        } catch (Exception e) {}
      }
    }

    public SequentialStructureListener<T> getListener() {
      return myListener;
    }
  }

  /**
   * Counts structures, including archived ones, with security overridden, so the first report can
   * also start the manager. The structure with id 1 is left out of the parent-permission count.
   */
  private class MyStatisticSource implements StructureStatisticsManager.StatisticSource {
    @Override
    public void addStatistics(StatisticsReport report) {
      List<Structure> structures = getAllStructures(null, null, true, true);
      report.statistics.put("structureCount", (double)structures.size());
      int editRequiresParentPermCount = 0;
      int archivedCount = 0;
      int usingApplyRuleCount = 0;
      for (Structure s : structures) {
        if (s.isEditRequiresParentIssuePermission() && s.getId() != 1L) {
          editRequiresParentPermCount++;
        }
        if (s.isArchived()) {
          archivedCount++;
        }
        if (PermissionUtil.hasApplyRule(s.getPermissions())) {
          usingApplyRuleCount++;
        }
      }
      report.statistics.put("editRequiresParentPermCount", (double) editRequiresParentPermCount);
      report.statistics.put("archivedCount", (double) archivedCount);
      report.statistics.put("structuresWithApplyRule", (double) usingApplyRuleCount);
    }
  }
}
