/*
 * Builds forest sources for forest specs and keeps them in three caches: general, pinned and
 * clipboard. getForestSource checks access for secured specs, records structure usage, rewrites
 * text show-recent queries, picks a cache and loads on a miss through createSource. createSource
 * peels one layer of the spec at a time: transformation, security, title, then the base structure,
 * query, clipboard or history version. Transformed and titled layers embed the inner spec through
 * transient substructure-inserter generators, which resolve it through getForestSource again.
 * Removal from the general and pinned caches cancels in-flight generations, and remove,
 * clearCaches and clearUserCaches decide which entries are dropped.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effectbatch.EffectService;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.structure.history.ForestVersion;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.forest.gfs.GeneratingForestSource;
import com.almworks.jira.structure.forest.gfs.Generation;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.SecuredForestSource;
import com.almworks.jira.structure.forest.gfs.SubStructureInserter;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perfstats.observers.ForestUpdateObserver;
import com.almworks.jira.structure.perfstats.observers.ForestsStatsContainer;
import com.almworks.jira.structure.property.StructureUsageTracker;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.util.NoOpLock;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.ReadThroughCache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle-aware so that stopComponent can cancel running generations for every spec still held
 * in the general and pinned caches.
 */
public final class InMemoryForestService extends LifecycleAwareComponent implements ForestService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(InMemoryForestService.class);

  /**
   * Expiry-after-access defaults in milliseconds (30 minutes is 1,800,000). Each can be overridden
   * through the dark feature read in cacheSettings.
   */
  private static final long GENERAL_DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
  private static final long PINNED_DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
  /**
   * A value of -1 leaves the limit unset, because cacheSettings applies size only when it is zero
   * or more and concurrency only when it is at least 1.
   */
  private static final int DEFAULT_MAX_SIZE = -1;
  private static final int DEFAULT_CONCURRENCY = -1;
  private static final boolean DEFAULT_SOFT_VALUES = true;

  /**
   * Marks a transformed forest in getDisplayName; it is added at most once, however many
   * transformations are stacked.
   */
  private static final String TRANSFORM_NAME_SUFFIX = " (+)";

  private final RowManagerInternals myRowManager;
  private final ItemTracker myItemTracker;
  private final ItemResolver myItemResolver;
  private final StructureManagerInternals myStructureManager;
  private final SQuerySkeletonFactoryFacade mySQuerySkeletonFactoryFacade;
  private final GeneratorManagerInternals myGeneratorManager;
  private final ClipboardManager myClipboardManager;
  private final ForestAccessCache myForestAccessCache;
  private final HistoryRecorder myHistoryRecorder;
  private final HistoryService myHistoryService;
  private final EffectService myEffectService;
  private final UserManager myUserManager;
  private final ForestUpdateObserver myForestUpdateObserver;
  private final ManualAdjustmentService myManualAdjustmentService;
  private final GenerationManager myGenerationManager;
  private final StructureUsageTracker myUsageTracker;
  private final Pinger myPinger;
  private final ForestUpdateStatisticsCollector myForestUpdateStatisticsCollector;

  /**
   * Entries for specs that carry a filter-item transformation go to the pinned cache, which has a
   * shorter default expiry; clipboard specs use myClipboardCache; everything else uses the general
   * cache.
   */
  private final Cache<ForestSpec, ForestSource> myGeneralCache;
  private final Cache<ForestSpec, ForestSource> myPinnedCache;
  private final Cache<ForestSpec, ForestSource> myClipboardCache;

  /**
   * Only its read lock is taken in getForestSource, while a spec equal to the plain unsecured
   * structure spec is looked up.
   */
  private final ReadWriteLock myUnsecuredStructureLock = new ReentrantReadWriteLock();

  public InMemoryForestService(RowManagerInternals rowManager,
    ItemTracker itemTracker, ItemResolver itemResolver, StructureManagerInternals structureManager, GeneratorManagerInternals generatorManager,
    ClipboardManager clipboardManager, ForestAccessCache forestAccessCache, HistoryRecorder historyRecorder,
    HistoryService historyService, EffectService effectService, UserManager userManager,
    SyncToolsFactory syncToolsFactory, ForestUpdateObserver forestUpdateObserver,
    ForestsStatsContainer forestsStatsContainer, ExtensionService extensionService,
    ManualAdjustmentService manualAdjustmentService, GenerationManager generationManager, Pinger pinger,
    StructureUsageTracker usageTracker, ForestUpdateStatisticsCollector statisticsCollector)
  {
    myRowManager = rowManager;
    myItemTracker = itemTracker;
    myItemResolver = itemResolver;
    myStructureManager = structureManager;
    myGenerationManager = generationManager;
    myUsageTracker = usageTracker;
    mySQuerySkeletonFactoryFacade = new SQuerySkeletonFactoryFacade(extensionService, generatorManager, rowManager);
    myGeneratorManager = generatorManager;
    myClipboardManager = clipboardManager;
    myForestAccessCache = forestAccessCache;
    myHistoryRecorder = historyRecorder;
    myHistoryService = historyService;
    myEffectService = effectService;
    myUserManager = userManager;
    myForestUpdateObserver = forestUpdateObserver;
    myManualAdjustmentService = manualAdjustmentService;
    myPinger = pinger;
    myForestUpdateStatisticsCollector = statisticsCollector;

    // All three caches share this loader, so a miss in any of them builds the source through
    // createSource.
    Cache.Loader<ForestSpec, ForestSource> loader = key -> createSource(key);
    LocalCacheSettings.RemovalListener<ForestSpec, ForestSource> onRemove = this::onRemove;
    myGeneralCache =
      syncToolsFactory.getLocalCache("InMemoryForestService.general", cacheSettings("general", GENERAL_DEFAULT_TIMEOUT, onRemove), loader);
    myPinnedCache =
      syncToolsFactory.getLocalCache("InMemoryForestService.pinned", cacheSettings("pinned", PINNED_DEFAULT_TIMEOUT, onRemove), loader);
    // Built with only the loader, so onRemove is not registered for clipboard entries and their
    // removal does not cancel generation.
    myClipboardCache = new ReadThroughCache<>(loader);

    // Only the general and pinned caches are handed to the statistics container.
    forestsStatsContainer.setCaches(myGeneralCache, myPinnedCache);
  }

  @Override
  protected void stopComponent() {
    // A set is used so that a spec found in both caches has its generations cancelled once.
    Set<ForestSpec> specs = new HashSet<>();
    specs.addAll(myGeneralCache.getKeys());
    specs.addAll(myPinnedCache.getKeys());
    // Cancels with true, unlike onRemove, which cancels with false.
    specs.forEach(spec -> myGenerationManager.get(spec).forEach(g -> g.cancel(true)));
  }

  private static LocalCacheSettings<ForestSpec, ForestSource>
  cacheSettings(String type, long defaultTimeout, LocalCacheSettings.RemovalListener<ForestSpec, ForestSource> onRemove)
  {
    LocalCacheSettings<ForestSpec, ForestSource> settings = LocalCacheSettings.localCacheSettings();
    // A negative timeout from the dark feature turns expiry off; otherwise entries expire this
    // many milliseconds after last access.
    final long timeout = DarkFeatures.getLong(propKey(type, "timeout"), defaultTimeout);
    if(timeout >= 0)
      settings.expireAfterAccess(timeout, TimeUnit.MILLISECONDS);
    final int maxSize = DarkFeatures.getInteger(propKey(type, "maxSize"), DEFAULT_MAX_SIZE);
    if (maxSize >= 0)
      settings.maximumSize(maxSize);
    final int concurrency = DarkFeatures.getInteger(propKey(type, "concurrency"), DEFAULT_CONCURRENCY);
    if (concurrency >= 1)
      settings.concurrencyLevel(concurrency);
    // Soft values are on by default, so the JVM may reclaim cached sources under memory pressure.
    final boolean softValues = DarkFeatures.getBoolean(propKey(type, "softValues"), DEFAULT_SOFT_VALUES);
    if (softValues)
      settings.softValues();
    if (onRemove != null)
      settings.removalListener(onRemove);
    return settings;
  }

  private static String propKey(String type, String key) {
    // For example, type "pinned" and key "maxSize" give
    // "structure.forestService.cache.pinned.maxSize".
    return String.format("structure.forestService.cache.%s.%s", type, key);
  }

  @NotNull
  @Override
  public ForestSource getForestSource(@Nullable ForestSpec spec) throws StructureException {
    // A null spec is rejected with INVALID_PARAMETER before any cache is touched.
    if (spec == null)
      throw StructureErrors.INVALID_PARAMETER.withMessage("forest spec is null");
    // Checked before the cache lookup so that a source already cached for a secured spec is not
    // returned once the user has lost view access.
    if (spec.isSecured()) {
      validateSpec(spec);
    }
    // track structure usage, but do not track skeletons
    if (!spec.isSkeleton() && spec.getStructureId() != null) {
      myUsageTracker.touch(spec.getStructureId());
    }
    // this is a hacky fix for showRecent
    spec = fixShowRecent(spec);
    Cache<ForestSpec, ForestSource> cache = getCacheForSpec(spec);
    Lock lock = isUnsecuredStructure(spec) ? myUnsecuredStructureLock.readLock() : NoOpLock.INSTANCE;
    lock.lock();
    try {
      // On a miss the loader runs createSource, which may call getForestSource again for inner
      // specs.
      return cache.get(spec);
    } catch (Cache.LoadException e) {
      // Loader failures arrive wrapped; a StructureException is rethrown as it is, and any other
      // cause becomes GENERIC_ERROR with the wrapper's message.
      Throwable cause = e.getCause();
      if (cause instanceof StructureException) {
        throw (StructureException) cause;
      }
      throw StructureErrors.GENERIC_ERROR.causedBy(cause).withMessage(e.getMessage());
    } finally {
      lock.unlock();
    }
  }

  private static ForestSpec fixShowRecent(ForestSpec spec) {
    ForestSpec.SQuery sQuery = spec.getSQuery();
    // A show-recent query of type "text" is replaced by a jql query with an empty string, keeping
    // the rest of the spec.
    if (sQuery != null && sQuery.isShowRecent() && "text".equals(sQuery.getType())) {
      return ForestSpec.builder(spec).setSQuery("jql", "").build();
    }
    return spec;
  }

  private Cache<ForestSpec, ForestSource> getCacheForSpec(@NotNull ForestSpec spec) {
    // A clipboard session id takes precedence over a pinned item.
    if (spec.getClipboardSessionId() != null) {
      return myClipboardCache;
    } else if (hasPinnedItem(spec)) {
      return myPinnedCache;
    } else {
      return myGeneralCache;
    }
  }

  private static boolean hasPinnedItem(ForestSpec spec) {
    if (spec.isTransformed()) {
      // A spec counts as pinned when any of its transformations uses the filter-item module.
      for (ForestSpec.Transformation t : spec.getTransformations()) {
        if ("com.almworks.jira.structure:filter-item".equals(t.getModule())) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  private static boolean isUnsecuredStructure(ForestSpec spec) {
    // True only when the spec equals the canonical unsecured spec for its structure id; a titled,
    // transformed or secured spec for the same structure does not match.
    return spec.getStructureId() != null && spec.equals(ForestSpec.unsecuredStructure(spec.getStructureId()));
  }

  @NotNull
  private ForestSource createSource(ForestSpec spec) throws StructureException {
    // debug logging of created sources; clipboard specs are not logged
    if (spec.getClipboardSessionId() == null && logger.isDebugEnabled())
      logger.debug("Creating ForestSource for spec " + spec);

    // Fails with ACTING_USER_NOT_FOUND when the spec names a user key that no longer resolves, so
    // no source is built for a removed user.
    validateUser(spec.getUserKey());

    ForestSource result;

    result = createTransformingSource(spec);
    if (result != null)
      return result;

    result = createSecuredSource(spec);
    if (result != null)
      return result;

    assert !spec.isSecured() : spec;

    result = createTitledSource(spec);
    if (result != null)
      return result;

    result = createBaseSource(spec);
    if(result != null)
      return result;

    throw new IllegalArgumentException(String.valueOf(spec));
  }

  /**
   * A query takes precedence over a structure id. Without both, only a clipboard session yields a
   * source, otherwise null. A spec with a version is served from history and is not wrapped in a
   * generating source. The current structure is read with no access check, which is left to the
   * secured layer.
   */
  private ForestSource createBaseSource(ForestSpec spec) throws StructureException {
    ForestSource skeleton;
    if (spec.getSQuery() != null) {
      skeleton = mySQuerySkeletonFactoryFacade.parseQuery(spec.getSQuery());
    } else if (spec.getStructureId() == null) {
      String clipboardSessionId = spec.getClipboardSessionId();
      if (clipboardSessionId != null)
        return myClipboardManager.getForestSource(clipboardSessionId);
      else
        return null;
    } else if (spec.getVersion() != null) {
      return createHistoricalSource(spec);
    } else {
      skeleton = myStructureManager.getForestSourceNoAccessCheck(spec.getStructureId());
    }
    return generatedOrSkeleton(spec, skeleton);
  }

  @Nullable
  private ForestSource createTransformingSource(ForestSpec spec) throws StructureException {
    if(!spec.isTransformed())
      return null;
    ForestSource skeleton = createTransformedSkeleton(spec);
    return generatedOrSkeleton(spec, skeleton);
  }

  @Nullable
  private ForestSource createTitledSource(ForestSpec spec) throws StructureException {
    if(!spec.hasTitle())
      return null;
    ForestSource skeleton = createTitledSkeleton(spec);
    return generatedOrSkeleton(spec, skeleton);
  }

  /**
   * A skeleton spec gets the raw skeleton; any other spec gets a GeneratingForestSource that runs
   * the skeleton's generators for this spec.
   */
  private ForestSource generatedOrSkeleton(ForestSpec spec, ForestSource skeleton) {
    if (spec.isSkeleton())
      return skeleton;
    else
      return new GeneratingForestSource(myRowManager, myItemTracker, myItemResolver, myStructureManager,
        myForestAccessCache, myHistoryRecorder, myEffectService, myForestUpdateObserver, myManualAdjustmentService,
        myGenerationManager, myPinger, myForestUpdateStatisticsCollector, skeleton, spec);
  }

  @Nullable
  private ForestSource createSecuredSource(ForestSpec spec) throws StructureException {
    if(!spec.isSecured())
      return null;
    validateSpec(spec);
    final ForestSpec unsecuredSpec = spec.getUnsecured();
    getForestSource(unsecuredSpec);
    String userKey = spec.getUserKey();
    return new SecuredForestSource(userKey, myItemTracker, myItemResolver, myForestAccessCache, myRowManager,
      myStructureManager, spec, () -> {
      try {
        validateSpec(spec); // will fail if user no longer has access
        return getForestSource(unsecuredSpec);
      } catch (StructureException e) {
        return EmptyForestSource.EMPTY;
      } }, myGenerationManager);
  }

  private void validateSpec(ForestSpec spec) throws StructureException {
    ApplicationUser user = validateUser(spec.getUserKey());
    validateStructureAccess(spec.getStructureId(), user);
  }

  @Nullable
  private ApplicationUser validateUser(String userKey) throws StructureException {
    ApplicationUser user = null;
    if (userKey != null) {
      user = myUserManager.getUserByKey(userKey);
      if (user == null) {
        throw InternalErrors.ACTING_USER_NOT_FOUND.forItem(CoreIdentities.user(userKey)).withoutMessage();
      }
    }
    return user;
  }

  /**
   * A spec with no structure id passes; otherwise the user needs at least VIEW, and lacking it
   * gives the same error as a missing structure.
   */
  private void validateStructureAccess(Long structureId, ApplicationUser user) throws StructureException {
    if(structureId == null)
      return;
    PermissionLevel level = myStructureManager.getStructurePermission(structureId, user);
    if (!level.includes(PermissionLevel.VIEW))
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
  }

  /**
   * The skeleton has two root rows in order: an inserter that brings in the forest of the spec
   * before the last transformation, then a transient generator made from the last transformation's
   * module and parameters. Deeper transformations are reached through the inserter, which loads
   * the inner spec, itself transformed, in turn.
   */
  private ForestSource createTransformedSkeleton(ForestSpec spec) throws StructureException {
    ForestSpec sourceSpec = spec.getLastTransformedSpec();
    ForestSpec.Transformation transformation = spec.getLastTransformation();
    assert sourceSpec != null;
    assert transformation != null;
    long ssGenId = createStructureInserterForDecoration(sourceSpec);
    long tfGenId = myGeneratorManager.createTransientGenerator(transformation.getModule(), transformation.getParams());
    SimpleForestSource skeleton = new SimpleForestSource(myRowManager, true);
    ItemForest fragment = new ItemForestBuilderImpl()
      .nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-generator", ssGenId))
      .nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-generator", tfGenId))
      .build();
    skeleton.apply(new ForestAction.Add(fragment, 0, 0, 0));
    return new ImmutableForestSource(skeleton);
  }

  /**
   * The skeleton holds one row for the structure itself, with the inserter for the untitled spec
   * nested under it as its child, so the title row sits above the structure's forest.
   */
  private ForestSource createTitledSkeleton(ForestSpec spec) throws StructureException {
    ForestSpec sourceSpec = spec.withoutTitle();
    Long structureId = sourceSpec.getStructureId();
    assert structureId != null;
    long genId = createStructureInserterForDecoration(sourceSpec);
    SimpleForestSource skeleton = new SimpleForestSource(myRowManager, true);
    ItemForest fragment = new ItemForestBuilderImpl()
      .nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-structure", structureId), 1)
      .nextLevel()
      .nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-generator", genId))
      .build();
    skeleton.apply(new ForestAction.Add(fragment, 0, 0, 0));
    return new ImmutableForestSource(skeleton);
  }

  /**
   * The inserter receives the spec in REST form together with its user key and secured flag, so
   * the inner forest is resolved with the same access rules as the outer spec. It uses row id 0
   * and reuseRows true.
   */
  private long createStructureInserterForDecoration(ForestSpec spec) throws StructureException {
    SubStructureInserter.Parameters ssParams = new SubStructureInserter.Parameters();
    ssParams.forestSpec = spec.toRest();
    ssParams.security = new SubStructureInserter.Security();
    ssParams.security.userKey = spec.getUserKey();
    ssParams.security.secured = spec.isSecured();
    ssParams.rowId = 0L;
    ssParams.reuseRows = true;
    return myGeneratorManager.createTransientGenerator("com.almworks.jira.structure:inserter-substructure", StructureUtil.toMap(ssParams));
  }

  /**
   * Both checks are guards for direct calls; from createBaseSource structure id and version are
   * already known to be set.
   */
  private ForestSource createHistoricalSource(ForestSpec spec) throws StructureException {
    final Long structureId = spec.getStructureId();
    final Integer version = spec.getVersion();
    if (structureId == null)
      throw StructureErrors.INVALID_PARAMETER.withMessage("structureId must not be null");
    if (version == null)
      throw StructureErrors.INVALID_PARAMETER.withMessage("version must not be null");
    // The history lookup runs inside StructureAuth.sudo. The version pairs a new runtime signature
    // with the history entry's version, and HardRef keeps the immutable snapshot strongly
    // referenced by the wrapper.
    return StructureAuth.sudo((StructureCallable<ForestSource>) () -> {
      ForestVersion fv = myHistoryService.getForestVersion(structureId, version);
      return TransformingForestSourceWrapper.wrap(myItemTracker, myRowManager, myItemResolver, spec,
        new ForestSourceSource.HardRef(new ImmutableForestSource(new VersionedForest(fv.forest, new DataVersion(StructureUtil.createRuntimeSignature(), fv.entry.getVersion())))),
        myGenerationManager);
    });
  }

  /**
   * Drops the spec and every cached spec built on it through transformations, from all three
   * caches.
   */
  public void remove(ForestSpec spec) {
    removeDescendingSpecs(myGeneralCache, spec);
    removeDescendingSpecs(myPinnedCache, spec);
    removeDescendingSpecs(myClipboardCache, spec);
  }

  private void removeDescendingSpecs(Cache<ForestSpec, ForestSource> cache, ForestSpec spec) {
    List<ForestSpec> invalidate = null;
    // Keys are gathered first and invalidated after the scan, so the key collection is not changed
    // while it is iterated.
    for(ForestSpec keySpec : cache.getKeys()) {
      if(descendsFrom(keySpec, spec))
        invalidate = Util.createOrAppend(invalidate, keySpec);
    }
    invalidate(cache, invalidate);
  }

  /**
   * Walks down the chain of last-transformed specs until getLastTransformedSpec returns null; for
   * example, A with transformations t1 and t2 goes through A+t1+t2, then A+t1, then A, and matches
   * A.
   */
  private boolean descendsFrom(ForestSpec spec, ForestSpec ancestor) {
    while(spec != null) {
      if(spec.equals(ancestor))
        return true;
      spec = spec.getLastTransformedSpec();
    }
    return false;
  }

  /**
   * A null list, left when nothing matched, invalidates nothing.
   */
  private <T> void invalidate(Cache<T, ?> cache, Collection<? extends T> keys) {
    if(keys != null)
      for(T key : keys)
        cache.invalidate(key);
  }

  @NotNull
  @Override
  public String getDisplayName(@Nullable ForestSpec spec) {
    if(spec == null) {
      return getDefaultStructureName();
    } else try {
      return spec.accept(new ForestSpec.Visitor<String>() {
        public String visitStructure(ForestSpec structureSpec) throws StructureException {
          return myStructureManager.getStructure(structureSpec.getStructureId(), PermissionLevel.VIEW).getName();
        }

        public String visitSQuery(ForestSpec querySpec) throws StructureException {
          return StructureUtil.getText(null, StructureAuth.getUser(), "s.common.query");
        }

        // Uses the untransformed spec's name and appends the suffix only if absent, so "Backlog"
        // with two transformations becomes "Backlog (+)", not "Backlog (+) (+)".
        public String visitTransformation(ForestSpec transformSpec) throws StructureException {
          String name = transformSpec.getUntransformedSpec().accept(this);
          if(!name.endsWith(TRANSFORM_NAME_SUFFIX))
            name = name + TRANSFORM_NAME_SUFFIX;
          return name;
        }

        public String visitSecured(ForestSpec secured) throws StructureException {
          // A secured spec shows the name of its unsecured spec.
          return secured.getUnsecured().accept(this);
        }

        @Override
        public String visitClipboard(ForestSpec clipboardSpec) throws StructureException {
          return StructureUtil.getText(null, StructureAuth.getUser(), "s.common.clipboard");
        }
      });
    } catch(StructureException e) {
      logger.warn("error retrieving forest name", e);
      return getDefaultStructureName();
    }
  }

  @NotNull
  private static String getDefaultStructureName() {
    return StructureUtil.getText(null, StructureAuth.getUser(), "s.common.structure");
  }

  @Override
  public void clearCaches() {
    // Invalidating the general and pinned caches fires onRemove for their entries, cancelling
    // their generations.
    myGeneralCache.invalidateAll();
    myPinnedCache.invalidateAll();
    myClipboardCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  @Override
  public void clearUserCaches(@NotNull final String userKey) {
    // The whole scan runs inside StructureAuth.sudo, including the structure lookups made by
    // isGfsWithOwner.
    StructureAuth.sudo((SimpleCallable<Void>) () -> {
      clearUserCache(myGeneralCache, userKey);
      clearUserCache(myPinnedCache, userKey);
      clearUserCache(myClipboardCache, userKey);
      return null;
    });
  }

  private void clearUserCache(@NotNull Cache<ForestSpec, ForestSource> cache, @NotNull String userKey) {
    List<ForestSpec> invalidate = null;
    for(ForestSpec spec : cache.getKeys()) {
      // Drops specs acting as this user and specs whose structure this user owns.
      if(userKey.equals(spec.getUserKey()) || isGfsWithOwner(userKey, spec))
        invalidate = Util.createOrAppend(invalidate, spec);
    }
    invalidate(cache, invalidate);
  }

  private boolean isGfsWithOwner(String userKey, ForestSpec spec) {
    long structureId = StructureUtil.nnl(spec.getStructureId());
    // A zero structure id is not looked up and never counts as owned.
    if (structureId == 0)
      return false;
    try {
      ApplicationUser owner = myStructureManager.getStructure(structureId, null).getOwner();
      return owner != null && Objects.equals(owner.getKey(), userKey);
    } catch (StructureException e) {
      return false;
    }
  }

  /**
   * Registered on the general and pinned caches, so eviction, expiry and invalidation there all
   * cancel the removed source's current generation.
   */
  private void onRemove(LocalCacheSettings.RemoveEvent<ForestSpec, ForestSource> event) {
    cancelGeneration(event.getValue());
  }

  private void cancelGeneration(ForestSource fs) {
    // Only generating sources carry a generation; other sources, and a generating source with no
    // current generation, are left alone, and cancel(false) is used.
    if (fs instanceof GeneratingForestSource) {
      Generation generation = ((GeneratingForestSource) fs).getCurrentGeneration();
      if (generation != null)
        generation.cancel(false);
    }
  }
}
