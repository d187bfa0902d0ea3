/*
 * Builds the attribute loaders behind the Gantt progress and work attributes, and returns null for
 * any other attribute id. Two derived attributes, work progress and the sums ratio, are built
 * without any gantt. Every other supported id needs a gantt id from the context and a license,
 * then reads that gantt's slice config. Task progress gets one loader per slice. Each slice's
 * loader picks at row level between a time-tracking strategy and a resolution-only strategy. Work
 * is an estimate in milliseconds, and work progress is work times progress, which feeds the
 * group-level progress ratio.
 */
package com.almworks.structure.gantt.attributes.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.AttributeLoaderAdapter;
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.structure.gantt.EstimationStrategyResolvingDelegate;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider;
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs;
import com.almworks.structure.gantt.attributes.GanttAwareLoaderFactory;
import com.almworks.structure.gantt.attributes.GanttGroupAwareLoader;
import com.almworks.structure.gantt.attributes.GanttIdAwareLoaderProvider;
import com.almworks.structure.gantt.attributes.RowMapperAwareAttributeLoader;
import com.almworks.structure.gantt.attributes.RowMapperFactory;
import com.almworks.structure.gantt.config.AttributeSpecValidator;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.config.SlicesProvider;
import com.almworks.structure.gantt.estimate.AbstractConfigDependentProviderFactory;
import com.almworks.structure.gantt.estimate.AttributeValuesProvider;
import com.almworks.structure.gantt.estimate.ConfigDependentProviderFactory;
import com.almworks.structure.gantt.estimate.EstimateProvider;
import com.almworks.structure.gantt.estimate.EstimationSettings;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.StructureGanttMapping;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.util.GanttAttributeUtils;
import com.almworks.structure.gantt.util.GanttCommonUtilsKt;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits getMainGanttId, which resolves the gantt for a provider context from the
 * StructureGanttMapping passed to super.
 */
public class ProgressAttributeProvider extends GanttIdAwareLoaderProvider {
    private static final Logger logger = LoggerFactory.getLogger(ProgressAttributeProvider.class);

    private final GanttAssemblyProvider myGanttAssemblyProvider;
    private final SlicesProvider<?> mySlicesProvider;
    private final AttributeSpecValidator myAttributeSpecValidator;
    private final GanttLicenseManager myLicenseManager;
    /**
     * Used by GanttWorkLoader to turn each slice's estimation settings into an EstimateProvider,
     * both for declaring dependencies and for computing estimates.
     */
    private final ConfigDependentProviderFactory<EstimateProvider<?>> myEstimateProviderFactory;
    private final RowMapperFactory myRowMapperFactory;
    private final GanttIdFactory myIdFactory;
    private final GanttAwareLoaderFactory myGanttAwareLoaderFactory;

    /**
     * createAttributeLoader answers only these ids, compared with attributeSpec.getId(); any other
     * id gets null so that other providers can handle it.
     */
    private static final ImmutableSet<String> SUPPORTED_SPECS = ImmutableSet.of(
            "gantt.progressInternal",
            "gantt.taskProgress",
            "gantt.taskWorkProgress",
            "gantt.taskWork",
            "gantt-ratio"
    );
    /**
     * Attribute id of the issue resolution date; ProgressSpecAwareTaskProgressAttributeLoader
     * reads it as a time value.
     */
    private static final String RESOLUTION_DATE = "resolutiondate";

    public ProgressAttributeProvider(
            GanttAssemblyProvider ganttAssemblyProvider,
            StructureGanttMapping structureGanttMapping,
            SlicesProvider<?> slicesProvider,
            ConfigDependentProviderFactory<EstimateProvider<?>> estimateProviderFactory,
            AttributeSpecValidator attributeSpecValidator,
            GanttLicenseManager licenseManager,
            RowMapperFactory rowMapperFactory,
            GanttIdFactory idFactory,
            GanttAwareLoaderFactory ganttAwareLoaderFactory
    ) {
        super(structureGanttMapping);

        myGanttAssemblyProvider = ganttAssemblyProvider;
        mySlicesProvider = slicesProvider;
        myAttributeSpecValidator = attributeSpecValidator;
        myLicenseManager = licenseManager;
        myRowMapperFactory = rowMapperFactory;
        myIdFactory = idFactory;
        myGanttAwareLoaderFactory = ganttAwareLoaderFactory;
        myEstimateProviderFactory = estimateProviderFactory;
    }

    @Nullable
    @Override
    public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
        // An unsupported id is rejected before anything touches the context, so such calls leave
        // the loader cacheable.
        if (!SUPPORTED_SPECS.contains(attributeSpec.getId())) {
            return null;
        }

        AttributeSpec<Number> numberFormattedSpec = attributeSpec.as(ValueFormat.NUMBER);

        // Work progress and the ratio are derived only from other attributes, so they are returned
        // before the gantt and license checks and before the loader is marked uncacheable.
        if (attributeSpec.is("gantt.taskWorkProgress")) {
            return new TaskWorkProgressLoader(numberFormattedSpec);
        }

        if (attributeSpec.is("gantt-ratio")) {
            return new SumsRatioLoader(numberFormattedSpec);
        }

        // Every loader after this point is built from the gantt id taken from this context and
        // from the config read now, so the provider must not cache it for other contexts.
        context.mustNotCacheLoader();

        OptionalLong ganttIdOpt = getMainGanttId(context);

        // A missing gantt id or a missing license both lead to the else branch, which returns the
        // placeholder loader for invalid configuration rather than null.
        if (ganttIdOpt.isPresent() && myLicenseManager.isLicensed()) {
            long ganttId = ganttIdOpt.getAsLong();
            try {
                Config<?> config = mySlicesProvider.get(ganttId);

                // If any slice points at a custom estimate or progress attribute the validator
                // rejects, the whole attribute gets the invalid-configuration placeholder, even
                // for rows in valid slices.
                if (!validateDependentSpecs(config)) {
                    return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec);
                }

                if (attributeSpec.is("gantt.taskProgress")) {
                    TaskProgressLoaderFactory taskProgressLoaderFactory = new TaskProgressLoaderFactory(ganttId, numberFormattedSpec);
                    // The factory builds one progress loader per set of slice parameters, and the
                    // sliced loader routes each row to the loader for its slice; the gantt trail
                    // is added to its global trail.
                    return SlicedTaskProgressLoader.create(taskProgressLoaderFactory, config, numberFormattedSpec,
                            GanttAttributeUtils.ganttTrail(ganttId, myIdFactory));
                }

                if (attributeSpec.is("gantt.taskWork")) {
                    return new GanttWorkLoader(config, myGanttAssemblyProvider, myIdFactory, ganttId, numberFormattedSpec);
                }

                if (attributeSpec.is("gantt.progressInternal")) {
                    return new ProgressLoaderFactory(myGanttAssemblyProvider).createProgressLoader(ganttId, numberFormattedSpec);
                }
            } catch (GanttException e) {
                logger.error("Unable to get config for gantt: " + ganttId, e);
            }
        } else {
            return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec);
        }

        return null;
    }

    /**
     * Gathers, over all slices, the custom estimate spec (only where useCustomEstimate is true,
     * else null) and the progress spec read in number format; the config is valid only if the
     * validator accepts every entry.
     */
    private boolean validateDependentSpecs(@NotNull Config<?> config) {
        Stream<AttributeSpec<?>> customEstimateSpecs = config.mapSliceParams((params, i) ->
                params.getBoolean("useCustomEstimate", false) ? params.getAttribute("customEstimateSpec") : null).stream();
        Stream<AttributeSpec<Number>> progressSpecs = config.mapSliceParams((params, i) -> params.getAttribute("progressSpec", ValueFormat.NUMBER)).stream();
        return Stream.concat(customEstimateSpecs, progressSpecs).allMatch(myAttributeSpecValidator::isValidConfigurableSpec);
    }

    private static <T> Class<SingleRowAttributeLoader<T>> singleRowLoaderType() {
        // A class literal cannot carry type arguments, so the raw class is cast through Class to
        // the generic type that AttributeLoaderAdapter.adapt needs; the cast is unchecked and does
        // not test anything at runtime.
        return (Class<SingleRowAttributeLoader<T>>) (Class) SingleRowAttributeLoader.class;
    }

    // Falls back to the default when the attribute value is missing or empty
    private static <T extends Number> T value(AttributeValue<? extends T> value, T defaultValue) {
        return value != null && value.getValue() != null ? value.getValue() : defaultValue;
    }

    /**
     * Derived work progress per row: task work times task progress, with a missing value counted
     * as 0. For example, 7,200,000 ms of work at 0.25 progress gives 1,800,000.
     */
    private static class TaskWorkProgressLoader extends AbstractDerivedAttributeLoader<Number> {

        TaskWorkProgressLoader(AttributeSpec<Number> spec) {
            super(spec);
        }

        @Override
        public AttributeValue<Number> loadValue(DerivedAttributeContext context) {
            AttributeValue<Number> workValue = context.getDependencyAttributeValue(GanttAttributeSpecs.TASK_WORK_SPEC);
            AttributeValue<Number> progressValue = context.getDependencyAttributeValue(GanttAttributeSpecs.TASK_PROGRESS_SPEC);

            double work = value(workValue, 0).doubleValue();

            double progress = value(progressValue, 0).doubleValue();

            // Progress is not clamped here, so the product keeps whatever scale the progress
            // attribute delivers.
            return AttributeValue.of(work * progress);
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            return ImmutableSet.of(GanttAttributeSpecs.TASK_WORK_SPEC, GanttAttributeSpecs.TASK_PROGRESS_SPEC);
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            // The value depends only on the two declared dependencies, so it may be cached.
            return AttributeCachingStrategy.MAY;
        }
    }

    /**
     * Progress for the main progress attribute: group rows read the configured group spec and task
     * rows read the task progress attribute. GanttGroupAwareLoader decides which method a row goes
     * to.
     */
    private static class ProgressLoader extends GanttGroupAwareLoader<Number> {

        /**
         * Built in ProgressLoaderFactory as the ratio spec with work progress as quotient and work
         * as divisor.
         */
        private final AttributeSpec<Number> myGroupSpec;

        ProgressLoader(GanttAssemblyProvider assemblyProvider, GanttIdFactory idFactory, long ganttId, AttributeSpec<Number> spec, AttributeSpec<Number> groupSpec) {
            super(assemblyProvider, idFactory, ganttId, spec);

            myGroupSpec = groupSpec;
        }

        @NotNull
        @Override
        protected AttributeValue<Number> loadGroupValue(AttributeLoaderContext context) {
            return getValue(context, myGroupSpec);
        }

        @NotNull
        @Override
        protected AttributeValue<Number> loadTaskValue(SingleRowAttributeContext context) {
            return getValue(context, GanttAttributeSpecs.TASK_PROGRESS_SPEC);
        }

        /**
         * A missing value becomes 0, which is in range, so a task with no progress shows 0. A
         * value outside 0..1 becomes undefined instead of being clamped: 1.2 gives undefined, 0.4
         * gives 0.4.
         */
        private static AttributeValue<Number> getValue(AttributeLoaderContext context, AttributeSpec<Number> spec) {
            AttributeValue<Number> ratioValue = context.getDependencyAttributeValue(spec);

            double progress = value(ratioValue, 0).doubleValue();

            return progress >= 0 && progress <= 1 ? AttributeValue.of(progress) : AttributeValue.undefined();
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            // Both specs are declared for every row, because this set is the same whatever the
            // row's kind.
            return ImmutableSet.of(
                    myGroupSpec,
                    GanttAttributeSpecs.TASK_PROGRESS_SPEC
            );
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return AttributeCachingStrategy.SHOULD;
        }
    }

    /**
     * Base for task progress loaders. If the estimation settings name a progress attribute, its
     * percentage is used for every row; otherwise the row counts as resolved when it has a
     * resolution date, and a subclass decides the progress from that.
     */
    private static abstract class ProgressSpecAwareTaskProgressAttributeLoader extends AbstractDerivedAttributeLoader<Number> {

        /**
         * A resolution time greater than 0 means resolved; a missing value defaults to 0 and so
         * means not resolved.
         */
        private static final AttributeSpec<Long> RESOLUTION_DATE_SPEC = new AttributeSpec<>(RESOLUTION_DATE, ValueFormat.TIME);
        /**
         * Converts a percentage into a 0..1 fraction.
         */
        private static final double SCALE_PERCENTS_MULTIPLIER = 0.01;

        private final AttributeSpec<Number> myProgressSpec;
        private final TrailItemSet myGlobalTrail;

        ProgressSpecAwareTaskProgressAttributeLoader(EstimationSettings config, AttributeSpec<Number> spec, TrailItemSet globalTrail) {
            super(spec);
            // Read once per loader; null means no progress attribute is configured and the
            // resolution-based path is used.
            myProgressSpec = config.readProgressSpec();
            myGlobalTrail = globalTrail;
        }

        @Override
        @Nullable
        public TrailItemSet getGlobalTrail() {
            return myGlobalTrail;
        }

        @Override
        public AttributeValue<Number> loadValue(DerivedAttributeContext context) {
            // When the progress attribute is configured, resolution is ignored, so a resolved
            // issue at 40 percent shows 0.4, not 1.
            if (myProgressSpec != null) {
                return readProgressFromSpec(context);
            }
            AttributeValue<Long> resolvedDateValue = context.getDependencyAttributeValue(RESOLUTION_DATE_SPEC);
            boolean resolved = value(resolvedDateValue, 0L) > 0;
            return AttributeValue.of(calculateTaskProgress(resolved, context));
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            // The resolution date stays declared even when the progress spec is used, so
            // subclasses that add to this set always start from it.
            return myProgressSpec != null ? ImmutableSet.of(myProgressSpec, RESOLUTION_DATE_SPEC) : Collections.singleton(RESOLUTION_DATE_SPEC);
        }

        @Nullable
        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
            return EnumSet.of(AttributeContextDependency.STRUCTURE);
        }

        private AttributeValue<Number> readProgressFromSpec(AttributeLoaderContext context) {
            // The percentage is scaled and then clamped to 0..1, and a missing value counts as 0.
            // For example, 85 gives 0.85, 150 gives 1 and -5 gives 0.
            double progressValue = value(context.getDependencyAttributeValue(myProgressSpec), 0d).doubleValue() * SCALE_PERCENTS_MULTIPLIER;
            return AttributeValue.of(Math.max(Math.min(progressValue, 1), 0));
        }

        abstract double calculateTaskProgress(boolean resolved, AttributeLoaderContext context);
    }
    /**
     * Progress is all or nothing, based on the remaining estimate; built when the settings use the
     * time-tracking remaining estimate.
     */
    private static class RemainingEstimateTaskProgressLoader extends ProgressSpecAwareTaskProgressAttributeLoader {

        private RemainingEstimateTaskProgressLoader(EstimationSettings config, AttributeSpec<Number> spec, TrailItemSet globalTrail) {
            super(config, spec, globalTrail);
        }

        @Override
        double calculateTaskProgress(boolean resolved, AttributeLoaderContext context) {
            if (resolved) {
                return 1.0;
            }

            AttributeValue<Long> attrValue = context.getDependencyAttributeValue(SharedAttributeSpecs.REMAINING_ESTIMATE);
            // A missing remaining estimate defaults to -1, so only an explicit remaining estimate
            // of exactly 0 counts as done. For example, null gives 0.0, 0 gives 1.0 and 3,600,000
            // gives 0.0.
            long remainingEstimate = value(attrValue, -1L);
            return remainingEstimate == 0 ? 1.0 : 0.0;
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            return Sets.union(super.getAttributeDependencies(), Collections.<AttributeSpec<?>>singleton(SharedAttributeSpecs.REMAINING_ESTIMATE));
        }
    }

    /**
     * Progress from time tracking: time spent as completed work against the task work attribute as
     * total work, with resolution passed through to ProgressCalculator.
     */
    private static class TimeTrackingTaskProgressLoader extends ProgressSpecAwareTaskProgressAttributeLoader {

        private TimeTrackingTaskProgressLoader(EstimationSettings config, AttributeSpec<Number> spec, TrailItemSet globalTrail) {
            super(config, spec, globalTrail);
        }

        @Override
        double calculateTaskProgress(boolean resolved, AttributeLoaderContext context) {
            double completedWork = getCompletedWork(context);
            double totalWork = getTotalWork(context);

            return ProgressCalculator.calculateTaskProgress(
                    resolved,
                    totalWork,
                    completedWork
            );
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            // This loader reads only TIME_SPENT and task work itself.
            // DelegatingTaskProgressLoader.hasTimeTracking reads the remaining and original
            // estimates from the same row context when it picks a strategy.
            return Sets.<AttributeSpec<?>>union(super.getAttributeDependencies(), ImmutableSet.of(
                    SharedAttributeSpecs.TIME_SPENT,
                    SharedAttributeSpecs.REMAINING_ESTIMATE,
                    SharedAttributeSpecs.ORIGINAL_ESTIMATE,
                    GanttAttributeSpecs.TASK_WORK_SPEC
            ));
        }

        private static double getCompletedWork(AttributeLoaderContext context) {
            AttributeValue<Long> timeSpentValue = context.getDependencyAttributeValue(SharedAttributeSpecs.TIME_SPENT);

            // Time spent defaults to 0 when missing and is widened from long to double.
            return value(timeSpentValue, 0L);
        }

        private static double getTotalWork(AttributeLoaderContext context) {
            AttributeValue<Number> attributeValue = context.getDependencyAttributeValue(GanttAttributeSpecs.TASK_WORK_SPEC);

            // Total work is the gantt's task work attribute, produced by GanttWorkLoader in
            // milliseconds, with a missing value counted as 0.
            return value(attributeValue, 0).doubleValue();
        }
    }

    /**
     * Progress is 1 when resolved and 0 otherwise; used as the loader returned by
     * createCEProvider.
     */
    private static class ResolvedTaskProgressLoader extends ProgressSpecAwareTaskProgressAttributeLoader {
        private final AttributeSpec<?> myCustomEstimateSpec;

        ResolvedTaskProgressLoader(@NotNull EstimationSettings config, AttributeSpec<Number> spec, TrailItemSet globalTrail) {
            super(config, spec, globalTrail);
            // Read here only so that it is declared as a dependency below;
            // DelegatingTaskProgressLoader.hasCustomEstimate reads its value through the row
            // context.
            myCustomEstimateSpec = config.readFormattedCustomEstimateSpec();
        }

        @Override
        double calculateTaskProgress(boolean resolved, AttributeLoaderContext context) {
            return resolved ? 1.0 : 0.0;
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return AttributeCachingStrategy.MAY;
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            return Sets.<AttributeSpec<?>>union(super.getAttributeDependencies(), Collections.singleton(myCustomEstimateSpec));
        }
    }

    /**
     * Lets estimation code that asks for values by row id read dependency values from a single-row
     * context. Only the context's own row can be asked for, which the assertion checks when
     * assertions are enabled.
     */
    private static class ContextAttributeValuesAdapter implements AttributeValuesProvider {
        private final RowAttributeContext myContext;

        private ContextAttributeValuesAdapter(RowAttributeContext context) {
            myContext = context;
        }

        @Nullable
        @Override
        public <T> T get(@Nullable Long row, @Nullable AttributeSpec<T> attribute) {
            assert row != null && myContext.getRow().getRowId() == row : row + " " + myContext;

            // A null attribute, such as an unset custom estimate spec, yields null without
            // touching the context.
            return attribute == null ? null : myContext.getDependencyValue(attribute);
        }
    }

    /**
     * Combines the time-tracking and resolution-based loaders for one slice. For each row it
     * computes whether time tracking data and a custom estimate are present, and lets
     * EstimationStrategyResolvingDelegate pick which loader's value to use.
     */
    private static class DelegatingTaskProgressLoader<T> extends CompositeAttributeLoader<T, SingleRowAttributeLoader<T>> implements SingleRowAttributeLoader<T> {
        private final SingleRowAttributeLoader<T> myResolvedTaskProgressLoader;
        private final SingleRowAttributeLoader<T> myTimeTrackingProgressLoader;
        private final EstimationStrategyResolvingDelegate myEstimationStrategyResolvingDelegate;
        private final TrailItemSet myAdditionalGlobalTrail;
        private final boolean myUseTimeTrackingRemainingEstimate;
        private final AttributeSpec<?> myCustomEstimateSpec;

        private DelegatingTaskProgressLoader(EstimationSettings config, AttributeSpec<T> spec, SingleRowAttributeLoader<T> timeTrackingProgressLoader,
                                             SingleRowAttributeLoader<T> resolvedTaskProgressLoader, TrailItemSet additionalGlobalTrail) {
            // Both loaders are handed to the composite base, which takes its default behaviour
            // from this list; getGlobalTrail below unites the base trail with the gantt trail.
            super(spec, Arrays.asList(timeTrackingProgressLoader, resolvedTaskProgressLoader));

            myEstimationStrategyResolvingDelegate = new EstimationStrategyResolvingDelegate(config);
            myTimeTrackingProgressLoader = timeTrackingProgressLoader;

            myResolvedTaskProgressLoader = resolvedTaskProgressLoader;
            myAdditionalGlobalTrail = additionalGlobalTrail;
            myUseTimeTrackingRemainingEstimate = config.useTimeTrackingRemainingEstimate();
            myCustomEstimateSpec = config.readFormattedCustomEstimateSpec();
        }

        @Nullable
        @Override
        public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
            AttributeValuesProvider valuesProvider = new ContextAttributeValuesAdapter(context);
            // The two loaders are passed as suppliers, so only the one the delegate picks needs to
            // be called.
            return myEstimationStrategyResolvingDelegate.resolve(
                    hasTimeTracking(row.getRowId(), valuesProvider),
                    hasCustomEstimate(row.getRowId(), valuesProvider),
                    () -> myTimeTrackingProgressLoader.loadValue(row, context),
                    () -> myResolvedTaskProgressLoader.loadValue(row, context)
            );
        }

        /**
         * In remaining-estimate mode, only a present remaining estimate counts. Otherwise a
         * present remaining or original estimate, or time spent above 0, counts. For example, time
         * spent 0 with no estimates gives false, and time spent 60,000 gives true.
         */
        private boolean hasTimeTracking(long rowId, @NotNull AttributeValuesProvider attributeValues) {
            Long remaining = attributeValues.get(rowId, SharedAttributeSpecs.REMAINING_ESTIMATE);
            if (myUseTimeTrackingRemainingEstimate) {
                return remaining != null;
            }
            Long timeSpent = attributeValues.get(rowId, SharedAttributeSpecs.TIME_SPENT);
            Long originalEstimate = attributeValues.get(rowId, SharedAttributeSpecs.ORIGINAL_ESTIMATE);
            return remaining != null || originalEstimate != null || (timeSpent != null && timeSpent > 0);
        }

        /**
         * A number counts when it is 0 or more, so 0 counts and -1 does not. A string counts when
         * it is not blank. Null and any other type do not count.
         */
        private boolean hasCustomEstimate(long rowId, @NotNull AttributeValuesProvider attributeValues) {
            Object value = attributeValues.get(rowId, myCustomEstimateSpec);
            if (value instanceof Number) {
                return ((Number) value).doubleValue() >= 0;
            } else if (value instanceof String) {
                return !StringUtils.isBlank((CharSequence) value);
            } else {
                return false;
            }
        }

        @Nullable
        @Override
        public TrailItemSet getGlobalTrail() {
            return myAdditionalGlobalTrail.union(super.getGlobalTrail());
        }
    }

    /**
     * Non-static so it can use the outer provider's id factory to build the gantt trail. It
     * creates the loaders that one slice's estimation settings call for, each carrying that
     * gantt's trail.
     */
    private class TaskProgressLoaderFactory extends AbstractConfigDependentProviderFactory<SingleRowAttributeLoader<Number>> {
        private final long myGanttId;
        private final AttributeSpec<Number> mySpec;

        private TaskProgressLoaderFactory(long ganttId, AttributeSpec<Number> spec) {
            myGanttId = ganttId;
            mySpec = spec;
        }

        @NotNull
        @Override
        protected SingleRowAttributeLoader<Number> createDelegatingProvider(@NotNull EstimationSettings config) {
            // The time-tracking and resolution-based loaders are built first and passed in, so the
            // delegating loader holds both for every row of its slice.
            return new DelegatingTaskProgressLoader<>(
                    config,
                    mySpec,
                    createTTProvider(config),
                    createCEProvider(config),
                    GanttAttributeUtils.ganttTrail(myGanttId, myIdFactory)
            );
        }

        @Override
        @NotNull
        protected SingleRowAttributeLoader<Number> createTTProvider(@NotNull EstimationSettings config) {
            // Adapts the chosen time-tracking variant to the single-row loader interface the
            // composite loaders expect.
            return AttributeLoaderAdapter.adapt(createTTLoader(config), singleRowLoaderType());
        }

        @Override
        @NotNull
        protected SingleRowAttributeLoader<Number> createCEProvider(@NotNull EstimationSettings config) {
            return AttributeLoaderAdapter.adapt(
                    new ResolvedTaskProgressLoader(config, mySpec, GanttAttributeUtils.ganttTrail(myGanttId, myIdFactory)),
                    singleRowLoaderType()
            );
        }

        @NotNull
        private ProgressSpecAwareTaskProgressAttributeLoader createTTLoader(@NotNull EstimationSettings config) {
            TrailItemSet trail = GanttAttributeUtils.ganttTrail(myGanttId, myIdFactory);
            // The settings flag picks between the all-or-nothing remaining-estimate loader and the
            // time-spent versus work loader; DelegatingTaskProgressLoader reads the same flag for
            // hasTimeTracking.
            if (config.useTimeTrackingRemainingEstimate()) {
                return new RemainingEstimateTaskProgressLoader(config, mySpec, trail);
            } else {
                return new TimeTrackingTaskProgressLoader(config, mySpec, trail);
            }
        }
    }

    /**
     * Builds the main progress loader. The ProgressLoader computes the values, and
     * myGanttAwareLoaderFactory wraps it for the given gantt id.
     */
    private class ProgressLoaderFactory {
        /**
         * Set from the constructor argument; inside this class it is used instead of the outer
         * provider's field of the same name.
         */
        private final GanttAssemblyProvider myGanttAssemblyProvider;

        ProgressLoaderFactory(GanttAssemblyProvider ganttAssemblyProvider) {
            myGanttAssemblyProvider = ganttAssemblyProvider;
        }

        AttributeLoader<Number> createProgressLoader(long ganttId, AttributeSpec<Number> spec){
            AttributeSpec<Number> groupSpec = getDerivedRatioAttribute();

            ProgressLoader loader = new ProgressLoader(myGanttAssemblyProvider, myIdFactory, ganttId, spec, groupSpec);

            return myGanttAwareLoaderFactory.get(ganttId, loader);
        }


        /**
         * The group value is the ratio attribute with task work progress as quotient and task work
         * as divisor, in strict mode; TaskWorkProgressLoader produces the quotient as work times
         * progress.
         */
        private AttributeSpec<Number> getDerivedRatioAttribute() {
            return SumsRatioLoader.RATIO_SPEC
                    .withParam("quotient", GanttAttributeSpecs.TASK_WORK_PROGRESS_SPEC)
                    .withParam("divisor", GanttAttributeSpecs.TASK_WORK_SPEC)
                    .withParam("type", "strict");
        }
    }

    /**
     * Task work in milliseconds from the estimate provider of each row's slice; group rows always
     * get 0. Non-static because it uses the outer estimate provider factory and row mapper
     * factory.
     */
    private class GanttWorkLoader extends GanttGroupAwareLoader<Number> implements RowMapperAwareAttributeLoader {
        private static final String ESTIMATE_PROVIDERS_KEY = "estimateProviders";

        private final Config<?> myConfig;
        private final Set<AttributeSpec<?>> myDependencies;

        private GanttWorkLoader(Config<?> config, GanttAssemblyProvider assemblyProvider, GanttIdFactory idFactory, long ganttId, AttributeSpec<Number> spec) {
            super(assemblyProvider, idFactory, ganttId, spec);

            myConfig = config;
            // Built once: an estimate provider is created for each slice's settings, and the union
            // of their required attributes becomes the fixed dependency set for every row.
            myDependencies = myConfig.mapSliceParams((params, i) -> myConfig.getEstimationSettings(params))
                    .stream()
                    .map(myEstimateProviderFactory::createProvider)
                    .flatMap(provider -> provider.getRequiredAttributesList().stream())
                    .collect(Collectors.toSet());
        }

        @NotNull
        @Override
        protected AttributeValue<Number> loadGroupValue(AttributeLoaderContext context) {
            return AttributeValue.of(0);
        }

        @NotNull
        @Override
        protected AttributeValue<Number> loadTaskValue(SingleRowAttributeContext context) {
            // Estimate providers come from the loader context, keyed by slice parameters, instead
            // of being rebuilt on each call.
            Map<SliceParams, EstimateProvider<?>> estimateProviders = getEstimateProviders(context);
            RowMapper rowMapper = getRowMapper(myRowMapperFactory, context);

            // The slice is looked up by the row id after the row mapper maps it, and that same
            // mapped id is passed to the estimate provider.
            long mappedRowId = rowMapper.mapRow(context.getRow().getRowId());
            SliceParams rowParams = myConfig.getParams(mappedRowId);
            EstimateProvider<?> estimateProvider = estimateProviders.get(rowParams);
            // A row whose slice parameters have no provider in the map gets an undefined value
            // rather than 0.
            if (estimateProvider == null) {
                return AttributeValue.undefined();
            }

            Duration estimate = estimateProvider.getEstimates(mappedRowId, new ContextAttributeValuesAdapter(context)).getEstimate().orElse(Duration.ZERO);
            // A missing estimate and an estimate of exactly zero both fall back to the provider's
            // default estimate. For example, an estimate of 2 hours gives 7,200,000, while none
            // gives the default in milliseconds.
            if (estimate.isZero()) {
                estimate = estimateProvider.getDefaultEstimate();
            }

            return AttributeValue.of(estimate.toMillis());
        }

        private Map<SliceParams, EstimateProvider<?>> getEstimateProviders(SingleRowAttributeContext context) {
            // getContextValue is given ESTIMATE_PROVIDERS_KEY and a supplier that maps each
            // slice's parameters to a provider built from that slice's estimation settings.
            return GanttCommonUtilsKt.getContextValue(context, ESTIMATE_PROVIDERS_KEY,
                    () -> myConfig.associateSliceParams(params ->
                            myEstimateProviderFactory.createProvider(myConfig.getEstimationSettings(params))));
        }

        @NotNull
        @Override
        public Set<AttributeSpec<?>> getAttributeDependencies() {
            return myDependencies;
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return AttributeCachingStrategy.MAY;
        }

        @Nullable
        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
            // Declares a dependency on the structure; the row mapper and slice lookup work on the
            // row's place in it.
            return EnumSet.of(AttributeContextDependency.STRUCTURE);
        }
    }

    /**
     * Routes task progress by slice: one delegating loader per distinct set of slice parameters,
     * chosen by the row's parameters when the row is loaded.
     */
    private static class SlicedTaskProgressLoader
            extends CompositeAttributeLoader<Number, SingleRowAttributeLoader<Number>>
            implements SingleRowAttributeLoader<Number> {

        private final Config<?> myConfig;
        /**
         * Each value in this map also appears in the loader collection given to the composite
         * base, so the base and the routing see the same loaders.
         */
        private final Map<SliceParams, SingleRowAttributeLoader<Number>> myLoaderMap;
        private final TrailItemSet myAdditionalGlobalTrail;

        private SlicedTaskProgressLoader(AttributeSpec<Number> spec, Collection<SingleRowAttributeLoader<Number>> loaders,
                                         Config<?> config, Map<SliceParams, SingleRowAttributeLoader<Number>> loaderMap,
                                         TrailItemSet additionalGlobalTrail) {
            super(spec, loaders);
            myConfig = config;
            myLoaderMap = loaderMap;
            myAdditionalGlobalTrail = additionalGlobalTrail;
        }

        static SlicedTaskProgressLoader create(TaskProgressLoaderFactory taskProgressLoaderFactory, Config<?> config,
                    AttributeSpec<Number> spec, @NotNull TrailItemSet additionalGlobalTrail) {
            // associateSliceParams calls the factory once for each slice's parameters, and each
            // call builds that slice's delegating loader from its estimation settings.
            Map<SliceParams, SingleRowAttributeLoader<Number>> loaderMap = config.associateSliceParams(params ->
                    taskProgressLoaderFactory.createProvider(config.getEstimationSettings(params))
            );

            return new SlicedTaskProgressLoader(spec, loaderMap.values(), config, loaderMap, additionalGlobalTrail);
        }

        @Nullable
        @Override
        public TrailItemSet getGlobalTrail() {
            return myAdditionalGlobalTrail.union(super.getGlobalTrail());
        }

        @Nullable
        @Override
        public AttributeValue<Number> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
            SliceParams params = myConfig.getParams(row.getRowId());

            SingleRowAttributeLoader<Number> loader = myLoaderMap.get(params);

            // A row whose parameters have no loader gets null, meaning no value, rather than
            // undefined.
            return loader == null ? null : loader.loadValue(row, context);
        }

        @NotNull
        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            // Matches the mustNotCacheLoader call made for this attribute: the slice routing comes
            // from the config read when the loader was created.
            return AttributeCachingStrategy.MUST_NOT;
        }
    }
}
