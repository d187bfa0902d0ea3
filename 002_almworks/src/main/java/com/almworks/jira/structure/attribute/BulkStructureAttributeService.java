/*
 * Loads attribute values for rows of a forest in bulk, starting from a forest spec, an in-memory
 * item forest, a raw forest or a plain list of items. Every public entry point returns early on
 * null input, counts a performance event and ends in doLoading. doLoading runs inside a protector
 * generation and a registry process, builds a BulkLoaderContext, calculates item attributes and
 * then, when any are present, forest attributes, and finally pushes one ValuesMeta to the
 * receiver. The getAttributeValues variants gather what the receiver gets into a RowValueMatrix.
 * The consistent variant repeats whole loads until a precheck or a value comparison shows nothing
 * moved in between, and the update-checker variants keep the load's meta so that later calls can
 * compare cache sequences and value sequences against it.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeUpdateChecker;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.attribute.ConsistentRowValues;
import com.almworks.jira.structure.api.attribute.ItemValues;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.RowValuesWithUpdateChecker;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.ValuesMeta;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.almworks.jira.structure.util.BooleanRef;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves attribute requests and, as a caching component, owns the caches behind them: the value
 * cache manager reached through the support object, the loader assembler and the performance
 * statistics.
 */
public class BulkStructureAttributeService implements StructureAttributeService, CachingComponent {
    private static final Logger logger = LoggerFactory.getLogger(BulkStructureAttributeService.class);
    /**
     * Receiver that ignores every column it is given. It is used where a context needs a receiver
     * but no values are wanted: isItemAttribute, update checks and the consistency precheck.
     */
    private static final AttributeValuesReceiver EMPTY_RECEIVER = new AttributeValuesReceiver() {
        @Override
        public <T> void receiveValues(@NotNull AttributeSpec<T> attributeSpec, @NotNull ValueColumn<Long, T> values) {
        }
    };

    /**
     * Upper bound on full load attempts in collectValuesConsistent, read from a dark feature with
     * a default of 5. The same number appears in the failure message when every attempt is used
     * up.
     */
    private final int myMaxConsistentLoadAttempts =
        DarkFeatures.getInteger("structure.attribute.maxConsistentLoadAttempts", 5);

    private final RowManager myRowManager;
    private final AttributePerformanceTracker myPerformanceTracker;

    private final ForestService myForestService;
    private final ItemResolver myItemResolver;
    private final StructureManager myStructureManager;
    /**
     * Built in the constructor rather than injected. It turns attribute specs into loader
     * assemblies and is cleared by clearCaches.
     */
    private final AttributeLoaderAssembler myAssembler;
    private final ForestAccessCache myForestAccessCache;
    /**
     * Every loading and checking path runs inside this protector's safeRunWithGeneration, which
     * supplies the generation number that is handed to contexts and used when cache entries are
     * marked as used.
     */
    private final AttributeLoadingProtector myAttributeLoadingProtector;
    @NotNull
    private final AttributeServiceSupport myAttributeServiceSupport;
    /**
     * Each load, update check and precheck runs as a new process in this registry, keyed by the
     * current user and the forest spec.
     */
    private final AttributeProcessRegistry myAttributeProcessRegistry;

    /**
     * Stores the collaborators and builds the loader assembler itself, giving it a format
     * conversion made from Jira's duration utils, the plugin helper and the format helper.
     */
    public BulkStructureAttributeService(RowManager rowManager, ExtensionService extensions,
        ForestService forestService,
        StructurePluginHelper helper, ItemResolver itemResolver, StructureManager structureManager,
        AttributeLoaderCache attributeLoaderCache, ForestAccessCache forestAccessCache, FormatHelper formatHelper,
        @NotNull AttributeSensitivityManager sensitivityManager, AttributeServiceSupport attributeServiceSupport,
        AttributeProcessRegistry attributeProcessRegistry, AttributePerformanceTracker performanceTracker)
    {
        myRowManager = rowManager;
        myForestService = forestService;
        myItemResolver = itemResolver;
        myStructureManager = structureManager;
        myForestAccessCache = forestAccessCache;

        myAttributeLoadingProtector = attributeServiceSupport.getAttributeLoadingProtector();
        myAttributeServiceSupport = attributeServiceSupport;
        myAttributeProcessRegistry = attributeProcessRegistry;
        myPerformanceTracker = performanceTracker;

        // The conversion object is created once here and shared by every loader the assembler
        // produces.
        AttributeFormatConversion conversion = new AttributeFormatConversion(
            ComponentAccessor.getJiraDurationUtils(), helper, formatHelper);
        myAssembler = new AttributeLoaderAssembler(extensions, myPerformanceTracker, conversion, attributeLoaderCache,
            sensitivityManager);
    }

    private ValueCacheManager getValueCacheManager() {
        // Every load, check and clear goes through this one lookup, so they all work on the same
        // value cache manager.
        return myAttributeServiceSupport.getValueCacheManager();
    }

    /**
     * Clears value caches, all attribute loaders and performance statistics.
     */
    @Override
    public void clearCaches() {
        // Clears all value caches, then the loader assembler, then the statistics.
        getValueCacheManager().clear();
        myAssembler.clear();
        myPerformanceTracker.clear();
        // The clear event is counted after the tracker is reset, so the new statistics start with
        // this clear on record instead of losing it in the reset.
        myPerformanceTracker.count(AttributePerformanceEvent.CLEAR_CACHES);
    }

    @Override
    public void clearUserCaches(@NotNull ApplicationUser user) {
        // Resolves the user to a key and delegates, so both overloads clear the same per-user
        // state.
        clearUserCaches(user.getKey());
    }

    public void clearUserCaches(@NotNull String userKey) {
        // Only that user's cached values are dropped. Loaders and statistics are left in place.
        getValueCacheManager().clearForUser(userKey);
        myPerformanceTracker.count(AttributePerformanceEvent.CLEAR_USER_CACHES);
    }

    /**
     * Streaming entry point for a forest spec. It passes receiveOutdatedValues as true, while
     * getAttributeValues with a spec passes false for the same load.
     */
    public void loadAttributeValues(@Nullable ForestSpec forestSpec, boolean strictSpec, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs, @NotNull AttributeValuesReceiver receiver)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_SPEC);
        loadAttributeValues(forestSpec, strictSpec, rows, attributeSpecs, receiver, true);
    }

    private void loadAttributeValues(@Nullable ForestSpec forestSpec, boolean strictSpec, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs, @NotNull AttributeValuesReceiver receiver,
        boolean receiveOutdatedValues)
    {
        // A null argument returns without touching the receiver, so the receiver gets no values
        // and no meta.
        if (forestSpec == null || rows == null || attributeSpecs == null) {
            return;
        }

        // The spec is adjusted once here. The performance frame below is still tagged with the
        // spec as given, while the loading itself uses the adjusted one.
        ForestSpec adjustedSpec = getAdjustedSpec(forestSpec, strictSpec);
        try (
            UniversalPerformanceTracker.TrackerFrame frame =
                myPerformanceTracker.attributeSystemRequest("inconsistentLoading", forestSpec))
        {
            frame.setTotal("requestedRows", rows.size());
            frame.setTotal("requestedAttributes", attributeSpecs.size());
            // Normalising by the requested row count makes the recorded figures per-row numbers.
            frame.normalizeBy("row", rows.size());
            myAttributeLoadingProtector.safeRunWithGeneration(generation -> {
                // Rows are resolved through the row manager without securing, and the row filter
                // gets the inverse of the adjusted spec's secured flag. Forest values come from
                // the cached forest accessor for the adjusted spec.
                doLoading(adjustedSpec, null, rows, attributeSpecs, receiver, receiveOutdatedValues,
                    RowSource.createUnsecured(myRowManager),
                    AbstractAttributeRowFilter.getAttributeRowFilter(myForestAccessCache, myRowManager, myStructureManager,
                        !adjustedSpec.isSecured()),
                    ctx -> initializeCachedForestContext(adjustedSpec, ctx), generation);
            });
        }
    }

    /**
     * Unless {@code strictSpec} is set, drops a trailing "filter-item" transformation and, if no transformation
     * remains, uses the unsecured spec.
     */
    private static ForestSpec getAdjustedSpec(@NotNull ForestSpec forestSpec, boolean strictSpec) {
        // A strict spec is used exactly as given, with no pin removal and no switch to the
        // unsecured spec.
        if (strictSpec) {
            return forestSpec;
        }

        // Example: structure S with only a trailing filter-item transformation becomes plain S,
        // which is untransformed and so falls through to S's unsecured spec.
        forestSpec = removePinIfPossible(forestSpec);
        // A spec that is still transformed, for instance a sort left after the filter-item is
        // removed, keeps its secured form and is returned here.
        if (forestSpec.isTransformed()) {
            return forestSpec;
        }

        return forestSpec.getUnsecured();
    }

    private static ForestSpec removePinIfPossible(@NotNull ForestSpec forestSpec) {
        // Only the last transformation is checked, so a filter-item that is followed by another
        // transformation stays in place.
        ForestSpec.Transformation lastTransformation = forestSpec.getLastTransformation();
        if (lastTransformation != null
            && ("com.almworks.jira.structure:filter-item".equals(lastTransformation.getModule())))
        {
            // One trailing filter-item is stripped. Any filter-item before it stays.
            return forestSpec.getLastTransformedSpec();
        }
        return forestSpec;
    }

    /**
     * Item forest entry point. There is no base forest spec and outdated values are passed on, as
     * with the spec-based streaming call.
     */
    public void loadAttributeValues(@Nullable ItemForest itemForest, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes, @NotNull AttributeValuesReceiver receiver)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_ITEM_FOREST);
        loadAttributeValues(null, itemForest, rows, attributes, receiver, true);
    }

    public void loadAttributeValues(@Nullable Forest forest, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes, @NotNull AttributeValuesReceiver receiver)
    {
        // The request is counted before the null check, so null forests still show up in the
        // statistics.
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_FOREST);
        if (forest == null) {
            return;
        }
        // The raw forest is wrapped so that its rows resolve to items through the row manager.
        loadAttributeValues(null, createItemForest(forest), rows, attributes, receiver, true);
    }

    /**
     * Used only by consistent loading, which already holds a generation. It therefore runs
     * doLoading directly and lets AttributeProcessException escape rather than going through the
     * protector.
     */
    private void loadAttributeValues(@NotNull ForestSpec spec, @Nullable ItemForest itemForest, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes, @NotNull AttributeValuesReceiver receiver,
        int generation) throws AttributeProcessException
    {
        if (itemForest == null || rows == null || attributes == null) {
            return;
        }

        // The structure id of the spec is passed as the base, not the spec itself, and outdated
        // values are not passed on. The row filter's flag again follows the spec's secured state.
        doLoading(null, spec.getStructureId(), rows, attributes, receiver, false, RowSource.create(itemForest),
            AbstractAttributeRowFilter.getAttributeRowFilter(myForestAccessCache, itemForest, myRowManager,
                myStructureManager, !spec.isSecured()),
            ctx -> initializeUncachedForestContext(itemForest, ctx), generation);
    }

    /**
     * Shared by the item forest and raw forest paths. Unlike the spec path, its row filter is
     * always built with false for the last argument.
     */
    private void loadAttributeValues(@Nullable ForestSpec baseForestSpec, @Nullable ItemForest itemForest,
        @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes, @NotNull AttributeValuesReceiver receiver,
        boolean receiveOutdatedValues)
    {
        if (itemForest == null || rows == null || attributes == null) {
            return;
        }
        // The frame has no spec because the forest here is in memory, not backed by a spec.
        try (UniversalPerformanceTracker.TrackerFrame frame = myPerformanceTracker.attributeSystemRequest("inconsistentLoading", null)) {
            frame.setTotal("requestedRows", rows.size());
            frame.setTotal("requestedAttributes", attributes.size());
            frame.normalizeBy("row", rows.size());
            myAttributeLoadingProtector.safeRunWithGeneration(generation -> {
                // Forest values are computed straight from the item forest through an uncached
                // accessor instead of the forest value cache.
                doLoading(baseForestSpec, null, rows, attributes, receiver, receiveOutdatedValues, RowSource.create(itemForest),
                    AbstractAttributeRowFilter.getAttributeRowFilter(myForestAccessCache, itemForest, myRowManager, myStructureManager, false),
                    ctx -> initializeUncachedForestContext(itemForest, ctx), generation);
            });
        }
    }

    /** Fast, but eventually-consistent way to obtain specified attribute values. The method will not throw
     * {@link StructureException} when the underlying Structure data changed in an attempt of obtaining the requested
     * values. Instead, the returned value may be out of date. @see {@link #getConsistentAttributeValues(ForestSpec,
     * boolean, Function, Collection)}*/
    @Override
    @NotNull
    public RowValues getAttributeValues(@Nullable Forest forest, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_FOREST);
        // Any null argument yields the shared empty RowValues rather than a new matrix.
        if (forest == null || rows == null || attributes == null) {
            return RowValues.EMPTY;
        }
        return getAttributeValues(createItemForest(forest), rows, attributes);
    }

    @Override
    @NotNull
    public RowValues getAttributeValues(@Nullable ItemForest forest, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes)
    {
        // This overload is also reached from getItemValues and from the raw forest overload, so
        // the item forest event is counted for those calls as well.
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_ITEM_FOREST);
        if (forest == null || rows == null || attributes == null) {
            return RowValues.EMPTY;
        }
        // Values are collected synchronously into a matrix. The meta consumer is null, so the
        // load's meta is dropped.
        return collectValuesInconsistentSafe(rows, receiver -> {
            loadAttributeValues(null, forest, rows, attributes, receiver, false);
        }, null);
    }

    /** Consistent, but slow way to obtain specified attribute values. The method presents a transaction-like semantics
     * of obtaining attribute values. The command is guaranteed to either fully succeed and return the requested
     * attribute values as they existed at the single moment of time, or to throw {@link StructureException}, indicating
     * that a consistent set of attribute values could not be obtained. A consistent set of attribute values is a
     * {@link RowValues} object that contains attribute values for the specified attributes at the time when underlying
     * Structure data (forest, items, etc.) had the same version.<p>
     *
     * Note that a consistent set of attribute values can be also obtained using attribute update checkers.
     * @see {@link #getAttributeValuesWithUpdateChecker(ForestSpec, LongList, Collection)}*/
    @NotNull
    public ConsistentRowValues getConsistentAttributeValues(@Nullable ForestSpec spec, boolean strictSpec,
        @Nullable Function<ItemForest, LongList> rowsSupplier,
        @Nullable Collection<? extends AttributeSpec<?>> attributes) throws StructureException
    {
        // rowsSupplier is applied to the forest fetched on each attempt, so the set of rows may
        // differ from one attempt to the next. Without it, all rows of that forest are loaded.
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_CONSISTENT);
        // Rows are not checked here because they are derived from the forest inside the loop.
        if (spec == null || attributes == null) {
            return ConsistentRowValues.EMPTY;
        }

        ForestSpec adjustedSpec = getAdjustedSpec(spec, strictSpec);
        // The supplier cannot throw the checked StructureException, so it stores the error here
        // and returns null. collectValuesConsistent then stops with EMPTY and the error is
        // rethrown below.
        AtomicReference<StructureException> forestError = new AtomicReference<>();
        ConsistentRowValues result = collectValuesConsistent(adjustedSpec, attributes, () -> {
            try {
                ForestSource forestSource = myForestService.getForestSource(adjustedSpec);
                // The versioned forest is kept together with its source so that the precheck can
                // see whether the forest version moved during the load.
                VersionedForest versionedForest = forestSource.getLatest();
                Forest forest = versionedForest.getForest();

                // The forest is wrapped without access checks, and the same wrapper is handed to
                // rowsSupplier.
                ItemForest itemForest = createItemForest(forest);
                LongList rows;

                if (rowsSupplier != null) {
                    rows = rowsSupplier.apply(itemForest);
                } else {
                    rows = forest.getRows();
                }

                return new ForestAndRowsInfo(itemForest, rows, forestSource, versionedForest);
            } catch (StructureException e) {
                myPerformanceTracker.count(AttributePerformanceEvent.STRUCTURE_EXCEPTION);
                logger.info("cannot load values for " + adjustedSpec, e);
                forestError.set(e);
                return null;
            }
        });
        // A stored forest error takes priority over the EMPTY result it caused.
        if (forestError.get() != null) {
            throw forestError.get();
        }
        return result;
    }

    @NotNull
    public ItemValues getItemValues(@Nullable Collection<ItemIdentity> itemIds,
        @Nullable Collection<? extends AttributeSpec<?>> attributes)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_ITEMS);
        // Empty collections are treated like null, and both give ItemValues.EMPTY.
        if (CollectionUtils.isEmpty(itemIds) || CollectionUtils.isEmpty(attributes)) {
            return ItemValues.EMPTY;
        }
        // Builds a flat forest with one row per distinct item. Example: items [A, B, A] give two
        // rows, and both lookups of A resolve to A's single row.
        Map<ItemIdentity, Long> idMap = new HashMap<>();
        ItemForestBuilderImpl fb = new ItemForestBuilderImpl();
        for (ItemIdentity itemId : itemIds) {
            if (!idMap.containsKey(itemId)) {
                fb.nextRow(itemId);
                idMap.put(itemId, fb.getCurrentRowId());
            }
        }
        ItemForest forest = fb.build();
        // Every row of the built forest is requested, so each distinct item gets values.
        RowValues values = getAttributeValues(forest, forest.getForest().getRows(), attributes);
        return new ItemValues() {
            @Override
            @Nullable
            public <T> LoadedValue<T> getLoadedValue(@Nullable ItemIdentity itemId,
                @Nullable AttributeSpec<T> attribute)
            {
                // An item that was not in the original collection has no row and yields null
                // instead of a LoadedValue.
                Long row = idMap.get(itemId);
                if (row == null) {
                    return null;
                }
                return values.getLoadedValue(row, attribute);
            }
        };
    }

    public boolean isItemAttribute(@Nullable AttributeSpec<?> attribute) {
        // A null spec is never an item attribute.
        if (attribute == null) {
            return false;
        }

        // A throwaway context with an empty forest, no rows and generation 0 is enough to assemble
        // a loader for one spec. The context is given this method as its item-attribute test.
        BulkLoaderContext context = new BulkLoaderContext(null, null, RowSource.create(ImmutableItemForest.EMPTY), myItemResolver, LongList.EMPTY,
            EMPTY_RECEIVER, false, getValueCacheManager(), myPerformanceTracker, null, 0, AttributeProcess.DUMMY_PROCESS, this::isItemAttribute);
        AttributeLoaderAssembly assembly;
        try {
            assembly = myAssembler.loadAttributes(Collections.singleton(attribute), context);
        } catch (AttributeProcessException e) {
            // If the spec cannot be assembled, it is reported as not being an item attribute.
            return false;
        }

        try {
            return assembly.isAttributeStoredInItemCache(attribute);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Core loading sequence that all value paths share. Item attributes are always calculated
     * first; forest attributes follow only when the assembly has some and the forest context can
     * be initialised. Exactly one ValuesMeta reaches the receiver on a run that is not cancelled.
     */
    private void doLoading(@Nullable ForestSpec baseForestSpec, @Nullable Long baseStructureId,
        @NotNull LongList requestedRows, @NotNull Collection<? extends AttributeSpec<?>> attributeSpecs,
        @NotNull AttributeValuesReceiver receiver, boolean receiveOutdatedValues, RowSource source,
        AttributeRowFilter rowFilter, FunctionE<BulkLoaderContext, Boolean, AttributeProcessException> forestInitialization, int generation)
        throws AttributeProcessException
    {
        try {
            ValueCacheManager vcm = getValueCacheManager();
            // Rows are filtered before the context exists, so the context and all calculations
            // only ever see the filtered list.
            LongList rows = rowFilter.filterRequestedRows(requestedRows, receiver);
            myAttributeProcessRegistry.runNewProcess(getProcessDimension(baseForestSpec), process -> {
                BulkLoaderContext context = new BulkLoaderContext(baseForestSpec, baseStructureId, source, myItemResolver, rows, receiver,
                    receiveOutdatedValues, vcm, myPerformanceTracker, rowFilter, generation, process, this::isItemAttribute);
                // A cancellation point before the relatively costly assembly step.
                context.checkCancelled();
                AttributeLoaderAssembly assembly = createAssembly(attributeSpecs, context);
                // Specs that failed to assemble get an error column and valuesReady before any
                // real values are computed, so the receiver hears about them even if a later step
                // fails.
                returnErrorsForFailedSpecs(receiver, assembly);
                ValuesMetaValues meta = new ValuesMetaValues();
                // The item accessor is taken for the assembled item attributes. Its validation
                // meta becomes part of the meta that update checks compare against later.
                ItemCacheAccessor itemAccessor = context.getValueCacheManager().getItemAccessor(assembly.getItemAttributes(), context, process);
                context.checkCancelled();
                meta.setItemValidationMeta(itemAccessor.getValidationMeta());
                ItemBulkCalculation itemCalculation = new ItemBulkCalculation(context);
                // The item calculation has to be registered in the context before forest
                // initialisation, because the uncached initialiser reads the items version from
                // the context's item accessor.
                context.initializeItemCalculation(itemAccessor, itemCalculation);
                itemCalculation.calculate(assembly.getItemAttributes());

                if (assembly.hasForestAttributes()) {
                    // When initialisation returns false, for example after a StructureException in
                    // the cached path, forest attributes get no values and the forest validation
                    // meta stays unset.
                    boolean initialized = forestInitialization.apply(context);
                    if (initialized) {
                        meta.setForestValidationMeta(context.getForestCacheAccessor().getValidationMeta());
                        ForestBulkCalculation calculation = new ForestBulkCalculation(context);
                        calculation.calculate(assembly.getForestAttributes());
                    }
                }
                // Loading errors collected by the context during both calculations go into the
                // meta, which is sent once as the last step.
                meta.setLoadingErrors(context.getLoadingErrors());
                receiver.receiveMeta(meta);
            });
        } catch (CancelledAttributeLoadingException e) {
            // A cancelled load is only counted. No meta reaches the receiver in that case.
            myPerformanceTracker.count(AttributePerformanceEvent.CANCELLED_LOAD);
        }
    }

    private AttributeLoaderAssembly createAssembly(@NotNull Collection<? extends AttributeSpec<?>> attributeSpecs,
        BulkLoaderContext context) throws AttributeProcessException {
        // The context is given the assembly right away, because forest initialisation later reads
        // the forest attributes through context.getLoaderAssembly().
        AttributeLoaderAssembly assembly = myAssembler.loadAttributes(attributeSpecs, context);
        context.initializeAttributes(assembly);
        return assembly;
    }

    private static void returnErrorsForFailedSpecs(@NotNull AttributeValuesReceiver receiver,
        @NotNull AttributeLoaderAssembly assembly)
    {
        // Each failed spec gets a constant column whose values are all up-to-date errors, and is
        // then marked ready.
        for (AttributeSpec<?> errorAttribute : assembly.getFailedAttributeSpecs()) {
            receiver.receiveValues(errorAttribute, ConstantValueColumns.allValuesAreUpToDateErrors());
            receiver.valuesReady(errorAttribute);
        }
    }

    @NotNull
    private ManagerBackedItemForest createItemForest(@NotNull Forest forest) {
        // Items are resolved with ItemAccessMode.SKIP_ACCESS_CHECK, so this wrapper does no access
        // checking of its own.
        return new ManagerBackedItemForest(forest, myRowManager, ItemAccessMode.SKIP_ACCESS_CHECK);
    }

    /**
     * Gets the forest from the forest value cache for the spec rather than from the caller.
     * Requested rows are mapped onto that forest. A StructureException is counted, logged at info
     * level and reported as false.
     */
    private boolean initializeCachedForestContext(@NotNull ForestSpec forestSpec, BulkLoaderContext context)
        throws AttributeProcessException
    {
        try {
            ForestCacheAccessor forestAccessor = context.getValueCacheManager().getForestAccessor(forestSpec,
                context.getLoaderAssembly().getForestAttributes(), context, context.getProcess());
            context.checkCancelled();
            Forest forest = forestAccessor.getForest();
            ManagerBackedItemForest itemForest = createItemForest(forest);
            // The mapper is created for the cached forest, so requested row ids are translated
            // into that forest's rows.
            RowMapper.Mapping mapping = myRowManager.createMapper(forest).map(context.getRequestedRows());
            context.initializeForest(forestAccessor, itemForest, mapping);
            return true;
        } catch (StructureException e) {
            myPerformanceTracker.count(AttributePerformanceEvent.STRUCTURE_EXCEPTION);
            logger.info("cannot load values for " + forestSpec, e);
            return false;
        }
    }

    /**
     * Builds forest context straight from an in-memory forest. It never fails and always returns
     * true.
     */
    private boolean initializeUncachedForestContext(@NotNull ItemForest itemForest, BulkLoaderContext context)
        throws AttributeProcessException
    {
        // The uncached accessor is stamped with the current items version from the item accessor,
        // which therefore must already be set in the context.
        ForestCacheAccessor forestAccessor = new UncachedForestAccessor(itemForest, context.getItemCacheAccessor()
            .getItemsVersion());
        // The identity mapping covers every row of the forest, not only the requested ones.
        RowMapper.Mapping mapping = RowMapper.Mapping.identical(itemForest.getForest().getRows());
        context.initializeForest(forestAccessor, itemForest, mapping);
        return true;
    }

    @Override
    @NotNull
    public RowValues getAttributeValues(@Nullable ForestSpec spec, boolean strictSpec, @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs, Consumer<ValuesMeta> metaConsumer)
    {
        // Spec-based getAttributeValues. The meta goes to metaConsumer, which may be null.
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_SPEC);
        if (spec == null || rows == null || attributeSpecs == null) {
            return RowValues.EMPTY;
        }

        return collectValuesInconsistentSafe(rows, receiver -> {
            // Outdated values are not passed on here, unlike the public streaming overload for
            // specs.
            loadAttributeValues(spec, strictSpec, rows, attributeSpecs, receiver, false);
        }, metaConsumer);
    }

    /**
     * Repeats full loads until two views of the data agree. Each attempt fetches the forest, loads
     * values, then prechecks. A precheck with no update returns at once. A version change is
     * accepted only when the values equal the previous attempt's. Running out of attempts raises
     * CONSISTENT_OPERATION_FAILED.
     */
    @NotNull
    private ConsistentRowValues collectValuesConsistent(@NotNull ForestSpec spec,
        @NotNull Collection<? extends AttributeSpec<?>> attributeSpecs,
        @NotNull Supplier<ForestAndRowsInfo> forestAndRowsInfoSupplier) throws StructureException
    {
        try (
            UniversalPerformanceTracker.TrackerFrame frame =
                myPerformanceTracker.attributeSystemRequest("consistentLoading", spec))
        {
            frame.setTotal("requestedAttributes", attributeSpecs.size());
            ConsistentRowValues r = myAttributeLoadingProtector.safeRunWithGeneration(ConsistentRowValues.EMPTY,
                generation -> {
                    // The previous attempt's values and meta carry over between iterations, so a
                    // version change can be confirmed by comparing values.
                    @Nullable
                    ValuesMeta previousMeta = null;
                    @Nullable
                    RowValueMatrix previousRowValues = null;
                    for (int attempt = 1; attempt <= myMaxConsistentLoadAttempts; attempt++) {
                        ForestAndRowsInfo forestAndRowsInfo = forestAndRowsInfoSupplier.get();
                        // The supplier returns null when the forest cannot be obtained; this ends
                        // the whole operation instead of retrying, and the caller reports the reason.
                        if (forestAndRowsInfo == null) {
                            // Ending on the first null from the supplier means no retry is spent
                            // on a forest that cannot be read.
                            return ConsistentRowValues.EMPTY;
                        }
                        ItemForest itemForest = forestAndRowsInfo.itemForest;
                        LongList rows = forestAndRowsInfo.rows;
                        // The totals are overwritten on each attempt, so the frame keeps the row
                        // count of the last attempt.
                        frame.setTotal("requestedRows", rows.size());
                        frame.normalizeBy("row", rows.size());

                        AtomicReference<ValuesMeta> metaRef = new AtomicReference<>();
                        // The unchecked collector is used so that AttributeProcessException from
                        // the generation-holding overload can escape this lambda.
                        RowValueMatrix currentRowValues = collectValuesInconsistentUnsafe(rows,
                            receiver -> loadAttributeValues(spec, itemForest, rows, attributeSpecs, receiver, generation), metaRef::set);
                        ValuesMeta currentMeta = metaRef.get();

                        Pair<UpdateState, AttributeLoaderAssembly> precheckResult =
                            precheckLoadConsistency(forestAndRowsInfo, spec.getStructureId(), attributeSpecs, currentMeta);
                        UpdateState updateState = precheckResult.first();
                        AttributeLoaderAssembly assembly = precheckResult.second();

                        // NOT_COMPARABLE keeps this attempt as the new baseline and retries.
                        // CAN_BE_CHECKED_BY_VALUES succeeds only when the values equal the
                        // previous attempt's; on the first attempt there is no previous one, so it
                        // always retries.
                        switch (updateState) {
                            case NOT_COMPARABLE:
                                previousRowValues = currentRowValues;
                                previousMeta = currentMeta;
                                break;
                            // Example: on attempt 1 the forest version moved, there is nothing to
                            // compare with, so the attempt is stored. On attempt 2 the version
                            // moved again, but the values equal attempt 1's, so attempt 2's values
                            // are returned.
                            case CAN_BE_CHECKED_BY_VALUES:
                                if (!areLoadedValuesTheSame(rows, assembly, previousRowValues, previousMeta, currentRowValues,
                                    currentMeta)) {
                                    previousRowValues = currentRowValues;
                                    previousMeta = currentMeta;
                                    break;
                                }
                                // else fall through
                            case HAS_NO_UPDATE:
                                // The attempt number that succeeded is recorded both in the frame
                                // and in the success counter.
                                frame.setTotal("attempt", attempt);
                                myPerformanceTracker.globalRatio("consistent", "Success", "Fail", true);
                                myPerformanceTracker.count(AttributePerformanceEvent.CONSISTENT_LOAD_SUCCESS, attempt);
                                // The result takes its forest and items versions from this
                                // attempt's meta, matching the values it carries.
                                return new ConsistentRowValues(itemForest.getForest(), rows, attributeSpecs, currentRowValues,
                                    currentMeta.getForestVersion(), currentMeta.getItemsVersion());
                            default:
                                throw new AssertionError();
                        }
                    }
                    // Reached only after every attempt ended in a retry.
                    myPerformanceTracker.globalRatio("consistent", "Success", "Fail", false);
                    myPerformanceTracker.count(AttributePerformanceEvent.CONSISTENT_LOAD_FAILED);
                    // Null, unlike EMPTY, marks that the attempts ran out and leads to the
                    // exception below.
                    return null;
                });
            if (r == null) {
                // Raised after all attempts have been used, with the attempt limit included in the
                // message.
                throw StructureErrors.CONSISTENT_OPERATION_FAILED
                    .withMessage("couldn't collect consistent attribute values in "
                        + myMaxConsistentLoadAttempts + " attempts");
            }
            return r;
        }
    }

    @NotNull
    private RowValueMatrix collectValuesInconsistentSafe(@NotNull LongList rows,
        Consumer<AttributeValuesReceiver> valueLoader,
        Consumer<ValuesMeta> metaConsumer)
    {
        // The same matrix is filled by the receiver and returned. Nothing is copied after loading.
        var result = new RowValueMatrix();
        valueLoader.accept(buildValuesReceiver(result, rows, metaConsumer));
        return result;
    }

    @NotNull
    private RowValueMatrix collectValuesInconsistentUnsafe(@NotNull LongList rows,
        ConsumerE<AttributeValuesReceiver, AttributeProcessException> valueLoader,
        Consumer<ValuesMeta> metaConsumer) throws AttributeProcessException
    {
        // Same as the safe variant, except that the loader may throw AttributeProcessException,
        // which is passed on.
        var result = new RowValueMatrix();
        valueLoader.accept(buildValuesReceiver(result, rows, metaConsumer));
        return result;
    }

    /**
     * Turns pushed columns into matrix entries for just the given rows. Rows absent from the list
     * are never read from the column, and a second column for the same spec overwrites the earlier
     * entries row by row.
     */
    private AttributeValuesReceiver buildValuesReceiver(RowValueMatrix result, @NotNull LongList rows,
        Consumer<ValuesMeta> metaConsumer)
    {
        return new AttributeValuesReceiver() {
            @Override
            public <T> void receiveValues(@NotNull AttributeSpec<T> attributeSpec, @NotNull ValueColumn<Long, T> values) {
                final WritableLongObjMap<LoadedValue<T>> column = result.getColumn(attributeSpec);
                for (LongIterator ii : rows) {
                    // The value for each requested row is stored as returned, including null when
                    // the column has none for that row.
                    LoadedValue<T> value = values.getValue(ii.value());
                    column.put(ii.value(), value);
                }
            }

            @Override
            public void receiveMeta(@NotNull ValuesMeta meta) {
                // A null consumer drops the meta, which is how callers that do not need it opt
                // out.
                if (metaConsumer != null) {
                    metaConsumer.accept(meta);
                }
            }
        };
    }


    /**
     * With no update-checker spec, later checks cannot use the forest cache, so forest attributes
     * are checked through their item-cached dependencies.
     */
    @NotNull
    public RowValuesWithUpdateChecker getAttributeValuesWithUpdateChecker(@Nullable ItemForest forest,
        @Nullable LongList rows, @Nullable Collection<? extends AttributeSpec<?>> attributes,
        @Nullable ForestSpec baseForestSpec)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_ITEM_FOREST);
        if (forest == null || rows == null || attributes == null) {
            // For null input, the checker always reports that nothing changed.
            return new RowValuesWithUpdateChecker(RowValues.EMPTY, r -> false);
        }
        // The checker resolves rows against the given item forest, the same source the load used.
        return loadWithUpdateChecker(rows, RowSource.create(forest), attributes, null,
            receiver -> loadAttributeValues(baseForestSpec, forest, rows, attributes, receiver, false),
            AttributePerformanceEvent.UPDATE_CHECKS_WITH_ITEM_FOREST);
    }

    @NotNull
    public RowValuesWithUpdateChecker getAttributeValuesWithUpdateChecker(@Nullable ForestSpec spec,
        @Nullable LongList rows,
        @Nullable Collection<? extends AttributeSpec<?>> attributes)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_SPEC);
        if (spec == null || rows == null || attributes == null) {
            return new RowValuesWithUpdateChecker(RowValues.EMPTY, r -> false);
        }
        // Loading adjusts the spec, non-strict, while the checker keeps the spec as passed and
        // resolves rows through the unsecured row source.
        return loadWithUpdateChecker(rows, RowSource.createUnsecured(myRowManager),
            attributes, spec,
            receiver -> loadAttributeValues(spec, false, rows, attributes, receiver, false),
            AttributePerformanceEvent.UPDATE_CHECKS_WITH_SPEC);
    }

    private RowValuesWithUpdateChecker loadWithUpdateChecker(@NotNull LongList rows,
        RowSource rowSource, @NotNull Collection<? extends AttributeSpec<?>> attributes,
        @Nullable ForestSpec updateCheckerSpec, Consumer<AttributeValuesReceiver> loader,
        AttributePerformanceEvent checkEvent)
    {
        // The meta is captured during the load so that later checks can compare against the
        // sequences and versions it recorded.
        AtomicReference<ValuesMeta> meta = new AtomicReference<>();
        RowValues rowValues = collectValuesInconsistentSafe(rows, loader, meta::set);
        ValuesMeta valuesMeta = safeGetMeta(meta, rows, attributes);
        // The checker may be called many times and with different rows. Each call is counted and
        // compared against the same saved meta.
        AttributeUpdateChecker checker = r -> {
            myPerformanceTracker.count(checkEvent);
            return hasUpdate(updateCheckerSpec, r, rowSource, attributes, valuesMeta);
        };
        return new RowValuesWithUpdateChecker(rowValues, checker);
    }

    private ValuesMeta safeGetMeta(AtomicReference<ValuesMeta> meta, @NotNull LongList rows,
        @NotNull Collection<? extends AttributeSpec<?>> attributes)
    {
        ValuesMeta valuesMeta = meta.get();
        if (valuesMeta == null) {
            // When assertions are enabled, a missing meta fails here. Otherwise it is logged and
            // replaced by an empty meta.
            assert false : attributes + " " + rows;
            logger.error("no value meta when loading {} for {}", attributes, rows);
            valuesMeta = new ValuesMetaValues();
        }
        return valuesMeta;
    }

    /**
     * Public check against a meta from an earlier load. It counts the spec event even when the
     * spec is null and resolves rows through RowSource.create rather than the unsecured source.
     */
    public boolean hasUpdate(@Nullable ForestSpec spec, LongList rows,
        Collection<? extends AttributeSpec<?>> attributes, ValuesMeta loadMeta)
    {
        myPerformanceTracker.count(AttributePerformanceEvent.UPDATE_CHECKS_WITH_SPEC);
        return hasUpdate(spec, rows, RowSource.create(myRowManager), attributes, loadMeta);
    }

    /**
     * Returns true as soon as any requested value may differ from the load described by loadMeta:
     * a cache sequence is not comparable, a cached value is missing or outdated, a value sequence
     * is newer, or forest initialisation fails.
     */
    private boolean hasUpdate(@Nullable ForestSpec forestSpec, LongList rows, RowSource rowSource,
        Collection<? extends AttributeSpec<?>> specs, @NotNull ValuesMeta loadMeta)
    {
        // Null rows or specs mean there is nothing to check, so no update is reported.
        if (rows == null || specs == null) {
            return false;
        }

        try (UniversalPerformanceTracker.TrackerFrame frame = myPerformanceTracker.attributeSystemRequest("updateChecking", forestSpec)) {
            frame.setTotal("requestedRows", rows.size());
            frame.setTotal("requestedAttributes", specs.size());
            frame.normalizeBy("row", rows.size());

            // Set when a missing cache entry belongs to an attribute that may not be cached. The
            // ratio is recorded in finally, whatever the check returns.
            BooleanRef updatedBecauseOfNCA = new BooleanRef();
            try {
                // true is passed to the protector as its fallback result.
                return myAttributeLoadingProtector.safeRunWithGeneration(true, generation -> {
                    return myAttributeProcessRegistry.runNewProcess(getProcessDimension(forestSpec), process -> {
                        BulkLoaderContext context = new BulkLoaderContext(forestSpec, rowSource, myItemResolver, rows,
                            EMPTY_RECEIVER, false, getValueCacheManager(), myPerformanceTracker, generation, process, this::isItemAttribute);
                        AttributeLoaderAssembly assembly = createAssembly(specs, context);
                        ItemCacheAccessor itemAccessor =
                            context.getValueCacheManager().getItemAccessor(assembly.getItemAttributes(), context, process);
                        context.initializeItemCalculation(itemAccessor, null);

                        // An item cache sequence that cannot be compared with the loaded one means
                        // the saved version numbers mean nothing, so an update is assumed.
                        if (!itemAccessor.getValidationMeta().getCacheSequence().isComparable(loadMeta.getItemCacheSequence())) {
                            return true;
                        }

                        if (assembly.hasItemAttributes()) {
                            Set<ItemIdentity> items = rowSource.collectItemIds(context.getRequestedRows());
                            // Value sequences are compared against the item cache sequence
                            // recorded when the values were loaded.
                            int loadingItemsSequence = loadMeta.getItemCacheSequence().getVersion();
                            Stream<AttributeLoaderInfo<?>> itemAttributes = assembly.getItemAttributes().stream()
                                .filter(context::isAttributeRequested);
                            // Without a forest spec, forest attributes cannot be checked through
                            // the forest cache. Their first item-cached dependencies that were not
                            // requested themselves are checked instead.
                            if (forestSpec == null && assembly.hasForestAttributes()) {
                                /* In case we're not counting forest, it's useful to check some dependencies, that
                                 * were requested to be loaded, but can't be loaded */
                                itemAttributes = Stream.concat(itemAttributes, getFirstItemDependencies(assembly.getForestAttributes())
                                    .filter(i -> !context.isAttributeRequested(i)));
                            }
                            // Collecting to a set removes attributes that reach the list both
                            // directly and as a dependency.
                            for (AttributeLoaderInfo<?> info : itemAttributes.collect(Collectors.toSet())) {
                                if (hasItemCacheUpdate(info, updatedBecauseOfNCA, loadingItemsSequence, items,
                                    itemAccessor.getAttributeValueCache(info), generation))
                                {
                                    return true;
                                }
                            }
                        }
                        if (forestSpec != null && assembly.hasForestAttributes()) {
                            boolean initialized = initializeCachedForestContext(forestSpec, context);
                            // A forest that cannot be initialised, or a forest cache sequence that
                            // is not comparable, counts as an update.
                            if (!initialized || !context.getForestCacheAccessor().getValidationMeta().getCacheSequence()
                                .isComparable(loadMeta.getForestCacheSequence()))
                            {
                                return true;
                            }
                            int loadingForestSequence = loadMeta.getForestCacheSequence().getVersion();
                            for (AttributeLoaderInfo<?> attribute : assembly.getForestAttributes()) {
                                // Only requested forest attributes are checked here. Their
                                // dependencies are not.
                                if (context.isAttributeRequested(attribute)
                                    && hasForestCacheUpdate(attribute, updatedBecauseOfNCA, loadingForestSequence, context))
                                {
                                    return true;
                                }
                            }
                        }
                        return false;
                    });
                });
            } finally {
                myPerformanceTracker.globalRatio("updatedBecauseOf", "NCA", "other", updatedBecauseOfNCA.value);
            }
        }
    }

    /**
     * Example: forest attribute F depends on forest attribute G, which depends on item attribute
     * I, so F yields I. A forest attribute that is itself stored in the item cache yields itself.
     */
    @NotNull
    private static Stream<AttributeLoaderInfo<?>> getFirstItemDependencies(@NotNull List<AttributeLoaderInfo<?>> attributes) {
        // "First" means that dependencies of an attribute stored in item cache are not traversed further
        return attributes.stream()
            .flatMap(ali -> ali.isStoredInItemCache() ? Stream.of(ali) : getFirstItemDependencies(ali.getDependencies()));
    }

    /**
     * Walks the mapped forest rows and stops at the first row that shows an update. Example: with
     * a load sequence of 10, a cached value with sequence 11 is an update and one with sequence 10
     * is not.
     */
    private boolean hasForestCacheUpdate(AttributeLoaderInfo<?> info, BooleanRef updatedBecauseOfNCA,
        int loadingForestSequence, BulkLoaderContext context) throws AttributeProcessException
    {
        var cache = context.getForestValueCache(info);
        for (LongIterator ii : context.getMapping().getMappedRows()) {
            // Reading marks the entry as used in the current generation, so checking also touches
            // the cache.
            CachedValue<?> value = cache.getValueAndMarkUsed(ii.value(), context.getGeneration());
            if (value == null) {
                // A missing value for an attribute that may not be cached is flagged in the NCA
                // statistic, but it counts as an update either way.
                if (!info.isCachingAllowed()) {
                    updatedBecauseOfNCA.value = true;
                }
                return true;
            }
            if (value.isOutdated()) {
                return true;
            }
            if (value.getValueSequence() > loadingForestSequence) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the forest variant, applied to the item cache for each item of the requested
     * rows. anyMatch stops at the first item that shows an update.
     */
    private boolean hasItemCacheUpdate(AttributeLoaderInfo<?> info, BooleanRef updatedBecauseOfNCA, int loadSequence,
        Set<ItemIdentity> items, CachedValueColumn<ItemIdentity, ?> valueCache, int generation)
    {
        return items.stream()
            .anyMatch(item -> {
                CachedValue<?> value = valueCache.getValueAndMarkUsed(item, generation);
                if (value == null) {
                    if (!info.isCachingAllowed()) {
                        updatedBecauseOfNCA.value = true;
                    }
                    return true;
                }
                if (value.isOutdated()) {
                    return true;
                }
                if (value.getValueSequence() > loadSequence) {
                    return true;
                }
                return false;
            });
    }

    /**
     * Cheap check made right after a load to decide how that load can be trusted. It uses a
     * context with no rows and generation 0, and only looks at the item accessor's state and at
     * forest and items versions.
     */
    private Pair<UpdateState, AttributeLoaderAssembly> precheckLoadConsistency(@NotNull ForestAndRowsInfo forestAndRowsInfo, @Nullable Long structureId,
        @NotNull Collection<? extends AttributeSpec<?>> specs, @NotNull ValuesMeta loadMeta) throws AttributeProcessException
    {
        return myAttributeProcessRegistry.runNewProcess(getProcessDimension(null), process -> {
            BulkLoaderContext context = new BulkLoaderContext(structureId, RowSource.createUnsecured(myRowManager),
                myItemResolver, LongList.EMPTY, EMPTY_RECEIVER, false, getValueCacheManager(), myPerformanceTracker, 0, process, this::isItemAttribute);
            AttributeLoaderAssembly assembly = createAssembly(specs, context);
            ItemCacheAccessor itemAccessor = context.getValueCacheManager()
                .getItemAccessor(assembly.getItemAttributes(), context, process);
            context.initializeItemCalculation(itemAccessor, null);

            // Cache sequence comparability is tested first, so NOT_COMPARABLE wins even when the
            // versions also moved.
            if (!itemAccessor.getValidationMeta().getCacheSequence().isComparable(loadMeta.getItemCacheSequence())) {
                return Pair.of(UpdateState.NOT_COMPARABLE, assembly);
            }

            // A ForestAndRowsInfo without a source or versioned forest skips the forest version
            // comparison.
            if (forestAndRowsInfo.forestSource != null && forestAndRowsInfo.versionedForest != null) {
                // The latest forest version is fetched again and compared with the one the load
                // used.
                DataVersion currentForestVersion = forestAndRowsInfo.forestSource.getLatest().getVersion();
                if (!forestAndRowsInfo.versionedForest.getVersion().equals(currentForestVersion)) {
                    return Pair.of(UpdateState.CAN_BE_CHECKED_BY_VALUES, assembly);
                }
            }

            // The items version of the item accessor now is compared with the items version
            // recorded in the load's meta.
            boolean hasDifferentItemsVersion = !itemAccessor.getValidationMeta().getItemsVersion().equals(loadMeta.getItemsVersion());
            if (hasDifferentItemsVersion) {
                return Pair.of(UpdateState.CAN_BE_CHECKED_BY_VALUES, assembly);
            }
            return Pair.of(UpdateState.HAS_NO_UPDATE, assembly);
        });
    }

    /* Compares two loads of the same rows: item and forest cache sequences of both metas must be comparable,
    cached values are compared by value sequence, other values by value. Attributes that are not allowed
    to be cached are skipped. */
    private boolean areLoadedValuesTheSame(@NotNull LongList rows, @NotNull AttributeLoaderAssembly assembly,
        @Nullable RowValueMatrix previous, @Nullable ValuesMeta previousMeta,
        @NotNull RowValueMatrix current, @NotNull ValuesMeta currentMeta)
    {
        // With no previous load there is nothing to match, so the first attempt of a consistent
        // load never succeeds by values.
        if (previous == null || previousMeta == null) {
            return false;
        }
        if (!currentMeta.getItemCacheSequence().isComparable(previousMeta.getItemCacheSequence())) {
            return false;
        }
        if (!currentMeta.getForestCacheSequence().isComparable(previousMeta.getForestCacheSequence())) {
            return false;
        }
        // Only requested attributes are compared. Dependencies loaded only to compute them are
        // not.
        for (AttributeSpec<?> spec : assembly.getRequestedAttributes()) {
            AttributeLoaderInfo<?> loaderInfo = assembly.getLoaderInfo(spec);
            if (!loaderInfo.isCachingAllowed()) {
                continue;
            }
            LongObjMap<? extends LoadedValue<?>> currentValues = current.getColumn(spec);
            LongObjMap<? extends LoadedValue<?>> previousValues = previous.getColumn(spec);
            for (LongIterator it : rows) {
                long row = it.value();
                LoadedValue<?> currentValue = currentValues.get(row);
                LoadedValue<?> previousValue = previousValues.get(row);
                // A row that has a value in one load and none in the other is a difference.
                if ((previousValue == null) != (currentValue == null)) {
                    return false;
                }
                if (currentValue != null) {
                    // When both values are cached, equal value sequences count as equal. If only
                    // one is cached, the plain values are compared instead.
                    if (currentValue instanceof CachedValue && previousValue instanceof CachedValue) {
                        int currentValueSequence = ((CachedValue) currentValue).getValueSequence();
                        int previousValueSequence = ((CachedValue) previousValue).getValueSequence();
                        if (currentValueSequence != previousValueSequence) {
                            return false;
                        }
                    } else {
                        // Objects.equals lets two null values count as equal.
                        if (!Objects.equals(currentValue.getValue(), previousValue.getValue())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static AttributeProcessDimension getProcessDimension(@Nullable ForestSpec spec) {
        // The process is keyed by the current user and the spec. A null spec gives a dimension for
        // the user alone.
        return AttributeProcessDimension.forUserAndForest(StructureAuth.getUser(), spec);
    }

    /**
     * Outcome of precheckLoadConsistency: NOT_COMPARABLE when the item cache sequence cannot be
     * compared with the load's, CAN_BE_CHECKED_BY_VALUES when the forest or items version moved
     * since the load, HAS_NO_UPDATE when neither happened.
     */
    private enum UpdateState {
        NOT_COMPARABLE,
        HAS_NO_UPDATE,
        CAN_BE_CHECKED_BY_VALUES
    }

    /**
     * Result of one forest fetch in a consistent load. When the source and versioned forest are
     * null, the precheck skips its forest version comparison.
     */
    private static class ForestAndRowsInfo {
        @NotNull
        final ItemForest itemForest;
        @NotNull
        final LongList rows;
        @Nullable
        final ForestSource forestSource;
        @Nullable
        final VersionedForest versionedForest;

        /**
         * Leaves source and version null, so only cache sequences and the items version are
         * prechecked.
         */
        ForestAndRowsInfo(@NotNull ItemForest itemForest, @NotNull LongList rows) {
            this.itemForest = itemForest;
            this.rows = rows;
            this.forestSource = null;
            this.versionedForest = null;
        }

        /**
         * Keeps the source so the precheck can fetch the latest version and compare it with the
         * one the rows were taken from.
         */
        ForestAndRowsInfo(@NotNull ItemForest itemForest, @NotNull LongList rows,
            @Nullable ForestSource forestSource, @Nullable VersionedForest versionedForest)
        {
            this.itemForest = itemForest;
            this.rows = rows;
            this.forestSource = forestSource;
            this.versionedForest = versionedForest;
        }
    }
}
