/*
 * Computes attribute values for a list of rows of a forest. It first resolves each requested
 * attribute spec into a graph of loaders and their dependencies, gathered from the extension
 * providers. For a forest spec it reads and fills a shared value cache, retrying when the cache
 * turns out to be outdated, and falls back to an uncached calculation if that keeps failing. For a
 * plain or item forest it always calculates without the cache. BulkCalculation walks the forest
 * per row: it calculates children first for aggregates and the parent and siblings first for
 * propagates, then calls the row's own loaders.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.attribute.VersionedRowValues;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.CompositeAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.ForestDependencyType;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.RowMapper;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.generator.ForestSourceWithMeta;
import com.almworks.jira.structure.services.generator.VersionedForestWithGenerationMeta;
import com.almworks.jira.structure.services2g.row.TransientRow;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code StructureAttributeService} which calculates attribute values in bulk, using a value cache when a forest
 * spec is given.
 */
public class BulkStructureAttributeService implements StructureAttributeService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(BulkStructureAttributeService.class);
  static final ConsiderateLogger providerLogger = new ConsiderateLogger(logger);

  /**
   * Upper bound on full cache passes in calculateCached; once all fail, the request is served by
   * the uncached path instead.
   */
  private static final int MAX_CACHE_CONSISTENT_LOAD_ATTEMPTS = 5;

  /**
   * Decides whether an attribute still missing after the cache fill forces the row's loaders to
   * run. That happens if the attribute was requested, depends on the forest, or feeds a PROPAGATE
   * loader. A missing forest-independent attribute that is only a dependency of non-propagate
   * loaders does not force it on its own.
   */
  private static final La<AttributeLoaderInfo<?>, Boolean> MISSING_ATTRIBUTE_FORCES_ROW_CALCULATION =
    new La<AttributeLoaderInfo<?>, Boolean>() {
      @Override
      public Boolean la(AttributeLoaderInfo<?> info) {
        boolean forceRowCalculation =
          // if this attribute was requested
          info.isRequested() ||
            // if this is a forest-dependent attribute
            ForestDependencyType.INDEPENDENT.is(info.getLoader()) == false ||
            // if this attribute's value is used by loaders calculating other attributes
            info.getDependantTypes().contains(ForestDependencyType.PROPAGATE);
        return forceRowCalculation;
      }
    };

  /**
   * Matches attribute infos whose loader is of one forest dependency type; used to test whether
   * any attribute needing calculation is an aggregate or a propagate.
   */
  private static final La<AttributeLoaderInfo<?>, Boolean> LOADER_AGGREGATE =
    new SpecificTypeLoaderLa(ForestDependencyType.AGGREGATE);

  private static final La<AttributeLoaderInfo<?>, Boolean> LOADER_PROPAGATE =
    new SpecificTypeLoaderLa(ForestDependencyType.PROPAGATE);

  private final JiraAuthenticationContext myAuthenticationContext;
  private final ApplicationProperties myApplicationProperties;
  private final RowManager myRowManager;
  private final ExtensionService myExtensionService;
  private final ItemTracker myItemTracker;
  /**
   * Created on first get(), so it captures whatever myEnv holds at that moment; getIfPresent()
   * lets callers look at it without creating it.
   */
  private final StrongLazyReference<ValueCacheManager> myValueCacheManager;
  private final ForestService myForestService;
  private final CacheCounters myCounters = new CacheCounters();
  /**
   * Used as a concurrent set of specs whose loaders could not be provided; loadAttributes skips
   * them until clearCache empties it.
   */
  private final ConcurrentHashMap<AttributeSpec<?>, Boolean> myFailedAttributeSpecs;
  private final AttributeConversion myConversion;
  /**
   * Replaceable through setEnv, but only before the value cache manager has been created.
   */
  private CacheEnv myEnv = new CacheEnv.ProductionEnv();

  public BulkStructureAttributeService(JiraAuthenticationContext authenticationContext,
    ApplicationProperties applicationProperties,
    final RowManager rowManager, ExtensionService extensionService, ItemTracker itemTracker,
    ForestService forestService, final SyncToolsFactory syncToolsFactory, StructurePluginHelper myHelper)
  {
    myAuthenticationContext = authenticationContext;
    myApplicationProperties = applicationProperties;
    myRowManager = rowManager;
    myExtensionService = extensionService;
    myItemTracker = itemTracker;
    myForestService = forestService;
    // Deferred creation means the cache manager is built with the env in effect at first use, not
    // at construction.
    myValueCacheManager = new StrongLazyReference<ValueCacheManager>() {
      @Override
      protected ValueCacheManager load() {
        return new ValueCacheManager(myEnv, myItemTracker, myForestService, myRowManager, myCounters,
          syncToolsFactory);
      }
    };
    myFailedAttributeSpecs = new ConcurrentHashMap<AttributeSpec<?>, Boolean>();
    myConversion = new AttributeConversion(ComponentAccessor.getJiraDurationUtils(), myHelper);
  }

  /**
   * Throws once the cache exists, because the manager already holds the previous env and changing
   * the field would have no effect.
   */
  void setEnv(CacheEnv env) {
    if (myValueCacheManager.getIfPresent() != null)
      throw new IllegalStateException("cache already initialized");
    myEnv = env;
  }

  /**
   * Also forgets failed specs, so their loaders are looked up again on the next request.
   */
  public void clearCache() {
    myValueCacheManager.get().clear();
    myFailedAttributeSpecs.clear();
    myCounters.count(CacheCounters.Stat.CLEAR);
  }

  @Override
  public void clearCaches() {
    clearCache();
  }

  /**
   * Intentionally empty; no per-user state is kept here.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // not used
  }

  /**
   * Cache-backed entry point. It returns EMPTY when any argument is null, when interrupted (the
   * interrupt flag is restored), or when a StructureException occurs.
   */
  @Override
  public VersionedRowValues getAttributeValues(@Nullable ForestSpec spec, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs)
  {
    if (spec == null || rows == null || attributeSpecs == null)
      return VersionedRowValues.EMPTY;
    myCounters.count(CacheCounters.Stat.REQUESTS_WITH_SPEC);
    BulkLoaderContext context = new BulkLoaderContext(myAuthenticationContext, myApplicationProperties);
    Collection<AttributeLoaderInfo<?>> attributes = loadAttributes(attributeSpecs, context);
    try {
      // A null result means no cache accessor was available or the consistent-load attempts ran
      // out, so the uncached path recomputes from the current forest.
      VersionedRowValues result = calculateCached(spec, rows, attributes, source(), context);
      if (result != null) {
        myCounters.count(CacheCounters.Stat.REQUESTS_SERVED_FROM_CACHE);
        return result;
      } else {
        // fallback to calculation without cache
        result = calculateUncached(createUncachedAccessor(spec), rows, attributes, source(), context);
        myCounters.count(CacheCounters.Stat.REQUESTS_SERVED_WITHOUT_CACHE);
        return result;
      }
    } catch (InterruptedException e) {
      // Restores the interrupt status that catching the exception cleared, so callers further up
      // still see it.
      Thread.currentThread().interrupt();
      logger.warn("attribute calculation interrupted", e);
    } catch (StructureException e) {
      myCounters.count(CacheCounters.Stat.STRUCTURE_EXCEPTION);
      logger.info("cannot load values for " + spec, e);
    }
    return VersionedRowValues.EMPTY;
  }

  /**
   * Forest-based requests never touch the value cache; all values are computed for this call only.
   */
  @Override
  public VersionedRowValues getAttributeValues(@Nullable Forest forest, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> specs)
  {
    if (forest == null || rows == null || specs == null)
      return VersionedRowValues.EMPTY;
    myCounters.count(CacheCounters.Stat.REQUESTS_WITH_FOREST);
    return getUncachedAttributeValuesWithSource(forest, source(), rows, specs);
  }

  @Override
  public VersionedRowValues getAttributeValues(@Nullable ItemForest forest, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> specs)
  {
    if (forest == null || rows == null || specs == null)
      return VersionedRowValues.EMPTY;
    myCounters.count(CacheCounters.Stat.REQUESTS_WITH_ITEM_FOREST);
    // Rows are resolved from the item forest itself rather than from the row manager.
    return getUncachedAttributeValuesWithSource(forest.getForest(), source(forest), rows, specs);
  }


  /**
   * Wraps the given forest with DataVersion.ZERO for both forest and items versions, so the
   * returned values carry zero versions and carry no cache meaning.
   */
  private VersionedRowValues getUncachedAttributeValuesWithSource(@NotNull Forest forest, @NotNull RowSource source,
    @NotNull LongList rows, @NotNull Collection<? extends AttributeSpec<?>> attributeSpecs)
  {
    VersionedRowValues result;
    try {
      BulkLoaderContext context = new BulkLoaderContext(myAuthenticationContext, myApplicationProperties);
      Collection<AttributeLoaderInfo<?>> attributes = loadAttributes(attributeSpecs, context);
      // throw in bogus version data, we don't need to cache anything here
      VersionedForest vf = new VersionedForest(forest, DataVersion.ZERO);
      VersionedForestWithGenerationMeta vfwgm = new VersionedForestWithGenerationMeta(vf, null);
      UncachedAccessor accessor = new UncachedAccessor(vfwgm, DataVersion.ZERO, myRowManager);
      return calculateUncached(accessor, rows, attributes, source, context);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      logger.warn("attribute calculation interrupted", e);
      result = VersionedRowValues.EMPTY;
    }
    return result;
  }


  /**
   * Computes everything from scratch. The UncachedAccessor still acts as the CacheAccessor the
   * calculation writes to, but only for the lifetime of this call.
   */
  @NotNull
  private VersionedRowValues calculateUncached(UncachedAccessor accessor, LongList requestedRows,
    Collection<AttributeLoaderInfo<?>> attributes, RowSource source, BulkLoaderContext context)
    throws InterruptedException
  {
    CategorizedAttributeSet caset = CategorizedAttributeSet.build(attributes);
    VersionedRowValueMatrix result = prepareVersionedRowMatrix(caset);
    initializeContextAndResult(context, result, accessor, source);
    // Requested row ids may be mapped to other rows of the forest; calculation works on the mapped
    // rows and mapResult translates them back.
    RowMapper.Mapping mapping = myRowManager.createMapper(accessor.getForest()).map(requestedRows);
    try {
      BulkCalculation calculation = new BulkCalculation(accessor, source, context, mapping.getMappedRows(), result);
      calculation.calculate(caset);
      return mapResult(result, mapping);
    } catch (OutdatedCacheException e) {
      // An outdated-cache signal is not expected without a real cache, so it is logged as an error
      // and an empty result is returned.
      logger.error("OCE when working with uncached values", e);
      return VersionedRowValues.EMPTY;
    }
  }

  /**
   * Wraps the matrix only when mapping changed some ids, so lookups by the caller's original row
   * ids reach the values stored under mapped ids.
   */
  private VersionedRowValues mapResult(VersionedRowValueMatrix result, RowMapper.Mapping mapping) {
    return mapping.isMapped() ? new MappedVersionedRowValueMatrix(result, mapping.getMap()) : result;
  }

  /**
   * The items version is read before the forest is fetched; both are stamped on the result by
   * initializeContextAndResult.
   */
  private UncachedAccessor createUncachedAccessor(ForestSpec spec) throws StructureException {
    DataVersion itemsVersion = myItemTracker.getCurrentVersion();
    ForestSource source = myForestService.getForestSource(spec);
    VersionedForestWithGenerationMeta forestWithMeta = getForestWithMeta(source);
    return new UncachedAccessor(forestWithMeta, itemsVersion, myRowManager);
  }

  /**
   * Generation meta is taken only from sources that offer it; otherwise it is left null.
   */
  private static VersionedForestWithGenerationMeta getForestWithMeta(ForestSource source) {
    VersionedForestWithGenerationMeta forestWithMeta;
    if (source instanceof ForestSourceWithMeta)
      forestWithMeta = ((ForestSourceWithMeta)source).getLatestWithGenerationMeta();
    else
      forestWithMeta = new VersionedForestWithGenerationMeta(source.getLatest(), null);
    return forestWithMeta;
  }

  /**
   * Returns null when no accessor exists for the spec or after MAX_CACHE_CONSISTENT_LOAD_ATTEMPTS
   * passes each end with OutdatedCacheException. For example, if the forest changes during each of
   * the five passes, the method returns null and the caller computes uncached.
   */
  private VersionedRowValues calculateCached(@NotNull ForestSpec spec, LongList requestedRows,
    Collection<AttributeLoaderInfo<?>> attributes, RowSource source, BulkLoaderContext context)
    throws InterruptedException, StructureException
  {
    for (int attempt = 0; attempt < MAX_CACHE_CONSISTENT_LOAD_ATTEMPTS; attempt++) {
      myCounters.countCachedCalculateAttempt(attempt + 1);
      // A fresh accessor is fetched on every attempt so that a retry sees the latest forest and
      // versions.
      CacheAccessor cacheAccessor = myValueCacheManager.get().getAccessor(spec);
      if (cacheAccessor == null)
        return null;
      // Paired with releaseAttributes in the outer finally, so the locks are released on every
      // exit path, including returns and exceptions.
      cacheAccessor.lockAttributes(attributes);
      try {
        CategorizedAttributeSet caset = CategorizedAttributeSet.build(attributes);
        VersionedRowValueMatrix result = prepareVersionedRowMatrix(caset);
        initializeContextAndResult(context, result, cacheAccessor, source);
        RowMapper.Mapping mapping = myRowManager.createMapper(cacheAccessor.getForest()).map(requestedRows);
        LongList rows = mapping.getMappedRows();

        try {
          // fill returns true when every requested value for every mapped row is already cached;
          // the matrix is then complete and no loader runs.
          if (cacheAccessor.fill(rows, caset.getRequestedAttributes(), result)) {
            myCounters.count(CacheCounters.Stat.FULL_CACHE_HITS);
            return mapResult(result, mapping);
          }
          myCounters.count(CacheCounters.Stat.FULL_CACHE_MISSES);
          BulkCalculation calculation = new BulkCalculation(cacheAccessor, source, context, rows, result);
          calculation.calculate(caset);
          // Computed values are returned only if the spec is still valid and the accessor is not
          // outdated after the calculation; otherwise the OCE makes the loop try again.
          recheckCacheValidity(spec, cacheAccessor);
          return mapResult(result, mapping);
        } catch (OutdatedCacheException e) {
          if (logger.isDebugEnabled())
            logger.debug("cache incoherent, recalculating " + rows + " " + caset);
        } finally {
          // Detaches the shared context from this accessor before the next attempt or the return.
          context.initialize(null, null);
        }
      } finally {
        cacheAccessor.releaseAttributes(attributes);
      }
    }
    // this can happen if the trees change too rapidly, so the calculation doesn't complete fast enough to return
    // a consistent snapshot of all attributes
    myCounters.count(CacheCounters.Stat.CONSISTENT_LOAD_FAILED);
    // Falling through here returns null, which sends the caller to the uncached calculation.
    logger.warn("cannot load attributes from cache, data changes too rapidly, resorting to uncached calculation");
    return null;
  }

  /**
   * Counts the concurrent change before rethrowing, so the retry loop in calculateCached still
   * receives the exception.
   */
  private void recheckCacheValidity(@NotNull ForestSpec spec, CacheAccessor cacheAccessor) throws StructureException {
    try {
      myValueCacheManager.get().validate(spec);
      cacheAccessor.checkOutdated();
    } catch (OutdatedCacheException e) {
      myCounters.count(CacheCounters.Stat.CONCURRENT_CHANGES_RELOAD);
      throw e;
    }
  }

  /**
   * Binds the context to the accessor and row source, and copies the accessor's versions into the
   * result so callers can tell which data the values came from.
   */
  private void initializeContextAndResult(BulkLoaderContext context, VersionedRowValueMatrix result,
    CacheAccessor cacheAccessor, RowSource rowSource)
  {
    context.initialize(cacheAccessor, rowSource);
    result.setItemsVersion(cacheAccessor.getItemsVersion());
    result.setForestVersion(cacheAccessor.getForestVersion());
  }

  /**
   * Only requested attributes get a trail mode, derived from the forest dependency types of their
   * dependencies.
   */
  private VersionedRowValueMatrix prepareVersionedRowMatrix(CategorizedAttributeSet caset) {
    VersionedRowValueMatrix result = new VersionedRowValueMatrix();
    for (AttributeLoaderInfo<?> info : caset.getRequestedAttributes())
      result.setAttributeTrailMode(info.getSpec(), info.getDependenciesTypes());
    return result;
  }

  /**
   * A new row source is built per request, with row lookups counted in the shared counters.
   */
  private RowSource source() {
    return new RowSource.RowManagerBasedUnchecked(myCounters, myRowManager);
  }

  @NotNull
  private RowSource source(@NotNull ItemForest itemForest) {
    return new RowSource.ItemForestBased(myCounters, itemForest);
  }

  /**
   * Returns loader infos in LinkedHashMap insertion order. loadAttribute inserts a spec only after
   * all its dependencies, so dependencies come before dependents. When provision fails, the
   * top-level requested spec being processed is marked failed and the whole resolution restarts.
   * Each restart adds one spec to the failed set, so the recursion ends after at most one retry
   * per requested spec.
   */
  private Collection<AttributeLoaderInfo<?>> loadAttributes(
    Collection<? extends AttributeSpec<?>> requestedAttributes, AttributeContext context)
  {
    List<AttributeSpec<?>> stack = new ArrayList<>();
    Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap = new LinkedHashMap<>();
    List<AttributeLoaderProvider> providers = myExtensionService.getItemAttributeProviders();
    AttributeSpec currentAttribute = null;
    try {
      for (AttributeSpec<?> attributeSpec : requestedAttributes) {
        currentAttribute = attributeSpec;
        // Specs that failed on an earlier call are dropped silently, so the result may hold fewer
        // attributes than were requested.
        if (myFailedAttributeSpecs.containsKey(currentAttribute))
          continue;
        AttributeLoaderInfo<?> info = loadAttribute(attributeSpec, loaderMap, stack, providers, context);
        // Only top-level specs are marked requested; specs reached purely as dependencies stay
        // unrequested, and their values are cached but never put into the result.
        info.setRequested();
      }
      return loaderMap.values();
    } catch (AttributeProvisionException e) {
      providerLogger.warn(currentAttribute.toString(), "cannot be loaded: " + e.getMessage() + ": " + e.getDependencyTrace());
      myCounters.count(CacheCounters.Stat.PROVISION_EXCEPTION);
      // The failed spec is the top-level one, even when the failure came from one of its
      // dependencies.
      myFailedAttributeSpecs.put(currentAttribute, true);
      // retry, skipping the attribute that has just failed
      return loadAttributes(requestedAttributes, context);
    }
  }

  /**
   * Depth-first resolution. The stack holds the chain of specs being resolved, and seeing a spec
   * already on the stack means a cycle. Results are memoized in loaderMap, so a spec shared by
   * several attributes gets one AttributeLoaderInfo.
   */
  @NotNull
  private <T> AttributeLoaderInfo<T> loadAttribute(AttributeSpec<T> spec,
    Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap, List<AttributeSpec<?>> stack,
    List<AttributeLoaderProvider> providers, AttributeContext context)
    throws AttributeProvisionException
  {
    // A memo hit is returned before the cycle check, because a finished spec is never on the
    // stack.
    AttributeLoaderInfo<?> existing = loaderMap.get(spec);
    if (existing != null)
      return existing.cast(spec);

    // For example, if A depends on B and B depends on A, resolving A pushes A, resolving B pushes
    // B, and asking for A again finds it on the stack and fails with stack [A, B].
    if (stack.contains(spec))
      throw new AttributeProvisionException("circular attribute dependency coming to [" + spec + "]", stack);

    AttributeLoaderInfo<T> attributeInfo = null;
    // The finally block pops this same spec even when resolution throws, so the stack stays
    // balanced for callers that catch the exception.
    stack.add(spec);
    try {
      AttributeLoader<T> loader = createCompositeLoader(spec, providers, context, stack);
      attributeInfo = new AttributeLoaderInfo<>(loader);
      Set<? extends AttributeSpec<?>> dependencies = loader.getAttributeDependencies();
      for (AttributeSpec<?> dependency : dependencies) {
        AttributeLoaderInfo<?> dependencyInfo = loadAttribute(dependency, loaderMap, stack, providers, context);
        // The stack is passed so that a dependency rejected by addDependency can report the chain
        // leading to it.
        attributeInfo.addDependency(dependencyInfo, stack);
      }
      // Inserted only after all dependencies succeeded; on failure nothing is memoized for this
      // spec.
      loaderMap.put(spec, attributeInfo);
    } finally {
      AttributeSpec<?> removed = stack.remove(stack.size() - 1);
      assert removed == spec : removed + " " + spec;
    }
    return attributeInfo;
  }

  /**
   * Collects loaders from every provider. Loaders for the exact spec are accepted if their forest
   * dependency type matches the first accepted one. Loaders for the same spec in another format
   * are converted and accepted only if their type matches as well. No loader throws, a single
   * loader is used as is, and several are merged into a composite.
   */
  @NotNull
  private <T> AttributeLoader<T> createCompositeLoader(AttributeSpec<T> spec, List<AttributeLoaderProvider> providers,
    AttributeContext context, List<AttributeSpec<?>> stack) throws AttributeProvisionException
  {
    List<AttributeLoader<T>> loaders = new ArrayList<AttributeLoader<T>>();
    List<AttributeLoader<T>> convertedLoaders = new ArrayList<AttributeLoader<T>>();
    ForestDependencyValidator validator = new ForestDependencyValidator();
    // One provider failing is logged and skipped, so the remaining providers can still supply a
    // loader.
    for (AttributeLoaderProvider provider : providers) {
      AttributeLoader<?> loader = null;
      try {
        loader = provider.createAttributeLoader(spec, context);
      } catch (StructureColumnException e) {
        providerLogger.warn(provider.getClass().getSimpleName(), "cannot serve attribute " + spec + ": " + e.getMessage());
      } catch (RuntimeException | LinkageError e) {
        providerLogger.warn(provider.getClass().getSimpleName(), "failed to create loader for " + spec, e);
      }
      if (loader == null)
        continue;
      // An exact match fixes or checks the forest dependency type; a loader of a conflicting type
      // is logged and dropped.
      if (loader.getAttributeSpec().equals(spec)) {
        if (validator.validateFPT(loader, provider, spec, stack)) {
          loaders.add(spec.cast(loader));
        }
        continue;
      }
      // The loader serves the same attribute in a different format; it is kept only if a
      // conversion exists that yields exactly the requested spec.
      if (loader.getAttributeSpec().as(spec.getFormat()).equals(spec)) {
        AttributeLoader<T> convertedLoader = myConversion.findConversion(loader, spec);
        if (convertedLoader != null) {
          // A conversion that produces a spec other than the requested one is reported and
          // discarded.
          if (convertedLoader.getAttributeSpec().equals(spec)) {
            convertedLoaders.add(convertedLoader);
          } else {
            logger.error("bad conversion: " + loader + " (" + loader.getAttributeSpec() + ") => " +
              convertedLoader + " (" + convertedLoader.getAttributeSpec() + ") -- needed " + spec);
          }
        }
        continue;
      }
      providerLogger.warn(provider.getClass().getSimpleName(), "created invalid loader: asked for " +
        spec + ", created " + loader + " (" + loader.getAttributeSpec() + ")");
    }

    // Converted loaders are checked after all exact ones, so exact loaders decide the forest
    // dependency type. Converted loaders of another type are dropped without a warning.
    for (AttributeLoader<T> convertedLoader : convertedLoaders) {
      if (validator.validateConverted(convertedLoader, stack))
        loaders.add(convertedLoader);
    }

    // The thrown exception makes loadAttributes mark the top-level spec as failed and retry
    // without it.
    if (loaders.isEmpty()) {
      throw new AttributeProvisionException("loaders are not available for " + spec, stack);
    } else if (loaders.size() == 1) {
      return loaders.get(0);
    }
    // The composite factory may reject the combination; this turns that into a provision failure.
    try {
      return CompositeAttributeLoader.create(spec, loaders);
    } catch (IllegalArgumentException e) {
      throw new AttributeProvisionException("cannot create composite loader for " + spec + ": " + e.getMessage(),
        stack);
    }
  }


  /**
   * Counters are always reported; cache figures are added only if the cache manager already
   * exists, so asking for stats never creates it.
   */
  public ValueCacheStats getCacheStats() {
    ValueCacheStats r = new ValueCacheStats();
    r.setCounters(myCounters.getStats());
    ValueCacheManager cacheManager = myValueCacheManager.getIfPresent();
    if (cacheManager != null) {
      cacheManager.collectStats(r);
    }
    return r;
  }

  /**
   * Predicate matching loaders of one given forest dependency type.
   */
  private static class SpecificTypeLoaderLa extends La<AttributeLoaderInfo<?>, Boolean> {
    private final ForestDependencyType myDependencyType;

    private SpecificTypeLoaderLa(ForestDependencyType dependencyType) {
      myDependencyType = dependencyType;
    }

    @Override
    public Boolean la(AttributeLoaderInfo<?> info) {
      AttributeLoader<?> loader = info.getLoader();
      return myDependencyType.is(loader);
    }
  }

  /**
   * One pass of calculation over a fixed set of wanted rows, writing each computed value to the
   * accessor and each requested value for a wanted row to the result. It shares the context and
   * the three appliers across all rows of the pass.
   */
  private class BulkCalculation {
    private final CacheAccessor myAccessor;
    private final RowSource mySource;
    private final BulkLoaderContext<?> myContext;
    private final LongSet myWantedRows;
    private final LongList myWantedRowsList;
    private final LongListHashIndex myForestIndex;
    private final RowValueMatrix myResult;
    private final BasicLoaderApplier<?> myForestIndependentLoaderApplier = new BasicLoaderApplier<>();
    private final AggregateLoaderApplier<?> myAggregateLoaderApplier = new AggregateLoaderApplier<>();
    private final PropagateLoaderApplier<?> myPropagateLoaderApplier = new PropagateLoaderApplier<>();

    /**
     * Fails fast with OutdatedCacheException if the accessor is already stale, before any work is
     * done.
     */
    public BulkCalculation(CacheAccessor accessor, RowSource source, BulkLoaderContext context, LongList rows,
      RowValueMatrix result)
    {
      accessor.checkOutdated();
      myAccessor = accessor;
      mySource = source;
      // The hash set gives constant-time membership checks when values are stored; the list keeps
      // the caller's order for iteration.
      myWantedRows = LongOpenHashSet.createFrom(rows);
      myWantedRowsList = rows;
      myForestIndex = context.getForestIndex();
      myResult = result;
      myContext = context;
    }

    /**
     * Rows are processed in request order. A row is skipped if it is zero, absent from the forest
     * index, or already has every requested value, for example from an earlier row whose aggregate
     * calculation covered it.
     */
    public void calculate(CategorizedAttributeSet caset) throws InterruptedException {
      Collection<AttributeLoaderInfo<?>> requiredAttributes = caset.getRequestedAttributes();
      List<AttributeSpec<?>> requiredSpecs = AttributeLoaderInfo.SPEC.arrayList(requiredAttributes);
      for (LongIterator ii : myWantedRowsList.iterator()) {
        long rowId = ii.value();
        if (rowId == 0L || myForestIndex.indexOf(rowId) < 0)
          continue;
        if (myResult.hasAllValues(rowId, requiredSpecs))
          continue;
        calculateRow(rowId, caset);
      }
    }

    /**
     * Handles one row for a given attribute set. It first takes what the accessor already has,
     * then computes children for aggregates or the parent and siblings for propagates under row
     * locks. After that it re-reads the accessor and runs the row's own loaders only when a
     * missing attribute still forces it.
     */
    private void calculateRow(long rowId, CategorizedAttributeSet caset)
      throws InterruptedException, OutdatedCacheException
    {
      // A false result from addVisited ends the call, which keeps recursive visits through
      // children and parents from repeating a row for the same attribute set.
      if (!caset.addVisited(rowId))
        return;
      Forest forest = myAccessor.getForest();
      // Both locks start as UNLOCKED so the finally block can call unlock on both whichever
      // branches ran.
      RowLock downLock = RowLock.UNLOCKED;
      RowLock upLock = RowLock.UNLOCKED;
      try {
        // Returns the attributes the accessor could not supply for this row, filling the result
        // with the values it could for wanted rows.
        List<AttributeLoaderInfo<?>> needsCalculation = myAccessor.fillRow(rowId, caset.getAllAttributes(), myWantedRows, myResult);
        boolean recheck = false;
        CategorizedAttributeSet aggregatesSet = caset.getAggregatesAndDependencies();
        // Children are computed only when some attribute still needing calculation is an aggregate
        // and the set actually has aggregates.
        if (aggregatesSet != null && !aggregatesSet.isEmpty() && LOADER_AGGREGATE.any(needsCalculation)) {
          downLock = myAccessor.lockAggregates(rowId);
          calculateAggregates(rowId, forest, aggregatesSet);
          recheck = true;
        }
        List<CategorizedAttributeSet.PropagatesBlock> propagatesBlocks = caset.getPropagatesAndDependencies();
        if (propagatesBlocks != null && !propagatesBlocks.isEmpty() && LOADER_PROPAGATE.any(needsCalculation)) {
          // For a root row the parent index is negative, and the parent is represented by row id
          // 0.
          int parentIndex = forest.getParentIndex(myForestIndex.indexOf(rowId));
          long parentRowId = parentIndex >= 0 ? forest.getRow(parentIndex) : 0L;
          upLock = myAccessor.lockPropagates(parentRowId);
          calculatePropagates(parentIndex, parentRowId, forest, propagatesBlocks);
          recheck = true;
        }
        // children and parent rows could have gained new values, recheck
        if (recheck) {
          // Only attributes still missing are re-checked, since the children's and parent's
          // calculations may have stored values for this row, such as propagated ones.
          needsCalculation = myAccessor.fillRow(rowId, needsCalculation, myWantedRows, myResult);
        }
        // Nothing missing forces a calculation, so the row counts as a full hit and its loaders
        // are not called.
        if (MISSING_ATTRIBUTE_FORCES_ROW_CALCULATION.any(needsCalculation) == false) {
          myCounters.count(CacheCounters.Stat.FULL_ROW_HITS);
          return;
        }
        myCounters.count(CacheCounters.Stat.FULL_ROW_MISSES);
        // Propagated values are produced by the parent's loader in calculatePropagates, so none
        // should be missing for this row at this point.
        assert !LOADER_PROPAGATE.any(needsCalculation) : rowId + " " + needsCalculation + " " + caset.getAllAttributes();
        calculateRowAttributes(rowId, needsCalculation);
      } finally {
        downLock.unlock();
        upLock.unlock();
      }
    }

    /**
     * Children are calculated recursively with the aggregate set, so grandchildren are handled
     * first and the aggregate loader can later read its children's values.
     */
    private void calculateAggregates(long rowId, Forest forest, CategorizedAttributeSet aggregatesSet)
      throws InterruptedException
    {
      LongList children = forest.getChildrenAtIndex(myForestIndex.indexOf(rowId));
      for (LongIterator it : children.iterator())
        calculateRow(it.value(), aggregatesSet);
    }

    /**
     * For each block, it first computes the parent's own values for the block, then the
     * forest-independent values of all siblings, then runs the propagate loaders on the parent.
     * Those loaders produce values for every sibling at once, so the row being processed gets its
     * values as well.
     */
    private void calculatePropagates(int parentIndex, long parentRowId, Forest forest,
      List<CategorizedAttributeSet.PropagatesBlock> propagatesBlocks)
      throws InterruptedException
    {
      // With no parent, the siblings are the forest roots.
      LongList siblings = parentIndex >= 0 ? forest.getChildrenAtIndex(parentIndex) : forest.getRoots();
      for (CategorizedAttributeSet.PropagatesBlock block : propagatesBlocks) {
        // Row 0 has no stored row to compute, but the propagates below still run on it through
        // ROW_ZERO.
        if (parentRowId > 0)
          calculateRow(parentRowId, block);
        CategorizedAttributeSet independents = block.getForestIndependents();
        if (!independents.isEmpty()) {
          for (LongIterator sibling : siblings.iterator())
            calculateRow(sibling.value(), independents);
        }
        // A propagate is skipped if the accessor already holds values for all siblings. The filter
        // is a lazy Guava view, so each check runs while calculateRowAttributes iterates, after
        // earlier propagates have stored their values.
        Collection<AttributeLoaderInfo<?>> propagates = filterNeeded(block.getPropagates(), siblings);
        calculateRowAttributes(parentRowId, propagates);
      }
    }

    private Collection<AttributeLoaderInfo<?>> filterNeeded(List<AttributeLoaderInfo<?>> propagates,
      final LongList siblings)
    {
      return Collections2.filter(propagates, new Predicate<AttributeLoaderInfo<?>>() {
        @Override
        public boolean apply(AttributeLoaderInfo<?> info) {
          return !myAccessor.hasAllColumnValues(siblings, info);
        }
      });
    }

    /**
     * Resolves the row and runs every given loader on it. A row id of 0 uses ROW_ZERO, and a loop
     * marker is replaced by its target row while keeping the marker's row id. A missing row is
     * logged and nothing is computed for it.
     */
    private void calculateRowAttributes(long rowId, Collection<AttributeLoaderInfo<?>> needsCalculation) {
      StructureRow row = null;
      if (rowId == 0L) {
        row = StructureRow.ROW_ZERO;
      } else {
        try {
          row = mySource.getRow(rowId);
          // The marker's item id carries the target row id, so values are computed from the target
          // but stored under the marker's row id through SymlinkRow.
          if (CoreIdentities.isLoopMarker(row.getItemId())) {
            // this is a loop replacement, use target row for calculations
            row = new SymlinkRow(row, mySource.getRow(row.getItemId().getLongId()));
          }
        } catch (MissingRowException e) {
          logger.warn("cannot calculate attributes: row " + rowId + " is not found");
          myCounters.count(CacheCounters.Stat.ROW_INVALID);
        }
      }
      if (row != null) {
        // Checked once more right before the loaders run, so no values are computed against an
        // accessor that became stale during lookups.
        myAccessor.checkOutdated();
        for (AttributeLoaderInfo<?> info : needsCalculation)
          getCalculator(info).calculateValue(info, row);
      }
    }

    /**
     * Dispatches on the loader's forest dependency type; a loader matching none of the three types
     * raises an AssertionError.
     */
    private ValueCalculator getCalculator(AttributeLoaderInfo<?> info) {
      AttributeLoader<?> loader = info.getLoader();
      if (ForestDependencyType.INDEPENDENT.is(loader))
        return myForestIndependentLoaderApplier;
      if (ForestDependencyType.AGGREGATE.is(loader))
        return myAggregateLoaderApplier;
      if (ForestDependencyType.PROPAGATE.is(loader))
        return myPropagateLoaderApplier;
      throw new AssertionError();
    }


    /**
     * Template for running one loader on one row: reset the shared context, load the value, turn
     * loader failures into error values, then store. R is a single value for independent and
     * aggregate loaders and a list of child values for propagate loaders.
     */
    private abstract class ValueCalculator<T, R> {
      protected abstract R loadValue(AttributeLoader<T> loader, BulkLoaderContext<T> context);

      protected abstract R errorValue(BulkLoaderContext<T> context);

      protected abstract void storeValue(R value, long rowId, AttributeLoaderInfo<T> info, BulkLoaderContext<T> context);

      @SuppressWarnings({ "unchecked" })
      public final void calculateValue(AttributeLoaderInfo<T> info, StructureRow row)
        throws OutdatedCacheException
      {
        long rowId = row.getRowId();
        // The context is shared across all calculations of the pass, so it is cleared and
        // repointed to this row and loader each time.
        myContext.clear();
        myContext.setRow(row);
        BulkLoaderContext<T> context = BulkLoaderContext.setLoader(myContext, info.getLoader());
        R value = calculateSafe(row, info, context);
        storeValue(value, rowId, info, context);
      }

      /**
       * OutdatedCacheException is caught first and rethrown so it still aborts the pass. Any other
       * runtime failure or linkage error is counted, reported on the context and replaced by
       * errorValue.
       */
      private R calculateSafe(StructureRow row, AttributeLoaderInfo<T> info, BulkLoaderContext<T> context) {
        R value;
        try {
          value = loadValue(info.getLoader(), context);
        } catch (OutdatedCacheException e) {
          throw e;
        } catch (RuntimeException | LinkageError e) {
          myCounters.count(CacheCounters.Stat.LOADER_FAILURE);
          context.reportBrokenAttribute(info, row, e);
          value = errorValue(context);
        }
        return value;
      }
    }

    /**
     * Loader for values that depend only on the row itself. Each value is written to the accessor;
     * the result receives it only for requested attributes of wanted rows.
     */
    private class BasicLoaderApplier<T> extends ValueCalculator<T, AttributeValue<T>> {
      @Override
      protected AttributeValue<T> loadValue(AttributeLoader<T> loader, BulkLoaderContext<T> context) {
        AttributeLoader.ForestIndependent<T> aloader = (AttributeLoader.ForestIndependent) loader;
        return aloader.loadValue(context.getRow(), context);
      }

      @Override
      protected AttributeValue<T> errorValue(BulkLoaderContext<T> context) {
        return AttributeValue.error();
      }

      @Override
      protected void storeValue(AttributeValue<T> value, long rowId, AttributeLoaderInfo<T> info,
        BulkLoaderContext<T> context)
      {
        // Cached even for unrequested or unwanted rows, since other loaders may depend on this
        // value.
        myAccessor.setValue(rowId, info, value);
        if (info.isRequested() && myWantedRows.contains(rowId))
          myResult.putValue(rowId, info.getSpec(), value);
      }
    }

    /**
     * Same storage as independent values, but the loader reads the children's values for this
     * attribute from the context.
     */
    private class AggregateLoaderApplier<T> extends BasicLoaderApplier<T> {
      @Override
      protected AttributeValue<T> loadValue(AttributeLoader<T> loader, BulkLoaderContext<T> context) {
        List<AttributeValue<T>> childrenValues = context.getChildrenAttributeValues();
        return ((AttributeLoader.Aggregate)loader).loadValue(childrenValues, context);
      }
    }
        
    /**
     * Runs on the parent row and returns one value per child, which are stored under the child row
     * ids rather than the parent's.
     */
    private class PropagateLoaderApplier<T> extends ValueCalculator<T, List<AttributeValue<T>>> {
      @Override
      protected List<AttributeValue<T>> loadValue(AttributeLoader<T> loader, BulkLoaderContext<T> context) {
        List<StructureRow> children = context.getChildren();
        AttributeValue<T> rowValue = context.getAttributeValue();
        return ((AttributeLoader.Propagate) loader).loadChildrenValues(rowValue, children, context);
      }

      /**
       * On loader failure every child gets an error value, so the size matches the children list
       * exactly.
       */
      @Override
      protected List<AttributeValue<T>> errorValue(BulkLoaderContext<T> context) {
        return Collections.nCopies(context.getChildrenRowIds().size(), AttributeValue.<T>error());
      }

      /**
       * Pairs values with children by position and stores as many as both lists allow. For
       * example, with three children and two values, the first two children get values, the third
       * gets none, and a warning reports expected 3, got 2.
       */
      @Override
      protected void storeValue(List<AttributeValue<T>> childrenValues, long rowId, AttributeLoaderInfo<T> info,
        BulkLoaderContext<T> context)
      {
        AttributeSpec<T> spec = info.getSpec();
        LongList childrenRowIds = context.getChildrenRowIds();
        LongListIterator childIt = childrenRowIds.iterator();
        // A null list from the loader is treated as undefined for every child.
        if (childrenValues == null)
          childrenValues = Collections.nCopies(childrenRowIds.size(), AttributeValue.<T>undefined());

        Iterator<AttributeValue<T>> valueIt = childrenValues.iterator();
        while (childIt.hasNext() && valueIt.hasNext()) {
          long childRowId = childIt.nextValue();
          AttributeValue<T> childValue = valueIt.next();
          myAccessor.setValue(childRowId, info, childValue);
          if (info.isRequested() && myWantedRows.contains(childRowId))
            myResult.putValue(childRowId, spec, childValue);
        }
        // Leftovers on either iterator mean the loader returned the wrong number of values;
        // tooLittle is true when children remain.
        if (childIt.hasNext() || valueIt.hasNext()) {
          int expectedSize = childrenRowIds.size();
          int actualSize = childrenValues.size();
          boolean tooLittle = childIt.hasNext();
          warnBadLoader(info, tooLittle, expectedSize, actualSize, context);
        }
      }

      /**
       * Warns only once per loader class as long as the context keeps its marker object.
       */
      private void warnBadLoader(AttributeLoaderInfo<T> info, boolean tooLittle, int expectedSize, int actualSize,
        BulkLoaderContext<?> context)
      {
        String loaderFullClassName = info.getLoader().getClass().getName();
        // Keys compare by class name, so a fresh key for the same loader class finds the marker
        // stored earlier in the context.
        BadLoaderContextKey key = new BadLoaderContextKey(loaderFullClassName);
        if (Boolean.TRUE.equals(context.getObject(key)))
          return; // this loader was already warned about
        context.putObject(key, Boolean.TRUE);

        String spec = info.getSpec().toString();
        String row = context.getRow().toString();
        String problem = tooLittle ? "values were not loaded for all children" : "too many values were loaded";
        String msg = String.format(
          "Attribute %s values for children of %s were loaded incorrectly: %s; expected %d values, but got %d. " +
            "Was using loader class %s.", spec, row, problem, expectedSize, actualSize, loaderFullClassName
        );
        logger.warn(msg);
      }
    }
  }


  /**
   * Context key marking that a loader class was already warned about; equality and hash code use
   * only the class name.
   */
  private static class BadLoaderContextKey {
    private final String myLoaderClassName;

    public BadLoaderContextKey(String name) {
      myLoaderClassName = name;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BadLoaderContextKey key = (BadLoaderContextKey) o;

      if (!myLoaderClassName.equals(key.myLoaderClassName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myLoaderClassName.hashCode();
    }

    @Override
    public String toString() {
      return "Bad loader " + myLoaderClassName;
    }
  }

  /**
   * Tracks the forest dependency type fixed by the first loader accepted for one spec. A new
   * instance is created for each spec, so types from different specs never mix.
   */
  private static class ForestDependencyValidator {
    private ForestDependencyType myType;
    private AttributeLoaderProvider myTypeProvider;

    /**
     * The first exact-spec loader sets the type; a later one of a different type is logged against
     * the provider that set it and rejected.
     */
    public boolean validateFPT(AttributeLoader<?> loader, AttributeLoaderProvider provider, AttributeSpec<?> spec,
      List<AttributeSpec<?>> stack)
      throws AttributeProvisionException
    {
      ForestDependencyType type = getType(loader, stack);
      if (myType == null) {
        myType = type;
        myTypeProvider = provider;
      } else if (myType != type) {
        providerLogger.warn(provider.getClass().getSimpleName(),
          "created incompatible loader (" + loader + ") for " + spec + ": forest dependency " + type +
            " conflicts with forest dependency " + myType + ", provided earlier for the same spec by " +
            myTypeProvider.getClass().getSimpleName());
        return false;
      }
      return true;
    }

    @NotNull
    private ForestDependencyType getType(AttributeLoader<?> loader, List<AttributeSpec<?>> stack)
      throws AttributeProvisionException
    {
      try {
        return ForestDependencyType.getType(loader);
      } catch (IllegalArgumentException e) {
        throw new AttributeProvisionException("cannot recognize forest dependency type for " + loader.getClass() +
          " for attribute specification " + loader.getAttributeSpec(), stack);
      }
    }

    /**
     * Sets the type if no loader has done so yet; a mismatch rejects the converted loader without
     * logging.
     */
    public boolean validateConverted(AttributeLoader<?> loader, List<AttributeSpec<?>> stack)
      throws AttributeProvisionException
    {
      ForestDependencyType type = getType(loader, stack);
      if (myType == null)
        myType = type;
      else if (myType != type)
        return false;
      return true;
    }
  }


  /**
   * Row that looks like the target row for loaders but reports the link row's id, so values
   * computed from the target are stored for the link.
   */
  private static class SymlinkRow extends TransientRow {
    private final long myRowId;

    public SymlinkRow(@NotNull StructureRow link, @NotNull StructureRow target) {
      // Creator and original ids come from the link, while the remaining row data comes from the
      // target.
      super(target, getCreatorId(link), getOriginalId(link));
      myRowId = link.getRowId();
    }

    @Override
    public long getRowId() {
      return myRowId;
    }
  }
}
