/*
 * Builds Structure attribute loaders that expose values of Gantt bars (start, finish, milestone
 * date, bar type and progress) as columns, in plain and HTML formats. createAttributeLoader checks
 * the requested spec, finds the main Gantt for the context and its config, and picks a
 * GanttBarAttributeLoader subclass. The public entry point wraps that loader in
 * GanttBarForestDependentAttributeLoader and then in the GanttAwareLoaderFactory result. At load
 * time each bar loader maps the row through a RowMapper and reads its value from a map of bar
 * values keyed by row id. That map is obtained once per context key from myBarMapper. The time
 * loaders also attach the row's sprint as a trail and treat date-only values in the viewer's zone.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.agile.GreenHopperIntegration;
import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.attributes.progress.NoGanttPresentLoader;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.SchedulingField;
import com.almworks.structure.gantt.config.SlicesProvider;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.precision.Precision;
import com.almworks.structure.gantt.services.GanttBarMapper;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.google.common.collect.ImmutableSet;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GanttAttributeProvider extends GanttAwareLoaderProvider {
    private static final Logger logger = LoggerFactory.getLogger(GanttAttributeProvider.class);

    /**
     * Shared prefix of every attribute id served here; isGanttAttribute tests ids against it.
     */
    public static final String ID_PREFIX = "gantt.";

    public static final String PROGRESS_ID = ID_PREFIX + "progress";
    public static final String START_TIME_ID = ID_PREFIX + "start";
    public static final String FINISH_TIME_ID = ID_PREFIX + "finish";
    public static final String MILESTONE_DATE_TIME_ID = ID_PREFIX + "milestoneDate";
    public static final String BAR_TYPE_ID = ID_PREFIX + "type";

    /**
     * Each id has a TEXT, TIME or NUMBER spec and, except progress, an HTML spec;
     * createAttributeLoader tells them apart by format.
     */
    public static final AttributeSpec<String> BAR_TYPE_SPEC = new AttributeSpec<>(BAR_TYPE_ID, ValueFormat.TEXT);
    public static final AttributeSpec<String> BAR_TYPE_HTML_SPEC = new AttributeSpec<>(BAR_TYPE_ID, ValueFormat.HTML);
    public static final AttributeSpec<Long> START_TIME_SPEC = new AttributeSpec<>(START_TIME_ID, ValueFormat.TIME);
    public static final AttributeSpec<String> START_HTML_SPEC = new AttributeSpec<>(START_TIME_ID, ValueFormat.HTML);
    public static final AttributeSpec<Long> FINISH_TIME_SPEC = new AttributeSpec<>(FINISH_TIME_ID, ValueFormat.TIME);
    public static final AttributeSpec<String> FINISH_HTML_SPEC = new AttributeSpec<>(FINISH_TIME_ID, ValueFormat.HTML);
    public static final AttributeSpec<Long> MILESTONE_DATE_TIME_SPEC = new AttributeSpec<>(MILESTONE_DATE_TIME_ID, ValueFormat.TIME);
    public static final AttributeSpec<String> MILESTONE_DATE_HTML_SPEC = new AttributeSpec<>(MILESTONE_DATE_TIME_ID, ValueFormat.HTML);
    public static final AttributeSpec<Number> PROGRESS_SPEC = new AttributeSpec<>(PROGRESS_ID, ValueFormat.NUMBER);

    /**
     * First filter in createAttributeLoader: any spec whose id is not in this set gets a null
     * loader whatever its format.
     */
    private static final ImmutableSet<String> SUPPORTED_SPECS = ImmutableSet.of(
        NoGanttPresentLoader.NO_GANTT_INDEPENDENT_SPEC.getId(),
        NoGanttPresentLoader.NO_GANTT_AGGREGATE_SPEC.getId(),
        BAR_TYPE_ID, START_TIME_ID, FINISH_TIME_ID, MILESTONE_DATE_TIME_ID, PROGRESS_ID
    );

    /**
     * May be null; TimeAttributeLoader adds sprint trails only when it is set.
     */
    private final AttributeSpec<Sprint> mySprintSpec;
    private final ZoneProvider myZoneProvider;
    private final SlicesProvider<?> mySlicesProvider;
    private final StructureLicenseManager myLicenseManager;
    private final GanttBarMapper myBarMapper;
    private final DateTimeFormatterFactory myFormatterFactory;
    private final RowManager myRowManager;
    private final ForestService myForestService;

    public GanttAttributeProvider(ZoneProvider zoneProvider, SlicesProvider<?> slicesProvider,
                                  GanttManager ganttManager, GanttBarMapper barMapper,
                                  StructureLicenseManager licenseManager, ForestService forestService,
                                  RowManager rowManager, DateTimeFormatterFactory formatterFactory,
                                  GreenHopperIntegration jiraAgile)
    {
        super(ganttManager);
        myBarMapper = barMapper;
        myZoneProvider = zoneProvider;
        mySlicesProvider = slicesProvider;
        myLicenseManager = licenseManager;
        myFormatterFactory = formatterFactory;
        myRowManager = rowManager;
        myForestService = forestService;
        // Resolved once at construction from the agile integration, so sprint handling is fixed
        // for the provider's lifetime.
        mySprintSpec = GanttSprintLoaderProvider.getSprintSpec(jiraAgile);
    }

    @Nullable
    @Override
    public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
        @NotNull AttributeContext context) throws StructureProviderException
    {
        // Checks only the id here; the format decides the loader below.
        if (!SUPPORTED_SPECS.contains(attributeSpec.getId())) {
            return null;
        }
        // The two no-Gantt specs are answered before any Gantt lookup, from the base structure
        // identity alone.
        if (attributeSpec.is(NoGanttPresentLoader.NO_GANTT_INDEPENDENT_SPEC.getId())) {
            return NoGanttPresentLoader.noGanttIndependentLoader(CoreIdentities.structure(context.getBaseStructureId()));
        }
        if (attributeSpec.is(NoGanttPresentLoader.NO_GANTT_AGGREGATE_SPEC.getId())) {
            return NoGanttPresentLoader.noGanttAggregateLoader(CoreIdentities.structure(context.getBaseStructureId()));
        }
        Optional<Gantt> ganttOpt = getMainGantt(context);
        // With no main Gantt or no license, every supported spec gets a NoGanttPresentLoader built
        // over the independent no-Gantt spec instead of a bar loader.
        if (!ganttOpt.isPresent() || !myLicenseManager.isLicensed()) {
            return new NoGanttPresentLoader<>(NoGanttPresentLoader.NO_GANTT_INDEPENDENT_SPEC, attributeSpec);
        }

        long ganttId = ganttOpt.get().getId();

        Config<?> config;
        // A config failure is logged and yields a null loader rather than an exception to the
        // caller.
        try {
            config = mySlicesProvider.get(ganttId);
        } catch (GanttException e) {
            logger.error("Unable to get config for gantt = " + ganttId, e);
            return null;
        }
        // ORDER is tested first, so an ORDER request for any supported id gets the derived order
        // loader rather than a bar loader. Each HTML check comes before the id-only check for the
        // same id, so an HTML request reaches its HTML loader before the id-only branch can take
        // it.
        if (attributeSpec.is(ValueFormat.ORDER)) {
            return GanttAwareLoaderFactory.get(ganttId, new GanttAttributeOrderProvider(attributeSpec));
        } else if (attributeSpec.is(START_TIME_ID, ValueFormat.HTML)) {
            return createAttributeLoader(ganttId, new StartHtmlAttributeLoader(config));
        } else if (attributeSpec.is(START_TIME_ID)) {
            return createAttributeLoader(ganttId, new StartTimeAttributeLoader(config));
        } else if (attributeSpec.is(FINISH_TIME_ID, ValueFormat.HTML)) {
            return createAttributeLoader(ganttId, new FinishHtmlAttributeLoader(config));
        } else if (attributeSpec.is(FINISH_TIME_ID)) {
            return createAttributeLoader(ganttId, new FinishTimeAttributeLoader(config));
        } else if (attributeSpec.is(MILESTONE_DATE_TIME_ID, ValueFormat.HTML)) {
            return createAttributeLoader(ganttId, new MilestoneDateHtmlAttributeLoader(config));
        } else if (attributeSpec.is(MILESTONE_DATE_TIME_ID)) {
            return createAttributeLoader(ganttId, new MilestoneDateTimeAttributeLoader(config));
        } else if (attributeSpec.is(BAR_TYPE_ID, ValueFormat.HTML)) {
            return createAttributeLoader(ganttId, new BarTypeHtmlAttributeLoader(config));
        } else if (attributeSpec.is(BAR_TYPE_ID)) {
            return createAttributeLoader(ganttId, new BarTypeAttributeLoader(config));
        } else if (attributeSpec.is(PROGRESS_ID)) {
            return createAttributeLoader(ganttId,  new ProgressAttributeLoader(config));
        } else {
            // Reached only for the no-Gantt ids in a format none of the branches above take.
            return null;
        }
    }

    /**
     * Wraps a bar loader as an aggregate loader and then in the GanttAwareLoaderFactory result for
     * the given Gantt.
     */
    @NotNull
    private <T> AttributeLoader<?> createAttributeLoader(long ganttId, @NotNull GanttBarAttributeLoader<T> barAttributeLoader) {
        AttributeLoader.Aggregate<T> aggregateLoader = new GanttBarForestDependentAttributeLoader<>(barAttributeLoader);
        return GanttAwareLoaderFactory.get(ganttId, aggregateLoader);
    }

    /**
     * Base for loaders that read one value per Gantt bar. Subclasses supply getGanttValue; the
     * base builds the row-id-to-value map and maps each requested row before the lookup.
     */
    private abstract class GanttBarAttributeLoader<T> implements RowMapperAwareAttributeLoader {
        private final String myAttributeKey;
        private final AttributeSpec<T> myAttributeSpec;

        protected final Config<?> myConfig;

        private GanttBarAttributeLoader(@NotNull AttributeSpec<T> attributeSpec, @NotNull Config<?> config) {
            myAttributeSpec = attributeSpec;
            // Cache key built from id and format id, for example the start id plus the HTML format
            // id. Two loaders for the same id in different formats therefore keep separate maps in
            // one context.
            myAttributeKey = String.format("%s-%s", attributeSpec.getId(), attributeSpec.getFormat().getFormatId());
            myConfig = config;
        }

        @NotNull
        public AttributeSpec<T> getAttributeSpec() {
            return myAttributeSpec;
        }

        @NotNull
        @Override
        public AttributeValue<T> loadValue(AttributeLoader.Context context) {
            // The context row is first translated by the RowMapper, and the bar map is looked up
            // with the mapped id, not the raw row id.
            RowMapper rowMapper = getRowMapper(myRowManager, myForestService, context);
            long mappedRowId = rowMapper.mapRow(context.getRow().getRowId());
            return getValueForMappedRow(context, mappedRowId);
        }

        /**
         * Null means no override: the aggregate wrapper then keeps the default caching strategy of
         * its superclass.
         */
        @Override
        @Nullable
        public AttributeCachingStrategy overrideCachingStrategy() {
            return null;
        }

        /**
         * A row with no bar entry yields an undefined value rather than a null one.
         */
        @NotNull
        protected AttributeValue<T> getValueForMappedRow(@NotNull AttributeLoader.Context context, long mappedRowId) {
            LongObjMap<T> attributes = getAttributeMap(context);
            return attributes.containsKey(mappedRowId) ? AttributeValue.of(attributes.get(mappedRowId))
                : AttributeValue.undefined();
        }

        /**
         * Asks the bar mapper to apply getGanttValue to each bar of the structure and collect the
         * results by row id.
         */
        @NotNull
        private LongObjMap<T> getBarAttributeMap(long structureId, @NotNull AttributeLoader.Context context) {
            return myBarMapper.mapBars(structureId, bar -> getGanttValue(bar, context));
        }

        /**
         * The map is fetched through GanttUtils.getContextValue under myAttributeKey, with
         * getBarAttributeMap as the supplier.
         */
        @NotNull
        private LongObjMap<T> getAttributeMap(AttributeLoader.Context context) {
            return GanttUtils.getContextValue(context, myAttributeKey,
                () -> getBarAttributeMap(context.getBaseStructureId(), context));
        }

        /**
         * Computes the value for one bar; the context is available for user-dependent data such as
         * i18n text.
         */
        protected abstract T getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context);
    }

    /**
     * Adapts a bar loader to the aggregate loader API so it can be returned from the factory. The
     * value comes from the bar's own row, not from children.
     */
    private class GanttBarForestDependentAttributeLoader<T> extends AbstractAggregateLoader<T> {
        private final GanttBarAttributeLoader<T> myBarAttributeLoader;

        GanttBarForestDependentAttributeLoader(@NotNull GanttBarAttributeLoader<T> barAttributeLoader) {
            super(barAttributeLoader.getAttributeSpec());
            myBarAttributeLoader = barAttributeLoader;
        }

        @Override
        public AttributeValue<T> loadValue(List<AttributeValue<T>> list, AttributeLoader.AggregateContext<T> aggregateContext) {
            return myBarAttributeLoader.loadValue(aggregateContext);
        }

        @Override
        @NotNull
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
            return Collections.emptySet();
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            // The bar loader's override wins when non-null (MUST_NOT for the HTML time loaders);
            // otherwise the superclass default applies.
            return (AttributeCachingStrategy) ObjectUtils.firstNonNull(myBarAttributeLoader.overrideCachingStrategy(),
                super.getCachingStrategy());
        }

    }

    /**
     * Base for the start, finish and milestone loaders. Precision comes from the Gantt config and
     * the view zone from the current user, both read once at construction.
     */
    private abstract class TimeAttributeLoader<T> extends GanttBarAttributeLoader<T> {
        /**
         * Context key for the row-to-sprint map, so one map is shared by all time loaders within a
         * context.
         */
        final static String SPRINT_ID_CONTEXT_KEY = "gantt.sprintId-number";

        final Precision myPrecision;
        final ZoneId myViewZone;

        private TimeAttributeLoader(@NotNull AttributeSpec<T> attributeSpec, @NotNull Config<?> config) {
            super(attributeSpec, config);
            myPrecision = config.getBase().getPrecision();
            myViewZone = myZoneProvider.getCurrentUserZone();
        }

        @Override
        @NotNull
        protected AttributeValue<T> getValueForMappedRow(@NotNull AttributeLoader.Context context, long mappedRowId) {
            AttributeValue<T> value = super.getValueForMappedRow(context, mappedRowId);
            if (mySprintSpec != null) {
                LongObjMap<Long> sprintsMap = getSprintsMap(context);
                long sprintId = StructureUtil.nnl(sprintsMap.get(mappedRowId));
                if (sprintId != 0) {
                    return value.withTrail(CoreIdentities.sprint(sprintId));
                }
            }
            return value;
        }

        /**
         * Moves a timestamp that falls exactly on midnight in the view zone to the last second of
         * the previous local day. With no offset change at that boundary, the result is the
         * midnight value minus 1000 ms, because toEpochSecond drops the nanoseconds of
         * LocalTime.MAX before the multiplication by 1000. Other timestamps are returned
         * unchanged.
         */
        long getPrevDayIfDayStart(long timestamp) {
            ZonedDateTime moment = Instant.ofEpochMilli(timestamp).atZone(myViewZone);
            if (moment.toLocalDate().atStartOfDay().isEqual(moment.toLocalDateTime())) {
                LocalDate prevDay = moment.minusDays(1).toLocalDate();
                // Guard: if stepping back one day still gives the same local date, it steps back
                // two days instead.
                if (prevDay.isEqual(moment.toLocalDate())) {
                    prevDay = moment.minusDays(2).toLocalDate();
                }
                LocalDateTime endOfPrevDay = prevDay.atTime(LocalTime.MAX);
                // The offset is taken for the local end-of-day moment itself, so a zone offset
                // change between that moment and midnight is taken into account.
                return endOfPrevDay.toEpochSecond(myViewZone.getRules().getOffset(endOfPrevDay)) * 1000;
            }
            return timestamp;
        }

        /**
         * DAY precision makes every value date-only. At finer precision only a manually set value
         * whose scheduling field is date-only counts.
         */
        boolean isDateOnly(Precision precision, boolean isManual, SchedulingField field) {
            if (precision == Precision.DAY) {
                return true;
            } else {
                return isManual && field.isDateOnly();
            }
        }

        /**
         * The three helpers below pass the bar's manual flag and the matching field from the row's
         * scheduling settings to isDateOnly.
         */
        boolean isMilestoneDateOnly(@NotNull GanttBar bar) {
            return isDateOnly(myPrecision, bar.hasMilestone(), myConfig.getSchedulingSettings(bar.getRowId()).getMilestone());
        }

        boolean isStartDateOnly(@NotNull GanttBar bar) {
            return isDateOnly(myPrecision, bar.hasManualStart(), myConfig.getSchedulingSettings(bar.getRowId()).getStart());
        }

        boolean isFinishDateOnly(@NotNull GanttBar bar) {
            return isDateOnly(myPrecision, bar.hasManualFinish(), myConfig.getSchedulingSettings(bar.getRowId()).getFinish());
        }

        @NotNull
        private LongObjMap<Long> getSprintsMap(AttributeLoader.Context context) {
            return GanttUtils.getContextValue(context, SPRINT_ID_CONTEXT_KEY,
                () -> myBarMapper.mapBars(context.getBaseStructureId(), GanttBar::getSprintId));
        }
    }

    /**
     * Raw start timestamp of the bar, with no date-only adjustment.
     */
    private class StartTimeAttributeLoader extends TimeAttributeLoader<Long> {

        private StartTimeAttributeLoader(@NotNull Config<?> config) {
            super(START_TIME_SPEC, config);
        }

        @Override
        protected Long getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            return bar.getStartTimestamp();
        }
    }

    private class FinishTimeAttributeLoader extends TimeAttributeLoader<Long> {

        private FinishTimeAttributeLoader(@NotNull Config<?> config) {
            super(FINISH_TIME_SPEC, config);
        }

        @Override
        protected Long getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            // For a date-only finish, 1000 ms are subtracted, so a finish stored at midnight reads
            // as 23:59:59 of the day before. Otherwise the stored timestamp is returned.
            return isFinishDateOnly(bar) ? bar.getFinishTimestamp() - 1000 : bar.getFinishTimestamp();
        }
    }

    private class MilestoneDateTimeAttributeLoader extends TimeAttributeLoader<Long> {

        private MilestoneDateTimeAttributeLoader(@NotNull Config<?> config) {
            super(MILESTONE_DATE_TIME_SPEC, config);
        }

        @Override
        protected Long getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            // Only milestone bars have a milestone date; other bars return null.
            if (bar.getBarType() != BarType.MILESTONE) {
                return null;
            }
            // The same 1000 ms step back as for the finish time when the milestone is date-only.
            return isMilestoneDateOnly(bar) ? bar.getFinishTimestamp() - 1000 : bar.getFinishTimestamp();
        }
    }

    /**
     * Renders time values as HTML using the logged-in user's Jira date-time formatter, taken once
     * at construction.
     */
    private abstract class TimeHtmlAttributeLoader extends TimeAttributeLoader<String> {
        /**
         * The display text fills both the title attribute and the element body, and the ISO value
         * fills the datetime attribute.
         */
        private static final String HTML_TEMPLATE = "<span title=\"%s\"><time datetime=\"%s\">%s</time></span>";
        final DateTimeFormatter myFormatter;

        private TimeHtmlAttributeLoader(@NotNull AttributeSpec<String> attributeSpec, @NotNull Config<?> config) {
            super(attributeSpec, config);
            myFormatter = myFormatterFactory.formatter().forLoggedInUser();
        }

        /**
         * DATE style for date-only values, COMPLETE style for values that include a time.
         */
        DateTimeFormatter selectFormatter(boolean isDateOnly) {
            return isDateOnly ? myFormatter.withStyle(DateTimeStyle.DATE)
                : myFormatter.withStyle(DateTimeStyle.COMPLETE);
        }

        String formatTime(long value, boolean isDateOnly) {
            Date dateValue = new Date(value);
            String displayValue = selectFormatter(isDateOnly).format(dateValue);
            // The machine-readable value always uses ISO 8601 date-time, whatever the display
            // style.
            String htmlTimeValue = myFormatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(dateValue);
            return String.format(HTML_TEMPLATE, displayValue, htmlTimeValue, displayValue);
        }

        /**
         * Returns null for non-milestone bars so the start and finish loaders fall back to their
         * own timestamps. For milestones the finish timestamp is shown; a date-only milestone at
         * midnight is shown as the previous day.
         */
        String getMilestoneValue(GanttBar bar) {
            if (bar.getBarType() != BarType.MILESTONE) {
                return null;
            } else if (isMilestoneDateOnly(bar)) {
                return formatTime(getPrevDayIfDayStart(bar.getFinishTimestamp()), true);
            } else {
                return formatTime(bar.getFinishTimestamp(), false);
            }
        }

        /**
         * Returns MUST_NOT, which the aggregate wrapper prefers over its default; the rendered
         * text depends on the formatter and zone of the user who built the loader.
         */
        @Override
        @Nullable
        public AttributeCachingStrategy overrideCachingStrategy() {
            return AttributeCachingStrategy.MUST_NOT;
        }
    }

    /**
     * For a milestone bar the start column shows the milestone date; other bars get the start
     * timestamp formatted by their date-only setting.
     */
    private class StartHtmlAttributeLoader extends TimeHtmlAttributeLoader {

        private StartHtmlAttributeLoader(Config<?> config) {
            super(START_HTML_SPEC, config);
        }

        @Override
        protected String getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            String result = getMilestoneValue(bar);
            if (result != null) {
                return result;
            }
            return formatTime(bar.getStartTimestamp(), isStartDateOnly(bar));
        }
    }

    /**
     * Milestones show the milestone date as the start loader does. A date-only finish at midnight
     * goes through getPrevDayIfDayStart and is shown as the previous day; a date-only finish at
     * any other moment is shown unchanged.
     */
    private class FinishHtmlAttributeLoader extends TimeHtmlAttributeLoader {

        private FinishHtmlAttributeLoader(Config<?> config) {
            super(FINISH_HTML_SPEC, config);
        }

        @Override
        protected String getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            String result = getMilestoneValue(bar);
            if (result != null) {
                return result;
            }
            if (isFinishDateOnly(bar)) {
                return formatTime(getPrevDayIfDayStart(bar.getFinishTimestamp()), true);
            } else {
                return formatTime(bar.getFinishTimestamp(), false);
            }
        }
    }

    /**
     * Null for non-milestone bars, otherwise the same text the start and finish HTML loaders show
     * for milestones.
     */
    private class MilestoneDateHtmlAttributeLoader extends TimeHtmlAttributeLoader {

        private MilestoneDateHtmlAttributeLoader(@NotNull Config<?> config) {
            super(MILESTONE_DATE_HTML_SPEC, config);
        }

        @Override
        protected String getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            return getMilestoneValue(bar);
        }
    }

    /**
     * Plain text value is the enum constant name of the bar type.
     */
    private class BarTypeAttributeLoader extends GanttBarAttributeLoader<String> {

        private BarTypeAttributeLoader(@NotNull Config<?> config) {
            super(BAR_TYPE_SPEC, config);
        }

        @Override
        protected String getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            return bar.getBarType().name();
        }
    }

    /**
     * Localized bar type label taken from the context's i18n helper.
     */
    private class BarTypeHtmlAttributeLoader extends GanttBarAttributeLoader<String> {
        /**
         * The type name is placed between the plus signs; a milestone bar gives the key
         * s.gantt.column.bar-type.+MILESTONE+.title.
         */
        private static final String BAR_TYPE_I18N_KEY = "s.gantt.column.bar-type.+%s+.title";

        private BarTypeHtmlAttributeLoader(@NotNull Config<?> config) {
            super(BAR_TYPE_HTML_SPEC, config);
        }

        @Override
        protected String getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            return context.getI18nHelper().getText(String.format(BAR_TYPE_I18N_KEY, bar.getBarType().name()));
        }
    }

    /**
     * Progress value of the bar as given by the bar, with no scaling here.
     */
    private class ProgressAttributeLoader extends GanttBarAttributeLoader<Number> {

        private ProgressAttributeLoader(@NotNull Config<?> config) {
            super(PROGRESS_SPEC, config);
        }

        @Override
        protected Number getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoader.Context context) {
            return bar.getProgress();
        }
    }

    /**
     * Serves ORDER requests by deriving them from the same spec in ANY format, so sorting goes
     * through the loader chosen for that spec.
     */
    private class GanttAttributeOrderProvider extends DerivedAttributeLoader<Comparable, Object> {
        GanttAttributeOrderProvider(@NotNull AttributeSpec<?> spec) {
            super(spec.as(ValueFormat.ORDER), spec.as(ValueFormat.ANY));
        }

        @Override
        protected Comparable getValue(@Nullable Object value, AttributeLoader.Context context) {
            // Values that are not Comparable, and null, become null.
            return value instanceof Comparable ? (Comparable) value : null;
        }
    }

    /**
     * A null spec is not a Gantt attribute; otherwise only the id is checked.
     */
    public static boolean isGanttAttribute(@Nullable AttributeSpec<?> spec) {
        return spec != null && isGanttAttribute(spec.getId());
    }

    /**
     * True for any id with the prefix, including ids that createAttributeLoader does not serve.
     */
    public static boolean isGanttAttribute(@NotNull String specId) {
        return specId.startsWith(ID_PREFIX);
    }
}
