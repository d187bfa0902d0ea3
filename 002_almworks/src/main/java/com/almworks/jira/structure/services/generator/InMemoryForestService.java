/*
 * Builds ForestSource objects for ForestSpec values and caches them. getForestSource checks access
 * for secured specs and rewrites show-recent text queries to an empty JQL query. It then picks one
 * of three caches: clipboard specs go to a read-through cache, specs carrying a filter-item
 * transformation go to a short-lived pinned cache, and all others go to the general cache. On a
 * miss, the shared loader calls createSource, which tries transformed or titled specs first, then
 * secured specs, then base sources. remove, clearCaches and clearUserCaches drop entries by
 * transformation ancestry, wholesale, or by user and structure owner.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilderImpl;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.SQueryParser;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services.generator.mockimpl.ImmutableForestSource;
import com.almworks.jira.structure.services.generator.mockimpl.SimpleForestSource;
import com.almworks.jira.structure.services.performance.audit.PerformanceObserver;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.StructureManagerInternals;
import com.almworks.jira.structure.services2g.history.ForestVersion;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.history.HistoryService;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.ReadThroughCache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryForestService implements ForestService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(InMemoryForestService.class);

  /**
   * Access-expiry defaults in milliseconds: 30 minutes for the general cache, 5 for the pinned
   * cache.
   */
  private static final long GENERAL_DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
  private static final long PINNED_DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
  /**
   * -1 means unset. cacheSettings applies a size only when it is at least 0, and a concurrency
   * only when it is at least 1.
   */
  private static final int DEFAULT_MAX_SIZE = -1, DEFAULT_CONCURRENCY = -1;
  private static final String DEFAULT_SOFT_VALUES = String.valueOf(true);

  /**
   * Appended once to the display name of any transformed forest.
   */
  private static final String TRANSFORM_NAME_SUFFIX = " (+)";

  private final RowManager myRowManager;
  private final ItemTracker myItemTracker;
  private final ItemResolver myItemResolver;
  private final StructureManagerInternals myStructureManager;
  private final SQueryParser mySQueryParser;
  private final GeneratorManager myGeneratorManager;
  private final ClipboardManager myClipboardManager;
  private final ForestPermissionsCache myForestPermissionsCache;
  private final HistoryRecorder myHistoryRecorder;
  private final HistoryService myHistoryService;
  private final EffectService myEffectService;
  private final UserManager myUserManager;
  private final Cache<ForestSpec, ForestSource> myGeneralCache;
  private final Cache<ForestSpec, ForestSource> myPinnedCache;
  private final Cache<ForestSpec, ForestSource> myClipboardCache;
  private final PerformanceObserver myPerformanceObserver;

  public InMemoryForestService(RowManager rowManager, ItemTracker itemTracker, ItemResolver itemResolver,
    StructureManagerInternals structureManager, SQueryParser sQueryParser, GeneratorManager generatorManager,
    ClipboardManager clipboardManager, ForestPermissionsCache forestPermissionsCache, HistoryRecorder historyRecorder,
    HistoryService historyService, EffectService effectService, UserManager userManager, SyncToolsFactory syncToolsFactory,
      PerformanceObserver performanceObserver)
  {
    myRowManager = rowManager;
    myItemTracker = itemTracker;
    myItemResolver = itemResolver;
    myStructureManager = structureManager;
    mySQueryParser = sQueryParser;
    myGeneratorManager = generatorManager;
    myClipboardManager = clipboardManager;
    myForestPermissionsCache = forestPermissionsCache;
    myHistoryRecorder = historyRecorder;
    myHistoryService = historyService;
    myEffectService = effectService;
    myUserManager = userManager;
    // One loader serves all three caches, so every cache builds its sources through createSource.
    Cache.Loader<ForestSpec, ForestSource> loader = new Cache.Loader<ForestSpec, ForestSource>() {
      @NotNull
      public ForestSource load(@NotNull ForestSpec spec) throws StructureException {
        return createSource(spec);
      }
    };
    myGeneralCache = syncToolsFactory.getLocalCache("InMemoryForestService.general", cacheSettings("general", GENERAL_DEFAULT_TIMEOUT), loader);
    myPinnedCache = syncToolsFactory.getLocalCache("InMemoryForestService.pinned", cacheSettings("pinned", PINNED_DEFAULT_TIMEOUT), loader);
    // The cast through the raw Cache type lets ReadThroughCache fill a Cache field. This cache
    // gets none of the expiry, size or soft-value settings.
    myClipboardCache = (Cache<ForestSpec, ForestSource>) (Cache) new ReadThroughCache<ForestSpec, ForestSource>(loader);
    myPerformanceObserver = performanceObserver;
    // Only the general and pinned caches are reported to the performance observer.
    performanceObserver.setCaches(myGeneralCache, myPinnedCache);
  }

  private static LocalCacheSettings<ForestSpec, ForestSource> cacheSettings(String type, long defaultTimeout) {
    LocalCacheSettings<ForestSpec, ForestSource> settings = LocalCacheSettings.localCacheSettings();

    // For example, the property structure.forestService.cache.general.timeout overrides the
    // timeout. A negative value disables expiry after access.
    long timeout = Long.getLong(propKey(type, "timeout"), defaultTimeout);
    if (timeout >= 0)
      settings.expireAfterAccess(timeout, TimeUnit.MILLISECONDS);

    // An explicit 0 is still applied as a size limit. Only a negative value leaves the cache
    // unbounded.
    int maxSize = Integer.getInteger(propKey(type, "maxSize"), DEFAULT_MAX_SIZE);
    if (maxSize >= 0)
      settings.maximumSize(maxSize);

    int concurrency = Integer.getInteger(propKey(type, "concurrency"), DEFAULT_CONCURRENCY);
    if (concurrency >= 1)
      settings.concurrencyLevel(concurrency);

    // Soft values are on by default. Any property value other than "true" (case-insensitive) turns
    // them off.
    boolean softValues = Boolean.parseBoolean(System.getProperty(propKey(type, "softValues"), DEFAULT_SOFT_VALUES));
    if (softValues)
      settings.softValues();

    return settings;
  }

  private static String propKey(String type, String key) {
    // For example, "pinned" and "maxSize" give structure.forestService.cache.pinned.maxSize.
    return String.format("structure.forestService.cache.%s.%s", type, key);
  }

  @NotNull
  public ForestSource getForestSource(@Nullable ForestSpec spec) throws StructureException {
    if (spec == null)
      throw StructureError.INVALID_PARAMETER.withMessage("forest spec is null");
    // Secured specs are checked on every call, even when a cached source exists, because the cache
    // lookup below does no access check.
    if (spec.isSecured())
      validateSpec(spec);
    // The rewrite happens before the lookup, so the rewritten spec is the cache key.
    spec = fixShowRecent(spec);
    Cache<ForestSpec, ForestSource> cache;
    // The clipboard check comes first, so a clipboard spec never lands in the pinned cache even if
    // it is transformed.
    if (spec.getClipboardSessionId() != null) {
      cache = myClipboardCache;
    } else if (hasPinnedItem(spec)) {
      cache = myPinnedCache;
    } else {
      cache = myGeneralCache;
    }
    try {
      return cache.get(spec);
    } catch (Cache.LoadException e) {
      // A StructureException from the loader is rethrown as is. Any other cause becomes
      // INTERNAL_ERROR carrying the load exception's message.
      Throwable cause = e.getCause();
      if (cause instanceof StructureException)
        throw (StructureException) cause;
      else
        throw StructureError.INTERNAL_ERROR.causedBy(cause).withMessage(e.getMessage());
    }
  }

  private static ForestSpec fixShowRecent(ForestSpec spec) {
    ForestSpec.SQuery sQuery = spec.getSQuery();
    // Only a show-recent query of type "text" is replaced, by an empty "jql" query. The rest of
    // the spec is kept by the builder.
    if (sQuery != null && sQuery.isShowRecent() && "text".equals(sQuery.getType()))
      return ForestSpec.builder(spec).setSQuery("jql", "").build();
    return spec;
  }

  private static boolean hasPinnedItem(ForestSpec spec) {
    // A spec is pinned if any transformation uses the filter-item module. Untransformed specs
    // never go to the pinned cache.
    if (spec.isTransformed()) {
      List<ForestSpec.Transformation> trs = spec.getTransformations();
      for (ForestSpec.Transformation t : trs)
        if ("com.almworks.jira.structure:filter-item".equals(t.getModule()))
          return true;
    }
    return false;
  }

  @NotNull
  private ForestSource createSource(final ForestSpec spec) throws StructureException {
    if (spec.getClipboardSessionId() == null && logger.isDebugEnabled())
      logger.debug("Creating ForestSource for spec " + spec);
    // An unknown user key fails here with ITEM_NOT_FOUND before any source is built. A null key
    // passes.
    validateUser(spec.getUserKey());
    // The order matters: transformed or titled specs are decorated before security is considered,
    // and only unsecured specs reach createBaseSource, as the assert states.
    ForestSource result = createTransformingSource(spec);
    if (result != null)
      return result;
    result = createSecuredSource(spec);
    if (result != null)
      return result;
    assert !spec.isSecured() : spec;
    result = createBaseSource(spec);
    if (result != null)
      return result;
    // A spec that matches no kind fails here. Because the cause is not a StructureException,
    // getForestSource reports it as INTERNAL_ERROR.
    throw new IllegalArgumentException(String.valueOf(spec));
  }

  private ForestSource createBaseSource(ForestSpec spec) throws StructureException {
    ForestSource skeleton;
    // An s-query takes precedence over a structure id, and a structure id over a clipboard
    // session.
    if (spec.getSQuery() != null) {
      skeleton = mySQueryParser.parseQuery(spec.getSQuery(), spec.getUserKey());
    } else if (spec.getStructureId() != null) {
      // A versioned structure spec is served from history and never wrapped by
      // generatedOrSkeleton.
      if (spec.getVersion() != null)
        return createHistoricalSource(spec);
      skeleton = myStructureManager.getForestSourceNoAccessCheck(spec.getStructureId());
    } else if (spec.getClipboardSessionId() != null) {
      // Clipboard sources come straight from the clipboard manager, with no generation wrapper.
      return myClipboardManager.getForestSource(spec.getClipboardSessionId());
    } else {
      return null;
    }
    return generatedOrSkeleton(spec, skeleton);
  }

  @Nullable
  private ForestSource createTransformingSource(ForestSpec spec) throws StructureException {
    ForestSource skeleton;
    if (spec.isTransformed())
      skeleton = createTransformedSkeleton(spec);
    else if (spec.hasTitle())
      skeleton = createTitledSkeleton(spec);
    else
      return null;
    return generatedOrSkeleton(spec, skeleton);
  }

  private ForestSource generatedOrSkeleton(ForestSpec spec, ForestSource skeleton) {
    // Skeleton specs get the raw skeleton. Otherwise the skeleton and spec are wrapped in a
    // GeneratingForestSource.
    if (spec.isSkeleton())
      return skeleton;
    else
      return new GeneratingForestSource(myRowManager, myItemTracker, myItemResolver, myStructureManager, myForestPermissionsCache, myHistoryRecorder, myEffectService, myPerformanceObserver, skeleton, spec);
  }

  @Nullable
  private ForestSource createSecuredSource(final ForestSpec spec) throws StructureException {
    if (!spec.isSecured())
      return null;
    validateSpec(spec);
    final ForestSpec unsecuredSpec = spec.getUnsecured();
    // Loading the unsecured source now makes its failures surface at creation time rather than
    // later inside the secured wrapper.
    getForestSource(unsecuredSpec);
    final String userKey = spec.getUserKey();
    return new SecuredForestSource(userKey, myItemTracker, myItemResolver, myForestPermissionsCache, myRowManager, myStructureManager, new ForestSourceSource() {
      public ForestSource get() {
        try {
          // Access is re-checked on each get. A user who has lost VIEW permission or been removed
          // then sees EmptyForestSource instead of an exception.
          validateSpec(spec);
          return getForestSource(unsecuredSpec);
        } catch (StructureException e) {
          return EmptyForestSource.EMPTY;
        }
      }
    });
  }

  private void validateSpec(ForestSpec spec) throws StructureException {
    // The user is null when the spec has no user key, and the structure permission is then checked
    // for a null user.
    ApplicationUser user = validateUser(spec.getUserKey());
    validateStructureAccess(spec.getStructureId(), user);
  }

  @Nullable
  private ApplicationUser validateUser(String userKey) throws StructureException {
    ApplicationUser user = null;
    if (userKey != null) {
      user = myUserManager.getUserByKey(userKey);
      if (user == null)
        throw StructureError.ITEM_NOT_FOUND.forItem(CoreIdentities.user(userKey)).withoutMessage();
    }
    return user;
  }

  private void validateStructureAccess(Long structureId, ApplicationUser user) throws StructureException {
    // Lack of VIEW permission is reported as ITEM_NOT_FOUND without a message, the same as a
    // missing structure. A null structure id skips the check.
    if (structureId != null && !myStructureManager.getStructurePermission(structureId, user).includes(PermissionLevel.VIEW))
      throw StructureError.ITEM_NOT_FOUND.forItem(CoreIdentities.structure(structureId)).withoutMessage();
  }

  private ForestSource createTransformedSkeleton(final ForestSpec spec) throws StructureException {
    // The skeleton has two top-level generator rows: first an inserter for the spec before the
    // last transformation, then a transient generator for that transformation's module and
    // parameters.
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
    // Adding at position 0, 0, 0 places the fragment in the empty skeleton. The
    // ImmutableForestSource wrapper keeps it from being changed later.
    skeleton.apply(new UpdatableForestSource.Update.Add(fragment, 0, 0, 0));
    return new ImmutableForestSource(skeleton);
  }

  private ForestSource createTitledSkeleton(final ForestSpec spec) throws StructureException {
    final ForestSpec sourceSpec = spec.withoutTitle();
    final Long structureId = sourceSpec.getStructureId();
    assert structureId != null;

    final long genId = createStructureInserterForDecoration(sourceSpec);

    SimpleForestSource skeleton = new SimpleForestSource(myRowManager, true);
    // The resulting forest is the structure row at the top, with a single child generator row that
    // inserts the same spec without its title.
    ItemForest fragment = new ItemForestBuilderImpl()
      .nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-structure", structureId), 1L)
      .nextLevel()
      .nextRow(ItemIdentity.longId("com.almworks.jira.structure:type-generator", genId))
      .build();
    skeleton.apply(new UpdatableForestSource.Update.Add(fragment, 0, 0, 0));
    return new ImmutableForestSource(skeleton);
  }

  private long createStructureInserterForDecoration(ForestSpec sourceSpec) throws StructureException {
    SubStructureInserter.Parameters ssParams = new SubStructureInserter.Parameters();
    // The source spec goes in REST form with its user key and secured flag, so the inserter
    // resolves it under the same security. rowId is 0 and reuseRows is true.
    ssParams.forestSpec = sourceSpec.toRest();
    ssParams.security = new SubStructureInserter.Security();
    ssParams.security.userKey = sourceSpec.getUserKey();
    ssParams.security.secured = sourceSpec.isSecured();
    ssParams.rowId = 0;
    ssParams.reuseRows = true;
    return myGeneratorManager.createTransientGenerator("com.almworks.jira.structure:inserter-substructure", StructureUtil.toMap(ssParams));
  }

  private ForestSource createHistoricalSource(final ForestSpec spec) throws StructureException {
    // Historical versions are loaded with permission checks lifted
    return StructureAuth.sudo(new CallableE<ForestSource, StructureException>() {
      @Override
      public ForestSource call() throws StructureException {
        ForestVersion fv = myHistoryService.getForestVersion(spec.getStructureId(), spec.getVersion());
        // The DataVersion pairs a fresh runtime signature with the history entry's version number.
        return TransformingForestSourceWrapper.wrap(myItemTracker, myRowManager, myItemResolver,
          new ForestSourceSource.HardRef(new ImmutableForestSource(new VersionedForest(fv.fullForest,
            new DataVersion(StructureUtil.createRuntimeSignature(), fv.entry.getVersion())))));
      }
    });
  }

  public void remove(ForestSpec spec) {
    // Removing a spec drops it and every cached spec derived from it by transformations, in all
    // three caches.
    removeDescendingSpecs(myGeneralCache, spec);
    removeDescendingSpecs(myPinnedCache, spec);
    removeDescendingSpecs(myClipboardCache, spec);
  }

  private void removeDescendingSpecs(Cache<ForestSpec, ForestSource> cache, ForestSpec spec) {
    // Keys are collected first and invalidated after the loop, not during the iteration over
    // getKeys.
    List<ForestSpec> invalidate = null;
    for (ForestSpec keySpec : cache.getKeys())
      if (descendsFrom(keySpec, spec))
        invalidate = Util.createOrAppend(invalidate, keySpec);
    invalidate(cache, invalidate);
  }

  private boolean descendsFrom(ForestSpec spec, ForestSpec ancestor) {
    // Walks back through the transformation chain. For example, S+T1+T2 is compared, then S+T1,
    // then S, so remove(S) invalidates all three.
    while (spec != null) {
      if (spec.equals(ancestor))
        return true;
      spec = spec.getLastTransformedSpec();
    }
    return false;
  }

  private <T> void invalidate(Cache<T, ?> cache, Collection<? extends T> keys) {
    if (keys != null)
      for (T key : keys)
        cache.invalidate(key);
  }

  @NotNull
  public String getDisplayName(@Nullable ForestSpec spec) {
    // A null spec gets the generic structure name.
    if (spec == null)
      return getDefaultStructureName();
    try {
      return spec.accept(new ForestSpec.Visitor<String>() {
        public String visitStructure(ForestSpec spec) throws StructureException {
          return myStructureManager.getStructure(spec.getStructureId(), PermissionLevel.VIEW).getName();
        }

        public String visitSQuery(ForestSpec spec) throws StructureException {
          return StructureUtil.getText2(null, StructureAuth.getUser(), "s.common.query");
        }

        public String visitTransformation(ForestSpec spec) throws StructureException {
          // A transformed forest shows its base name plus the suffix once, so "Tasks" becomes
          // "Tasks (+)".
          String name = spec.getUntransformedSpec().accept(this);
          if (!name.endsWith(TRANSFORM_NAME_SUFFIX))
            name = name + TRANSFORM_NAME_SUFFIX;
          return name;
        }

        public String visitSecured(ForestSpec spec) throws StructureException {
          return spec.getUnsecured().accept(this);
        }

        public String visitClipboard(ForestSpec spec) throws StructureException {
          return StructureUtil.getText2(null, StructureAuth.getUser(), "s.common.clipboard");
        }
      });
    } catch (StructureException e) {
      // Any lookup failure, such as missing VIEW permission, falls back to the generic structure
      // name.
      logger.warn("error retrieving forest name", e);
      return getDefaultStructureName();
    }
  }

  private static String getDefaultStructureName() {
    return StructureUtil.getText2(null, StructureAuth.getUser(), "s.common.structure");
  }

  @Override
  public void clearCaches() {
    myGeneralCache.invalidateAll();
    myPinnedCache.invalidateAll();
    myClipboardCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull final ApplicationUser user) {
    // Sudo lets isGfsWithOwner read structure owners whatever the current user's permissions.
    StructureAuth.sudo(new SimpleCallable<Void>() {
      @Override
      public Void call() throws RuntimeException {
        clearUserCache(myGeneralCache, user);
        clearUserCache(myPinnedCache, user);
        clearUserCache(myClipboardCache, user);
        return null;
      }
    });
  }

  private void clearUserCache(@NotNull Cache<ForestSpec, ForestSource> cache, @NotNull ApplicationUser user) {
    List<ForestSpec> invalidate = null;
    for (ForestSpec spec : cache.getKeys()) {
      // An entry is dropped if it was built for this user, or if this user owns the spec's
      // structure.
      if (user.getKey().equals(spec.getUserKey()) || isGfsWithOwner(user, spec)) {
        invalidate = Util.createOrAppend(invalidate, spec);
      }
    }
    invalidate(cache, invalidate);
  }

  private boolean isGfsWithOwner(ApplicationUser user, ForestSpec spec) {
    long structureId = StructureUtil.nnl(spec.getStructureId());
    // A structure id of zero is treated as no structure, so such a spec is never matched by owner.
    if (structureId == 0) {
      return false;
    }
    
    try {
      PermissionSubject owner = myStructureManager.getStructure(structureId, null).getOwner();
      return owner != null && owner.matches(user);
    } catch (StructureException e) {
      return false;
    }
  }
}
