package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.attributes.baseline.BaselineAttributeProvider
import com.almworks.structure.gantt.attributes.baseline.BaselineAttributeResponse
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.config.ServerGanttServiceProviderManager
import com.almworks.structure.gantt.config.SlicesProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.util.GanttAttributeUtils
import org.slf4j.LoggerFactory

/**
 * The columns of a structure's main gantt ("gantt.*": start, finish, duration, slack, bar type, ... of the rows' bars),
 * the main plug-in's attribute provider. A baseline's start or finish is asked with the parameter "baselineRef".
 * Unlicensed, or a structure without a main gantt: the attribute has no values.
 */
class GanttAttributeProvider(
    ganttManager: GanttManager,
    private val licenseManager: GanttLicenseManager,
    private val slicesProvider: SlicesProvider<*>,
    private val zoneProvider: CurrentUserZoneProvider,
    private val rowMapperFactory: RowMapperFactory,
    private val barMapper: GanttBarMapper,
    private val serviceProviderManager: ServerGanttServiceProviderManager,
    private val loaderFactory: GanttAttributeLoaderFactory,
    private val baselineAttributeProvider: BaselineAttributeProvider,
    private val durationHelper: GanttDurationHelper,
    private val i18nProvider: I18nProvider,
    private val darkFeatures: GanttDarkFeatures
) : GanttAwareLoaderProvider(ganttManager) {

    override fun createAttributeLoader(attributeSpec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
        // Null leaves any id outside "gantt." to other providers.
        if (!isGanttAttribute(attributeSpec)) return null
        if (!licenseManager.isLicensed) {
            // Unlicensed, the attribute still gets a loader, not null.
            return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec)
        }
        // A structure with no main gantt is handled the same way as an unlicensed one.
        val gantt = getMainGantt(context).orElse(null)
            ?: return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec)
        // the loaders read the gantt's configuration when they are made
        context.mustNotCacheLoader()
        val ganttId = gantt.id
        // The config and the id resolver are fetched together, so a GanttException from either is
        // logged and gives no loader.
        val (config, itemIdResolver) = try {
            slicesProvider.get(ganttId) to serviceProviderManager.getServiceProvider(gantt).itemIdResolver
        } catch (e: GanttException) {
            logger.error("Unable to get config for gantt = $ganttId", e)
            return null
        }
        // Baseline loaders are tried first, and a response wins over every other loader. A null
        // response falls through to the loaders below.
        baselineAttributeProvider.createLoader(ganttId, attributeSpec, config, zoneProvider, rowMapperFactory, barMapper, itemIdResolver)
            ?.let { response ->
                return when (response) {
                    is BaselineAttributeResponse.SnapshotLoader -> response.loader
                    is BaselineAttributeResponse.JiraLoader -> response.loader
                }
            }
        // The factory's loaders come before the bar loaders. When both give null, the attribute
        // gets no loader.
        return loaderFactory.create(ganttId, attributeSpec, config, zoneProvider, rowMapperFactory, barMapper, itemIdResolver, context)
            ?: createBarLoader(ganttId, attributeSpec, config)
    }

    /** The bars' own values, by the spec each loader publishes. */
    private fun createBarLoader(ganttId: Long, spec: AttributeSpec<*>, config: Config<*>): GanttBarAttributeLoader<*>? {
        val params = spec.params
        val specs = GanttAttributeSpecs
        // Both the id and the format must match. For example, "gantt.duration" asked as HTML
        // matches no branch here.
        fun matches(s: AttributeSpec<*>) = spec.`is`(s.id, s.format)
        return when {
            matches(specs.DURATION_SPEC) -> DurationAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.WORK_SPEC) -> WorkAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.FIXED_DURATION_SPEC) -> FixedDurationAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.LEVELING_DELAY_SPEC) -> LevelingDelayAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.TOTAL_SLACK_DURATION_SPEC) -> TotalSlackAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            // The text slack loaders also take the duration helper, which the number loaders do
            // not.
            matches(specs.TOTAL_SLACK_TEXT_SPEC) -> TotalSlackTextAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, durationHelper)
            matches(specs.FREE_SLACK_DURATION_SPEC) -> FreeSlackAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.FREE_SLACK_TEXT_SPEC) -> FreeSlackTextAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, durationHelper)
            // The manual date loaders take the current user's time zone.
            matches(specs.MANUAL_START_TIME_SPEC) -> ManualStartTimeAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper)
            matches(specs.MANUAL_FINISH_TIME_SPEC) -> ManualFinishTimeAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper)
            matches(specs.MANUAL_MILESTONE_DATE_TIME_SPEC) -> ManualMilestoneDateAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper)
            matches(specs.BAR_TYPE_SPEC) -> BarTypeAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, i18nProvider)
            matches(specs.BAR_TYPE_NUMBER_SPEC) -> BarTypeNumberAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.CRITICAL_PATH_NUMBER_SPEC) -> CriticalPathNumberAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.CRITICAL_PATH_TEXT_SPEC) -> CriticalPathTextAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, i18nProvider)
            matches(specs.CRITICAL_PATH_BOOLEAN_SPEC) -> CriticalPathBooleanAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.SCHEDULING_MODE_SPEC) -> SchedulingModeNumberAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.SCHEDULING_MODE_TEXT_SPEC) -> SchedulingModeTextAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, i18nProvider)
            matches(specs.SCHEDULING_ERROR_NUMBER_SPEC) -> SchedulingErrorNumberAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.SCHEDULING_ERROR_TEXT_SPEC) -> SchedulingErrorTextAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, i18nProvider)
            matches(specs.SCHEDULING_ERROR_BOOLEAN_SPEC) -> SchedulingErrorBooleanAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.MAX_UNITS_SPEC) -> MaxUnitsAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.SLICE_NAME_SPEC) -> SliceNameAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            matches(specs.APPEARANCE_SPEC) -> AppearanceAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper, i18nProvider, darkFeatures)
            else -> null
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(GanttAttributeProvider::class.java)

        /**
         * Must stay equal to the prefix GanttAttributeSpecs puts on its ids, or those specs would
         * fail isGanttAttribute.
         */
        const val ID_PREFIX = "gantt."

        /**
         * A null spec is never a gantt attribute.
         */
        @JvmStatic
        fun isGanttAttribute(spec: AttributeSpec<*>?): Boolean = spec != null && isGanttAttribute(spec.id)

        /** A prefix check: any id under "gantt.". */
        @JvmStatic
        fun isGanttAttribute(specId: String): Boolean = specId.startsWith(ID_PREFIX)
    }
}
