/*
 * Turns user-chosen scheduling parameters into a SchedulingSettings value holding four scheduling
 * fields: start, finish, milestone and resolution date. Each field records whether its attribute
 * is date-typed according to the field registry, whether times get shifted, the system zone, and
 * whether a Portfolio custom field backs it. Every spec passed in is wrapped with its timezone
 * shift disabled. The remaining scheduling, sprint and leveling options pass through unchanged,
 * together with the feature flags.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.jira.issue.fields.CustomField

/**
 * Custom field type keys with this prefix mark Portfolio-provided fields.
 */
private const val PORTFOLIO_PLUGIN_PREFIX = "com.atlassian.jpo"

public class SchedulingSettingsFactoryImpl(
    private val zoneProvider: ZoneProvider,
    private val ifr: IssueFieldAttributeRegistry,
    private val features: GanttFeatures
) : SchedulingSettingsFactory {
    override fun create(params: SchedulingParams): SchedulingSettings {
        val startIsDate = ifr.isDateSpec(params.startSpec)
        val finishIsDate = ifr.isDateSpec(params.finishSpec)
        val milestoneIsDate = ifr.isDateSpec(params.milestoneSpec)
        val resolutionIsDate = ifr.isDateSpec(RESOLUTION_DATE_SPEC)

        // Trim of times should apply only when finish or start is date
        // and it applies to both start and finish at the same time
        val doShiftOfTimes = params.startSpec != null && startIsDate || params.finishSpec != null && finishIsDate
        val defaultZone = zoneProvider.systemZone
        return SchedulingSettings(
            SchedulingField(
                GanttAttributeUtils.withTimezoneShiftDisabled(params.startSpec),
                startIsDate,
                SchedulingField.SchedulingKind.START,
                doShiftOfTimes,
                defaultZone,
                isPortfolioBackedField(params.startSpec)
            ),
            SchedulingField(
                GanttAttributeUtils.withTimezoneShiftDisabled(params.finishSpec),
                finishIsDate,
                SchedulingField.SchedulingKind.FINISH,
                doShiftOfTimes,
                defaultZone,
                isPortfolioBackedField(params.finishSpec)
            ),
            SchedulingField(
                GanttAttributeUtils.withTimezoneShiftDisabled(params.milestoneSpec),
                milestoneIsDate,
                SchedulingField.SchedulingKind.MILESTONE,
                false,
                defaultZone,
                isPortfolioBackedField(params.milestoneSpec)
            ),
            SchedulingField(
                RESOLUTION_DATE_SPEC,
                resolutionIsDate,
                SchedulingField.SchedulingKind.FINISH,
                doShiftOfTimes = false,
                defaultZone,
                false
            ),
            params.useSprint,
            params.preferSprint,
            params.useResolutionDateIfPossible,
            params.maxCapacitySpec,
            params.backlogBoard,
            params.levelingPrioritySpec,
            features
        )
    }

    /**
     * Returns false for fields that are not custom fields, including when the registry returns
     * nothing.
     */
    private fun isPortfolioBackedField(spec: AttributeSpec<Long>?): Boolean {
        val field = ifr.getField(spec)
        return field is CustomField && field.customFieldType.key.startsWith(PORTFOLIO_PLUGIN_PREFIX)
    }

}

/**
 * The resolution date attribute in TIME format, shared within the module by the factory above.
 */
internal val RESOLUTION_DATE_SPEC: AttributeSpec<Long> = AttributeSpec<Long>("resolutiondate", ValueFormat.TIME)
