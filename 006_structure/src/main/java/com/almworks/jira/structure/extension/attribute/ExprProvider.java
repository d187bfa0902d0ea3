/*
 * Builds attribute loaders for specs with id "expr". The formula is parsed into an executor, and
 * the variable and aggregation attribute specs it uses are collected. Caching strategy and context
 * dependencies come from the executor's nuance, and the value format falls back to TEXT when no
 * converter supports it. At load time the loader resolves variables from dependency attribute
 * values, runs the executor with a context that reads item fields, display text and order through
 * item types, and converts the result. Item objects read during evaluation go into an LRU map kept
 * in the loader context's object storage under a fixed key, and that map is trimmed after each
 * evaluation.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.almworks.jira.structure.expr.ExprAggregationWrapper;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.StructureExprParser;
import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.executor.debug.ExprDebuggingAgent;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExprValueVisitor;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.expr.value.NumberVisitor;
import com.almworks.jira.structure.expr.value.OrderVisitor;
import com.almworks.jira.structure.expr.value.SingleStringVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringCoercionVisitor;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprProvider implements AttributeLoaderProvider {
  /**
   * Spec id this provider answers; specs with any other id get a null loader so other providers
   * can handle them.
   */
  public static final String ID = "expr";
  /**
   * Spec parameter holding the expression text; it is read again at load time for the debugging
   * agent.
   */
  public static final String FORMULA = "formula";
  /**
   * Spec parameter holding an object that maps variable names to attribute specs; aggregations
   * also receive it to build their own specs.
   */
  public static final String VARIABLES = "variables";
  /**
   * When this boolean parameter is set, the loader evaluates with a debugging agent, and that
   * agent's converter replaces the format converter.
   */
  private static final String DEBUG = "debug";

  /**
   * Maps expression nuance dependencies to loader context dependencies. A dependency without an
   * entry here, such as EXTERNAL_CONTENT, is dropped by determineContextDependencies and handled
   * through the caching strategy instead.
   */
  private static final ImmutableMap<ExprNuance.Dependency, AttributeContextDependency> NUANCE_MAP = ImmutableMap.of(
    ExprNuance.Dependency.USER, AttributeContextDependency.USER,
    ExprNuance.Dependency.USER_LOCALE, AttributeContextDependency.USER_LOCALE,
    ExprNuance.Dependency.USER_TIMEZONE, AttributeContextDependency.USER_TIMEZONE,
    ExprNuance.Dependency.CURRENT_TIME, AttributeContextDependency.CURRENT_TIME
  );

  private final StructureExprParser myParser;
  private final ExtensionService myExtensionService;
  private final ExtendedValueTools myExtendedValueTools;
  private final ExprAttributeConverters myExprAttributeConverters;
  private final FormatHelper myFormatHelper;
  /**
   * Size limit for the per-context item cache, read from a dark feature with a default of 10,000;
   * each loader passes it to EntityValues.clean after every evaluation.
   */
  private final int myMaxCachedEntities = DarkFeatures.getInteger("structure.expr.maxEntitiesCount", 10_000);

  public ExprProvider(StructureExprParser parser,
                      ExtensionService extensionService,
                      ExtendedValueTools extendedValueTools,
                      FormatHelper formatHelper) {
    myParser = parser;
    myExtensionService = extensionService;
    myExtendedValueTools = extendedValueTools;
    myFormatHelper = formatHelper;
    myExprAttributeConverters = new ExprAttributeConverters();
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    if (!attributeSpec.is(ID)) return null;
    SpecParams params = attributeSpec.getParams();
    String expression = params.getString(FORMULA);
    SpecParams variables = params.getObject(VARIABLES);
    boolean isDebugEnabled = params.getBoolean(DEBUG);

    StructureExprExecutor executor = myParser.prepareExecutor(expression);
    // Keys here are canonical names from extractVariables, so they are compared with the
    // executor's variable names in that form.
    Map<String, AttributeSpec<?>> untransformedVariables = extractVariables(variables);
    // keep only the variables the executor actually uses
    untransformedVariables.keySet().retainAll(executor.getVariables());
    // The transformed specs are what the loader declares and reads; the untransformed copy is kept
    // only for the debugging agent.
    Map<String, AttributeSpec<?>> attributeMap = transformVariables(untransformedVariables);

    // An aggregation that yields a spec is registered under its own formula text in both maps, so
    // the executor can fetch it by that name like a variable. ExprValueContextImpl treats a name
    // containing "{" as an aggregation when choosing the error value.
    for (ExprAggregationWrapper w: executor.getAggregations().values()) {
      AttributeSpec<?> spec = w.createAttributeSpec(variables);
      if (spec != null) {
        String name = w.getAggregationFormula();
        attributeMap.put(name, spec);
        untransformedVariables.put(name, spec);
      }
    }

    AttributeCachingStrategy cachingStrategy = determineCachingStrategy(executor.getNuance());
    Set<AttributeContextDependency> contextDependencies = determineContextDependencies(executor.getNuance(), isDebugEnabled);
    ValueFormat<?> format = attributeSpec.getFormat();
    // An unsupported format is replaced by TEXT, and the spec is re-typed with as(format) so the
    // loader's value type matches the converter picked for that format.
    if (!myExprAttributeConverters.isFormatSupported(format)) {
      format = ValueFormat.TEXT;
    }
    return new ExprAttributeLoader<>(
      attributeSpec.as(format), executor, cachingStrategy, contextDependencies, attributeMap, untransformedVariables,
      myExprAttributeConverters.getConverterConstructor(format), myExtensionService, myFormatHelper, myMaxCachedEntities,
      isDebugEnabled);
  }

  /**
   * EXTERNAL_CONTENT is the one extra dependency that cannot be expressed as a context dependency,
   * so its presence forbids caching. Any other nuance gives SHOULD.
   */
  private AttributeCachingStrategy determineCachingStrategy(ExprNuance nuance) {
    boolean hasUnaddressedContextDependency = nuance.getExtraDependencies().contains(ExprNuance.Dependency.EXTERNAL_CONTENT);
    return hasUnaddressedContextDependency ? AttributeCachingStrategy.MUST_NOT : AttributeCachingStrategy.SHOULD;
  }

  /**
   * Example: nuance {USER, EXTERNAL_CONTENT} with debug off gives {USER, TRAIL, USER_TIMEZONE};
   * with debug on, USER_LOCALE is added as well.
   */
  private Set<AttributeContextDependency> determineContextDependencies(ExprNuance nuance, boolean isDebugEnabled) {
    EnumSet<AttributeContextDependency> set = EnumSet.noneOf(AttributeContextDependency.class);
    for (ExprNuance.Dependency dependency : nuance.getExtraDependencies()) {
      AttributeContextDependency mappedValue = NUANCE_MAP.get(dependency);
      if (mappedValue != null) {
        set.add(mappedValue);
      }
    }
    // TRAIL and USER_TIMEZONE are always present: item reads call addTrail on the context, and
    // ExprContextImpl.getTimeZone reads the context's time zone.
    set.add(AttributeContextDependency.TRAIL);
    set.add(AttributeContextDependency.USER_TIMEZONE);
    if (isDebugEnabled) { // to make sure that debug output is cached
      set.add(AttributeContextDependency.USER_LOCALE);
    }
    return Collections.unmodifiableSet(set);
  }

  private Map<String, AttributeSpec<?>> extractVariables(SpecParams variables) {
    Map<String, AttributeSpec<?>> variableMap = new HashMap<>();
    // The result must stay a mutable map, because the caller calls retainAll on its key set and
    // puts aggregation specs into it. A null variables object gives an empty map.
    if (variables == null) return variableMap;
    for (String key : variables.keys()) {
      // Keys whose value is not an attribute parameter are skipped. Two keys with the same
      // canonical name keep whichever is visited last.
      AttributeSpec<?> parameter = variables.getAttributeParameter(key, null);
      if (parameter != null) {
        variableMap.put(ExprExecutorUtil.canonicalName(key), parameter);
      }
    }
    return variableMap;
  }

  /**
   * Same keys as the input, with each spec passed through ExtendedValueTools; the input map is
   * left unchanged.
   */
  private Map<String, AttributeSpec<?>> transformVariables(Map<String, AttributeSpec<?>> variables) {
    Map<String, AttributeSpec<?>> transformedVariables = new HashMap<>();
    variables.forEach((name, spec) -> transformedVariables.put(name, myExtendedValueTools.transformAttributeSpec(spec)));
    return transformedVariables;
  }

  /**
   * Evaluates one compiled formula per item. It is built once per spec and holds only immutable
   * settings, so each loadValue call builds fresh expression contexts around the loader context it
   * receives.
   */
  private static class ExprAttributeLoader<T> extends AbstractDerivedAttributeLoader<T> {
    private final StructureExprExecutor myExecutor;
    private final AttributeCachingStrategy myCachingStrategy;
    private final Set<AttributeContextDependency> myContextDependencies;
    private final Map<String, AttributeSpec<?>> myAttributes;
    private final Map<String, AttributeSpec<?>> myUntransformedAttributes;
    private final Set<AttributeSpec<?>> myDependencies;
    private final Function<ExprContext, ExprAttributeConverters.ExprAttributeConverter<T>> myExprAttributeConverter;
    private final ExtensionService myExtensionService;
    private final FormatHelper myFormatHelper;
    private final int myMaxCachedEntities;
    private final boolean myDebugEnabled;

    public ExprAttributeLoader(
      AttributeSpec<T> attributeSpec,
      StructureExprExecutor executor,
      AttributeCachingStrategy cachingStrategy,
      Set<AttributeContextDependency> contextDependencies,
      Map<String, AttributeSpec<?>> attributes,
      Map<String, AttributeSpec<?>> untransformedAttributes,
      Function<ExprContext, ExprAttributeConverters.ExprAttributeConverter<T>> exprAttributeConverter,
      ExtensionService extensionService,
      FormatHelper formatHelper,
      int maxCachedEntities,
      boolean isDebugEnabled
    ) {
      super(attributeSpec);
      myExecutor = executor;
      myCachingStrategy = cachingStrategy;
      myContextDependencies = contextDependencies;
      myAttributes = attributes;
      myUntransformedAttributes = untransformedAttributes;
      // Derived from the transformed specs, so the framework loads exactly the specs
      // ExprValueContextImpl later asks for. The set removes duplicates when several variables
      // bind the same spec.
      myDependencies = new HashSet<>(attributes.values());
      myExprAttributeConverter = exprAttributeConverter;
      myExtensionService = extensionService;
      myFormatHelper = formatHelper;
      myMaxCachedEntities = maxCachedEntities;
      myDebugEnabled = isDebugEnabled;
    }

    @Override
    @NotNull
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return myDependencies;
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return myCachingStrategy;
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return myContextDependencies;
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
      // Only a SystemAttributeLoaderContext exposes the item id. Any other context type always
      // evaluates the formula.
      if (context instanceof SystemAttributeLoaderContext) {
        ItemIdentity itemId = ((SystemAttributeLoaderContext)context).getItemId();
        if (CoreIdentities.isAutomation(itemId) || CoreIdentities.isLoopMarker(itemId)) {
          return AttributeValue.undefined(); // hacks to deal with automations and loop detection
        }
      }

      // Both wrappers are built on each call around the same loader context, so variable values,
      // item cache and trail all belong to this item's evaluation.
      ExprValueContext exprValueContext = new ExprValueContextImpl(context, myAttributes);
      ExprContextImpl exprContext = new ExprContextImpl(context, myExtensionService);

      String expr = getAttributeSpec().getParams().getString(FORMULA);
      ExprDebuggingAgent debuggingAgent = myDebugEnabled
        ? new ExprDebuggingAgent(exprContext, myFormatHelper, expr, myUntransformedAttributes)
        : null;

      // exprContext fills three roles here: the general expression context, the field context and
      // the cache accessor.
      ExprValue result = myExecutor.execute(exprContext, exprValueContext, exprContext, debuggingAgent);
      // With debugging on, the agent supplies the converter, and an unchecked cast gives it the
      // loader's value type.
      ExprAttributeConverters.ExprAttributeConverter<T> converter = debuggingAgent == null
        ? myExprAttributeConverter.apply(exprContext)
        : (ExprAttributeConverters.ExprAttributeConverter<T>)debuggingAgent.createAttributeConverter();
      AttributeValue<T> value = converter.convert(result);
      // Trimming happens after conversion, so values read during this evaluation stay cached until
      // the result is built.
      exprContext.cleanCache(myMaxCachedEntities);
      return value;
    }

    private static class ExprValueContextImpl implements ExprValueContext {

      private final DerivedAttributeContext myLoaderContext;
      private final Map<String, AttributeSpec<?>> myAttributes;

      private ExprValueContextImpl(DerivedAttributeContext loaderContext, Map<String, AttributeSpec<?>> attributes) {
        myLoaderContext = loaderContext;
        myAttributes = attributes;
      }

      @Override
      public ExprValue getExprValue(String name) {
        AttributeSpec<?> spec = myAttributes.get(name);
        if (spec != null) {
          AttributeValue<?> attributeValue = myLoaderContext.getDependencyAttributeValue(spec);
          // A dependency error carrying an error SpecialExprValue as loader data is forwarded
          // unchanged, so nested formula errors reach the caller. Any other error becomes
          // AGGREGATION_ERROR for names containing "{" and ATTRIBUTE_ERROR otherwise.
          if (attributeValue.isError()) {
            Object data = attributeValue.getLoaderData(Object.class);
            if (data instanceof SpecialExprValue && ((SpecialExprValue)data).isError()) {
              // pass error loader data downstream
              return (SpecialExprValue)data;
            } else {
              return name.contains("{")
                ? SpecialExprValue.AGGREGATION_ERROR
                // TODO: we should fail here in case this attribute is not marked as optional
                : SpecialExprValue.ATTRIBUTE_ERROR;
            }
          } else {
            try {
              // A value that cannot be converted to an expression value gives ATTRIBUTE_ERROR
              // instead of failing the whole evaluation.
              return ExtendedValueExprVisitor.toExprValue(attributeValue.getValue());
            } catch (IllegalArgumentException ex) {
              return SpecialExprValue.ATTRIBUTE_ERROR; // TODO: same as above
            }
          }
        } else {
          return null; // means undefined
        }
      }
    }

    /**
     * Connects the executor to the loader context. Value coercions go through visitors, item reads
     * go through the shared EntityValues cache and record a trail, and generic cached objects live
     * in the loader context's object storage.
     */
    private static class ExprContextImpl implements ExprContext, ExprFieldContext, ExprCacheAccessor, LoaderCacheAccessor {
      private final DerivedAttributeContext myLoaderContext;
      private final ExtensionService myExtensionService;
      private final ExprValueVisitor<String> myStringValueVisitor;
      private final ExprValueVisitor<String> myStringRepresentationVisitor;
      private final ExprValueVisitor<BigDecimal> myNumberVisitor;
      private final ExprValueVisitor<ComparableTuple> myOrderVisitor;

      private ExprContextImpl(DerivedAttributeContext loaderContext, ExtensionService extensionService) {
        myLoaderContext = loaderContext;
        myExtensionService = extensionService;
        // TODO: there should be foreign key / trail logic in fetch methods
        myStringValueVisitor = new SingleStringVisitor(this::getStringValue);
        myStringRepresentationVisitor = new StringCoercionVisitor(this::getStringValue);
        myNumberVisitor = new NumberVisitor(this::getStringValue);
        myOrderVisitor = new OrderVisitor(this::getOrder);
      }

      @Override
      @Nullable
      public String getStringValue(ExprValue exprValue) {
        return exprValue.accept(myStringValueVisitor);
      }
      
      @Override
      @Nullable
      public String getStringRepresentation(ExprValue exprValue) {
        return exprValue.accept(myStringRepresentationVisitor);
      }

      @Override
      @Nullable
      public BigDecimal getNumberValue(ExprValue exprValue) {
        return exprValue.accept(myNumberVisitor);
      }

      @Override
      @NotNull
      public ComparableTuple getOrder(ExprValue exprValue) {
        return exprValue.accept(myOrderVisitor);
      }

      @Override
      @NotNull
      public ExprValue getFieldValue(ItemIdentity itemIdentity, String field) {
        myLoaderContext.addTrail(itemIdentity);
        return getEntityValues().getFieldValue(itemIdentity, field, this);
      }

      @Override
      @NotNull
      public List<ExprValue> getFieldValues(@NotNull List<ItemIdentity> itemIdentities, @NotNull String field) {
        if (itemIdentities.isEmpty()) {
          return Collections.emptyList();
        }
        if (itemIdentities.size() == 1) {
          return getFieldValue(itemIdentities.iterator().next(), field).recursiveFlattenAndCompact().collect(Collectors.toList());
        }
        String firstItemType = itemIdentities.iterator().next().getItemType();
        // It would be probably nice to use a separate hash-based splitter here
        if (itemIdentities.stream().allMatch(id -> firstItemType.equals(id.getItemType()))) {
          return getFieldValues(firstItemType, itemIdentities, field);
        }

        List<ExprValue> results = new ArrayList<>();
        ExprExecutorUtil.splitByProperty(itemIdentities, ItemIdentity::getItemType,
          (itemType, itemIds) -> results.addAll(getFieldValues(itemType, itemIds, field)));
        return results;
      }

      /**
       * Typed bulk read. An item type that is not expression-enabled gives an empty list. A
       * successful bulkGetField fills the result; otherwise items are prefetched into the entity
       * cache when the type allows bulk access, and each id is then read one at a time.
       */
      public List<ExprValue> getFieldValues(
        @NotNull String itemTypeString,
        @NotNull List<ItemIdentity> itemIdentities,
        @NotNull String field
      ) {
        // TODO: unify cache in entity values and ItemAttributeKey (trace custom extension items)
        StructureItemType<?> itemType = myExtensionService.getStructureItemTypes().getItemType(itemTypeString);
        if (!(itemType instanceof ExprEnabledStructureItemType)) {
          return Collections.emptyList();
        }

        @SuppressWarnings("unchecked")
        ExprEnabledStructureItemType<Object> exprEnabledStructureItemType = (ExprEnabledStructureItemType<Object>)itemType;
        Map<ItemIdentity, List<ExprValue>> unorderedMap = new HashMap<>();
        BiConsumer<ItemIdentity, ExprValue> unorderedConsumer = (id, ev) ->
          unorderedMap.computeIfAbsent(id, k -> new ArrayList<>(1)).add(ev);

        boolean bulkSuccess = exprEnabledStructureItemType
          .bulkGetField(itemIdentities, ExprExecutorUtil.canonicalName(field), this, (id, ev) -> {
            if (ev instanceof ArrayExprValue) {
              ev.recursiveFlattenAndCompact().forEach(e -> unorderedConsumer.accept(id, e));
            } else if (!ev.isUndefined() && !ev.isError()) {
              unorderedConsumer.accept(id, ev);
            }
          });
        if (bulkSuccess) {
          // Only ids that produced values are added to the trail. Results follow input order and
          // repeat for duplicate ids; for example, ids [A, B, A] with A giving x and B undefined
          // give [x, x].
          unorderedMap.keySet().forEach(myLoaderContext::addTrail);
          return itemIdentities.stream().map(unorderedMap::get).filter(Objects::nonNull)
            .flatMap(Collection::stream).collect(Collectors.toList());
        }

        EntityValues entityValues = getEntityValues();
        if (itemType instanceof BulkAccessibleItemType) {
          @SuppressWarnings("unchecked")
          BulkAccessibleItemType<Object> bait = (BulkAccessibleItemType<Object>)itemType;
          // Only ids not already in the local or loader cache are fetched; accessItems hands each
          // item to entityValues.cache.
          List<ItemIdentity> filteredIdentities =
            itemIdentities.stream().filter(id -> !entityValues.isCached(id)).collect(Collectors.toList());
          if (!filteredIdentities.isEmpty()) {
            // addTrail() is called by getFieldValue(), no need to do it here
            bait.accessItems(filteredIdentities, entityValues::cache);
          }
        }

        // Per-item fallback: getFieldValue records the trail and reads through the now-warmed
        // cache, and each result is flattened.
        return itemIdentities.stream().map(id -> getFieldValue(id, field))
          .flatMap(ExprValue::recursiveFlattenAndCompact).collect(Collectors.toList());
      }

      @NotNull
      public String getStringValue(ItemIdentity itemIdentity) {
        myLoaderContext.addTrail(itemIdentity);
        return getEntityValues().getStringValue(itemIdentity);
      }

      @NotNull
      public ComparableTuple getOrder(ItemIdentity itemIdentity) {
        myLoaderContext.addTrail(itemIdentity);
        return getEntityValues().getOrder(itemIdentity);
      }

      @Override
      public <K, V> V getCached(K key, Function<K, V> loadFunction) {
        Object cachedValue = myLoaderContext.getObject(key);
        if (cachedValue != null) {
          return (V)cachedValue; // TODO: can it be real null? should probably throw exception on key collision
        }
        V loadedValue = loadFunction.apply(key);
        myLoaderContext.putObject(key, loadedValue);
        return loadedValue;
      }

      @Override
      @NotNull
      public TimeZone getTimeZone() {
        return myLoaderContext.getTimeZone();
      }

      @Override
      @NotNull
      public ExprCacheAccessor getCacheAccessor() {
        return this;
      }

      /**
       * Drops least recently used items once the cache exceeds maxValues; see EntityValues.clean.
       */
      public void cleanCache(int maxValues) {
        getEntityValues().clean(maxValues);
      }

      /**
       * The cache is created lazily and stored in the loader context under a fixed key, so later
       * lookups through the same context reuse it. Any non-EntityValues object found under that
       * key is replaced.
       */
      private EntityValues getEntityValues() {
        String key = "formula.entity.values";
        Object object = myLoaderContext.getObject(key);
        if (object instanceof EntityValues) {
          return (EntityValues)object;
        } else {
          EntityValues entityValues = new EntityValues(myExtensionService, myLoaderContext);
          myLoaderContext.putObject(key, entityValues);
          return entityValues;
        }
      }

      // direct access to the entity cache, for bulk execution logic

      @Override
      @Nullable
      public Object getItemFromCacheUnchecked(@NotNull ItemIdentity itemId) {
        // Returns the raw item object, or null when the item type is not expression-enabled or the
        // item is absent.
        return getEntityValues().getRawValue(itemId);
      }

      @Override
      public void putItemToCacheUnchecked(@NotNull ItemIdentity itemId, @Nullable Object value) {
        getEntityValues().cache(itemId, value);
      }

      @Override
      public boolean isCachedItem(@NotNull ItemIdentity itemId) {
        return getEntityValues().isCached(itemId);
      }
    }

    /**
     * Item cache keyed by identity, holding the raw item objects that item types turn into field
     * values, display text and order.
     */
    private static class EntityValues {
      /**
       * Sentinel stored for items known to be absent, so they are not resolved again and read back
       * as the caller's default.
       */
      private static final Object NULL_OBJECT = new Object();
      private final ExtensionService myExtensionService;
      private final Map<ItemIdentity, Object> myEntities;
      private final DerivedAttributeContext myLoaderContext;

      private EntityValues(ExtensionService extensionService, DerivedAttributeContext loaderContext)
      {
        // The third constructor argument turns on access order, so each get or computeIfAbsent hit
        // moves the entry to the end and iteration starts at the least recently used item, which
        // clean relies on.
        myExtensionService = extensionService;
        myLoaderContext = loaderContext;
        // using LRU-ordered map to minimize access by freeing less recent items first
        myEntities = new LinkedHashMap<>(16, 0.75f, /*LRU order*/true);
      }

      @NotNull
      public ExprValue getFieldValue(ItemIdentity itemIdentity, String field, ExprFieldContext context) {
        // Missing items and item types that are not expression-enabled give UNDEFINED.
        return getValue(itemIdentity, SpecialExprValue.UNDEFINED,
          (type, value) -> type.getField(itemIdentity, value, field, context));
      }

      @NotNull
      public String getStringValue(ItemIdentity itemIdentity) {
        String value = getValue(itemIdentity, null, ExprEnabledStructureItemType::getDisplayText);
        return value != null ? value : itemIdentity.toSimplifiedString();
      }

      @NotNull
      public ComparableTuple getOrder(ItemIdentity itemIdentity) {
        // Missing items sort as ComparableTuple.NIL.
        return getValue(itemIdentity, ComparableTuple.NIL, ExprEnabledStructureItemType::getOrder);
      }

      public Object getRawValue(ItemIdentity itemIdentity) {
        // The identity function returns the stored item itself; the default null covers missing
        // items and other item types.
        return getValue(itemIdentity, null, (type, item) -> item);
      }

      public boolean isCached(ItemIdentity itemIdentity) {
        // Ids unsuitable for caching never count as cached, so bulk prefetch always includes them.
        // After that, the local map is checked first and then the loader's own cache, when the
        // context has one.
        if (!LoaderCacheAccessor.isSuitableForCaching(itemIdentity)) return false;

        if (myEntities.containsKey(itemIdentity)) return true;

        if (myLoaderContext instanceof LoaderCacheAccessor) {
          LoaderCacheAccessor lca = (LoaderCacheAccessor)myLoaderContext;
          return lca.isCachedItem(itemIdentity);
        } else {
          return false;
        }
      }

      public void cache(ItemIdentity itemIdentity, Object value) {
        // Ids unsuitable for caching are ignored. A null item is stored as the sentinel, so later
        // reads return the default without resolving it again.
        if (!LoaderCacheAccessor.isSuitableForCaching(itemIdentity)) return;

        myEntities.put(itemIdentity, value == null ? NULL_OBJECT : value);
      }

      public void clean(int maxEntries) {
        // Once over the limit, the map is cut to half the limit, starting from the least recently
        // used entry. Example: max 10,000 and size 12,000 give remaining = 12,000 - 5,000 = 7,000
        // removals, leaving 5,000. With max 5 and size 6, four are removed and two are left.
        if (myEntities.size() <= maxEntries) return;

        int remaining = myEntities.size() - maxEntries / 2;
        Iterator<ItemIdentity> it = myEntities.keySet().iterator();
        while (remaining > 0 && it.hasNext()) {
          remaining--;
          it.next();
          it.remove();
        }
      }

      private <T> T getValue(
        ItemIdentity itemIdentity,
        T defaultValue,
        BiFunction<ExprEnabledStructureItemType<Object>, Object, T> func
      ) {
        // Item types that are not expression-enabled return the default at once and add no cache
        // entry.
        StructureItemType<?> itemType = myExtensionService.getStructureItemTypes().getItemType(itemIdentity);
        if (itemType instanceof ExprEnabledStructureItemType) {
          final Object rawValue;
          // Cacheable ids are resolved once through the loader's cache when it has one, or else
          // through the item type, and then kept in the local map. Other ids are read from the
          // item type on every call.
          if (LoaderCacheAccessor.isSuitableForCaching(itemIdentity)) {
            Function<ItemIdentity, Object> resolver;
            if (myLoaderContext instanceof LoaderCacheAccessor) {
              LoaderCacheAccessor lca = (LoaderCacheAccessor)myLoaderContext;
              resolver = lca::getItemFromCacheUnchecked;
            } else {
              // if system does not give access to cache, we can still use our own one
              resolver = itemType::accessItem;
            }
            // nnv turns a null result into the sentinel, so misses are remembered too; the lookup
            // also refreshes the entry's LRU position.
            rawValue = myEntities.computeIfAbsent(itemIdentity, id -> StructureUtil.nnv(resolver.apply(id), NULL_OBJECT));
            if (rawValue == NULL_OBJECT) return defaultValue;
          } else {
            rawValue = itemType.accessItem(itemIdentity);
            if (rawValue == null) return defaultValue;
          }

          @SuppressWarnings("unchecked")
          ExprEnabledStructureItemType<Object> exprEnabledStructureItemType = (ExprEnabledStructureItemType<Object>)itemType;
          // The unchecked cast holds because the type was checked above; func then derives the
          // field, display text, order or the raw item from the object.
          return func.apply(exprEnabledStructureItemType, rawValue);
        }
        return defaultValue;
      }
    }
  }
}
