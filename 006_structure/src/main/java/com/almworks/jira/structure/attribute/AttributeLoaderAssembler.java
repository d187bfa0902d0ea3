/*
 * Builds loaders for requested attribute specs by asking every registered provider, merging their
 * answers into one loader per spec, and recursively resolving each spec's dependencies into one
 * ordered map. loadAttributes walks the requested specs; loadAttribute reuses entries already in
 * the map or the shared loader cache and detects cycles with an explicit stack; buildAttributeInfo
 * creates the merged loader and then loads the dependencies it reports. A requested spec whose
 * provisioning fails is recorded in myFailedAttributeSpecs, which lasts across calls until
 * clear(), and the whole pass is restarted without it. LoaderCreationInfo carries the cacheability
 * and implied context dependencies that the context records during each provider call.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.LongRef;
import com.almworks.structure.commons.util.AttributeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AttributeLoaderAssembler {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoaderAssembler.class);
  static final ConsiderateLogger providerLogger = new ConsiderateLogger(logger);

  private final ExtensionService myExtensionService;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final AttributeFormatConversion myConversion;

  /**
   * Failures kept until clear(), so a spec that failed once is skipped on later calls without
   * asking providers again.
   */
  private final Map<AttributeSpec<?>, AttributeProvisionException> myFailedAttributeSpecs = new ConcurrentHashMap<>();

  private final AttributeLoaderCache myAttributeLoaderCache;
  @NotNull private final AttributeSensitivityManager mySensitivityManager;

  /**
   * Caps the length of the spec and dependency-trace strings written to warnings.
   */
  private final int myMaxSpecSizeToLog = DarkFeatures.getInteger("structure.attribute.maxSpecSizeToLog", 10000);
  /**
   * The default of Long.MAX_VALUE means no limit unless the dark feature sets one.
   */
  private final long myDependencyTreeSizeLimit = DarkFeatures.getLong("structure.attribute.dependencyTreeSizeLimit", Long.MAX_VALUE);

  AttributeLoaderAssembler(ExtensionService extensionService,
                           AttributePerformanceTracker performanceTracker,
                           AttributeFormatConversion conversion,
                           AttributeLoaderCache attributeLoaderCache,
                           @NotNull AttributeSensitivityManager sensitivityManager)
  {
    myExtensionService = extensionService;
    myPerformanceTracker = performanceTracker;
    myConversion = conversion;
    myAttributeLoaderCache = attributeLoaderCache;
    mySensitivityManager = sensitivityManager;
  }

  public void clear() {
    myFailedAttributeSpecs.clear();
  }

  @NotNull
  AttributeLoaderAssembly loadAttributes(Collection<? extends AttributeSpec<?>> requestedAttributes, AttributeLoaderAssemblyContext context)
    throws AttributeProcessException
  {
    // Specs currently being resolved, innermost last; used for cycle detection and passed as the
    // trace in errors.
    final List<AttributeSpec<?>> stack = new ArrayList<>();
    // Insertion order matters: a freshly built spec is put only after buildAttributeInfo has
    // loaded its dependencies, so dependencies come before the specs that use them.
    Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap = new LinkedHashMap<>();
    final List<AttributeLoaderProvider> providers = myExtensionService.getItemAttributeProviders();
    AttributeSpec<?> currentAttribute = null;
    try {
      for (AttributeSpec<?> attributeSpec : requestedAttributes) {
        currentAttribute = attributeSpec;
        if (!myFailedAttributeSpecs.containsKey(currentAttribute)) {
          loadAttribute(attributeSpec, loaderMap, stack, providers, context);
        }
      }
      // Only failures among this request's specs are returned; failures recorded by earlier calls
      // for other specs are left out.
      Map<AttributeSpec<?>, AttributeProvisionException> failedAttributeSpecs = myFailedAttributeSpecs.entrySet().stream()
        .filter(entry -> requestedAttributes.contains(entry.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      return new AttributeLoaderAssembly(loaderMap, requestedAttributes, failedAttributeSpecs);
    } catch (AttributeProvisionException e) {
      // The requested spec being processed is blamed even when the exception came from one of its
      // dependencies.
      String attrString = StringUtils.abbreviate(currentAttribute.toString(), myMaxSpecSizeToLog);
      String traceString = StringUtils.abbreviate(e.getDependencyTrace().toString(), myMaxSpecSizeToLog);

      providerLogger.warn(attrString, "cannot be loaded: " + e.getMessage() + ": " + traceString);
      myPerformanceTracker.count(AttributePerformanceEvent.PROVISION_EXCEPTION);
      myFailedAttributeSpecs.put(currentAttribute, e);
      // Restarts with a fresh map and stack, discarding the partial pass; each retry adds one spec
      // to the failed map, so retries are bounded by the number of requested specs. Example:
      // requesting [A, B, C] where B fails gives a second pass that loads A and C and reports B as
      // failed.
      return loadAttributes(requestedAttributes, context);
    }
  }

  @NotNull
  private <T> AttributeLoaderInfo<T> loadAttribute(AttributeSpec<T> spec, Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap,
    List<AttributeSpec<?>> stack, List<AttributeLoaderProvider> providers, AttributeLoaderAssemblyContext context)
    throws AttributeProvisionException, AttributeProcessException
  {
    // Checked for every spec, dependencies included, so cancellation also stops deep trees.
    context.checkCancelled();
    AttributeLoaderInfo<?> existing = loaderMap.get(spec);
    // Already assembled in this pass; the cast holds because the map key equals spec.
    if (existing != null)
      return existing.cast(spec);
    // A spec still on the stack is its own ancestor: if A depends on B and B on A, the stack is
    // [A, B] when A comes up again.
    if (stack.contains(spec))
      throw new AttributeProvisionException("circular attribute dependency coming to [" + spec + "]", stack, true);
    stack.add(spec);
    // The loader cache is shared across assemblies; a hit skips the providers and reuses the
    // stored dependency tree.
    AttributeLoaderInfo<T> attributeInfo = myAttributeLoaderCache.getIfPresent(spec);
    try {
      if (attributeInfo == null) {
        attributeInfo = buildAttributeInfo(spec, loaderMap, stack, providers, context);

        // Cached only when every contributing provider reported the loader as cacheable, since
        // LoaderCreationInfo.merge ANDs the flags.
        if (attributeInfo.isLoaderCacheable()) {
          myAttributeLoaderCache.put(spec, attributeInfo);
        }

        loaderMap.put(spec, attributeInfo);
      } else {
        assert attributeInfo.getSpec().equals(spec);
        // A cached info brings its resolved dependency tree; the whole tree is copied into this
        // pass's map so the assembly contains every loader it needs.
        addToLoaderMapWithDependencies(loaderMap, attributeInfo);
      }
    } finally {
      // Popped in finally so the stack stays balanced when building throws.
      AttributeSpec<?> removed = stack.remove(stack.size() - 1);
      assert removed == spec : removed + " " + spec;
    }

    // Applies to cached and fresh infos alike; exceeding the limit fails the spec like any
    // provisioning error, with a message counting how often each spec id occurs in the tree.
    if (attributeInfo.getDependencyTreeSize() > myDependencyTreeSizeLimit) {
      Map<String, LongRef> counts = new HashMap<>();
      getDependenciesCountBySpecId(attributeInfo, counts);
      String countsString = counts.entrySet().stream()
        .map(e -> e.getKey() + ":" + e.getValue().value)
        .collect(Collectors.joining(","));
      throw new AttributeProvisionException("dependency tree size exceeds limit (" + myDependencyTreeSizeLimit +
        "), spec counts: (" + countsString + ")", Collections.emptyList(), true);
    }

    return attributeInfo;
  }

  private void getDependenciesCountBySpecId(AttributeLoaderInfo<?> info, Map<String, LongRef> counts) {
    // Counts every node on every path, so a shared dependency is counted once per reference: if A
    // uses B and C, and both use D, the counts are A:1, B:1, C:1, D:2.
    counts.computeIfAbsent(info.getSpec().getId(), k -> new LongRef()).value++;
    info.getDependencies().forEach(dep -> getDependenciesCountBySpecId(dep, counts));
  }

  private <T> AttributeLoaderInfo<T> buildAttributeInfo(AttributeSpec<T> spec,
    Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap, List<AttributeSpec<?>> stack, List<AttributeLoaderProvider> providers,
    AttributeLoaderAssemblyContext context) throws AttributeProvisionException, AttributeProcessException
  {
    // The providers are asked first, and the builder then reports which specs the merged loader
    // depends on, which are loaded next.
    AttributeLoaderInfo.Builder<T> attributeInfoBuilder = createCompositeLoaderBuilder(spec, providers, context, stack);
    final Set<? extends AttributeSpec<?>> dependencies = attributeInfoBuilder.getAttributeDependencies();
    if (dependencies != null) {
      for (AttributeSpec<?> dependency : dependencies) {
        AttributeLoaderInfo<?> dependencyInfo = loadAttribute(dependency, loaderMap, stack, providers, context);
        attributeInfoBuilder.addDependency(dependencyInfo);
      }
    }
    attributeInfoBuilder.setSensitivity(mySensitivityManager.getStrategy().getSensitivity(spec));
    return attributeInfoBuilder.build();
  }

  private void addToLoaderMapWithDependencies(Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap, AttributeLoaderInfo<?> attributeInfo) {
    AttributeSpec<?> spec = attributeInfo.getSpec();
    // putIfAbsent stops the descent at specs already in the map, so a shared subtree is walked
    // only once.
    if (loaderMap.putIfAbsent(spec, attributeInfo) == null) {
      for (AttributeLoaderInfo<?> dependency : attributeInfo.getDependencies()) {
        addToLoaderMapWithDependencies(loaderMap, dependency);
      }
    }
  }

  @NotNull
  private <T> AttributeLoaderInfo.Builder<T> createCompositeLoaderBuilder(AttributeSpec<T> spec,
    List<AttributeLoaderProvider> providers, AttributeLoaderAssemblyContext context, List<AttributeSpec<?>> stack)
    throws AttributeProvisionException
  {
    // Loaders for exactly this spec, and loaders from related specs adapted to it.
    List<AttributeLoader<T>> loaders = new ArrayList<>();
    List<AttributeLoader<T>> convertedLoaders = new ArrayList<>();
    LoaderCreationInfo mergedCreationInfo = new LoaderCreationInfo();

    for (AttributeLoaderProvider provider : providers) {
      AttributeLoader<?> loader = null;
      LoaderCreationInfo creationInfo = null;
      try {
        // prepareForProvider and clearAfterProvider bracket each call, so the context records
        // cacheability and implied dependencies for one provider at a time; LoaderCreationInfo
        // snapshots them before they are cleared.
        context.prepareForProvider();

        loader = provider.createAttributeLoader(spec, context);
        creationInfo = new LoaderCreationInfo(context);
      } catch (StructureProviderException e) {
        // A provider that throws is logged and skipped, and the remaining providers are still
        // asked.
        providerLogger.warn(provider.getClass().getSimpleName(), "cannot serve attribute " + spec + ": " + e.getMessage());
      } catch (RuntimeException | LinkageError e) {
        providerLogger.warn(provider.getClass().getSimpleName(), "failed to create loader for " + spec, e);
      } finally {
        context.clearAfterProvider();
      }

      if (loader != null && creationInfo != null) {
        // Only warns; the loader is still used.
        creationInfo.checkImpliedDependenciesDeclared(loader);

        AttributeSpec<?> loaderSpec = loader.getAttributeSpec();
        if (loaderSpec.equals(spec)) {
          loaders.add(AttributeUtil.castLoader(spec, loader));
          mergedCreationInfo.merge(creationInfo);
        }
        // a related loader is accepted if its format matches or can be converted to the asked one
        else if (AttributeUtil.isGeneralization(loaderSpec.as(spec.getFormat()), spec)) {
          ValueFormat<T> specFormat = spec.getFormat();
          // Neither the same format nor convertible to it, so this provider's loader is dropped
          // without a warning.
          if (!loaderSpec.is(specFormat) && !myConversion.isConvertible(loaderSpec, specFormat)) {
            continue;
          }

          // at this point, specs are related: either different formats, or other params
          if (!loaderSpec.getParamsMap().equals(spec.getParamsMap())) {
            // Differing params are bridged by an identity loader under the requested params that
            // reads the provider's loader.
            loader = replaceParams(loaderSpec, spec.getParamsMap());
            loaderSpec = loader.getAttributeSpec();
          }
          assert loaderSpec.as(specFormat).equals(spec);

          AttributeLoader<T> convertedLoader;
          if (loaderSpec.is(specFormat)) {
            // just cast; original loader could be any format covering T, incl. T, null and *
            convertedLoader = AttributeUtil.castLoader(spec, loader);
          } else {
            // The format still differs, so a conversion wraps the loader.
            convertedLoader = myConversion.findConversion(loader, spec);
          }

          assert convertedLoader != null : "created invalid loader: asked for " + spec + ", created " + loaderInfo(loader);
          assert convertedLoader.getAttributeSpec().equals(spec)
            : "bad conversion: " + loaderInfo(loader) + " => " + loaderInfo(convertedLoader) + " -- needed " + spec;

          convertedLoaders.add(convertedLoader);
          mergedCreationInfo.merge(creationInfo);
        } else {
          // A loader for an unrelated spec is logged and ignored.
          providerLogger.warn(provider.getClass().getSimpleName(), "created invalid loader: asked for " + spec + ", created " + loader
            + " (" + loaderSpec + ")");
        }
      }
    }

    // converted loaders go after the plain ones
    loaders.addAll(convertedLoaders);
    final AttributeLoader<T> singleLoader = createSingleLoader(loaders, spec, stack);

    // The flags merged from every accepted provider are applied to the builder.
    return mergedCreationInfo.updateBuilder(new AttributeLoaderInfo.Builder<>(singleLoader));
  }

  private static <T> AttributeLoader<T> createSingleLoader(List<AttributeLoader<T>> loaders, AttributeSpec<T> spec,
    List<AttributeSpec<?>> stack) throws AttributeProvisionException
  {
    // No loader fails the spec with the current stack as trace, one loader is used as is, and
    // several are combined; a combination rejected with IllegalArgumentException also becomes a
    // provisioning failure.
    if (loaders.isEmpty()) {
      throw new AttributeProvisionException("loaders are not available for " + spec, stack);
    } else if (loaders.size() == 1) {
      return loaders.get(0);
    } else {
      try {
        return CompositeAttributeLoader.create(spec, loaders);
      } catch (IllegalArgumentException e) {
        throw new AttributeProvisionException("cannot create composite loader for " + spec + ": " + e.getMessage(), stack);
      }
    }
  }

  private static <X> AttributeLoader<X> replaceParams(AttributeSpec<X> dependency, Map<String, Object> newParams) {
    AttributeSpec<X> spec = dependency.replaceParams(newParams);
    // The new loader serves the spec with replaced params and takes its value from the original
    // spec.
    return SimpleDerivedAttributeLoader.idLoader(spec, dependency);
  }

  private static String loaderInfo(AttributeLoader<?> loader) {
    return String.format("%s (%s)", loader, loader.getAttributeSpec());
  }

  private static class LoaderCreationInfo {
    private boolean myLoaderCacheable;
    @NotNull private Set<AttributeContextDependency> myImpliedProviderDependencies;

    public LoaderCreationInfo() {
      // Starts cacheable and empty, so merging acts as an AND over cacheability and a union over
      // dependencies.
      myLoaderCacheable = true;
      myImpliedProviderDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    }

    public LoaderCreationInfo(AttributeLoaderAssemblyContext context) {
      myLoaderCacheable = context.isLoaderCacheable();
      myImpliedProviderDependencies = context.getImpliedProviderDependencies();
    }

    public void checkImpliedDependenciesDeclared(AttributeLoader<?> loader) {
      if (myImpliedProviderDependencies.isEmpty()) {
        return;
      }

      // Example: if the provider's calls implied {X, Y} and the loader declares {X}, the warning
      // names {Y}; a null declaration leaves both missed.
      Set<AttributeContextDependency> missedDependencies = EnumSet.copyOf(myImpliedProviderDependencies);
      final Set<AttributeContextDependency> loaderDependencies = loader.getContextDependencies();
      if (loaderDependencies != null) {
        missedDependencies.removeAll(loaderDependencies);
      }

      if (!missedDependencies.isEmpty()) {
        providerLogger.warn(loader.getClass().getSimpleName(), " loader does not declare " + missedDependencies
          + " context dependencies, they are implied by its provider's calls");
      }
    }

    public void merge(LoaderCreationInfo info) {
      myLoaderCacheable &= info.myLoaderCacheable;
      // Copies before adding, so a set taken from the context or from another info is never
      // changed in place.
      myImpliedProviderDependencies = EnumSet.copyOf(myImpliedProviderDependencies);
      myImpliedProviderDependencies.addAll(info.myImpliedProviderDependencies);
    }

    public <T> AttributeLoaderInfo.Builder<T> updateBuilder(AttributeLoaderInfo.Builder<T> builder) {
      builder.setLoaderCacheable(myLoaderCacheable);
      builder.addContextDependencies(myImpliedProviderDependencies);
      return builder;
    }
  }

}
