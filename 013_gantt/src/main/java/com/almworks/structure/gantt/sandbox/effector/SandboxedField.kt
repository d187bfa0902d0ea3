/*
 * Turns one bar's attribute values into sandbox change lists, with one subclass per editable
 * field. Each subclass passes the base class a getter that reads its value from
 * InternalBarAttributes, plus the bar types it applies to. The public createChanges checks the
 * context's bar type, reads the value, then hands it to the subclass hook, which pairs it with a
 * target spec taken from the context's settings or params. Estimate and Sprint are classes because
 * they need an injected service; the rest are stateless objects.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService
import com.almworks.structure.gantt.attributes.GanttSprintLoaderProvider
import com.almworks.structure.gantt.attributes.InternalBarAttributes
import com.almworks.structure.gantt.util.asResourceSpec
import java.time.Duration
import java.util.EnumSet

/**
 * The getter returns null when the bar has no value for the field; supportedTypes limits the bar
 * types the field produces changes for.
 */
sealed class SandboxedField<T : Any>(
    private val attrValueGetter: (InternalBarAttributes) -> T?,
    private val supportedTypes: EnumSet<BarType>
) {

    /**
     * Subclass hook that gets the value already read by the getter, which can be null, and builds
     * the changes that write it to the field's target spec.
     */
    protected abstract fun createChanges(value: T?, ctx: SandboxChangeContext): List<SandboxBarChange<T>>

    /**
     * Attributes a field reads through ctx.attributeProvider besides the bar attributes, so
     * callers can load them first; only Estimate overrides this.
     */
    open val requiredAttributes: Set<AttributeSpec<*>>
        get() = emptySet()

    fun createChanges(attributes: InternalBarAttributes, ctx: SandboxChangeContext): List<SandboxBarChange<T>> {
        // Unsupported bar types give an empty list without calling the getter, e.g. a MILESTONE
        // bar passed to ManualStart produces no change.
        if (ctx.barType !in supportedTypes) {
            return emptyList()
        }

        return createChanges(
            attrValueGetter(attributes), ctx
        )
    }

    object ManualStart : SandboxedField<Long>(SandboxedFieldManualStartClosure, TASKS) {
        /**
         * Writes the manual start date to the start spec from the scheduling settings;
         * ManualFinish and ManualMilestone do the same with the finish and milestone specs.
         */
        override fun createChanges(value: Long?, ctx: SandboxChangeContext) =
            listOf(
                IssueFieldBarChange.ManualDate(
                    value,
                    InternalField.ManualStart,
                    ctx.config.getSchedulingSettings(ctx.params).start.spec
                )
            )
    }

    object ManualFinish : SandboxedField<Long>(
        { it.manualFinish },
        TASKS
    ) {
        override fun createChanges(value: Long?, ctx: SandboxChangeContext) =
            listOf(
                IssueFieldBarChange.ManualDate(
                    value,
                    InternalField.ManualFinish,
                    ctx.config.getSchedulingSettings(ctx.params).finish.spec
                )
            )
    }

    /**
     * Restricted to milestone bars, unlike the task-only start and finish fields.
     */
    object ManualMilestone : SandboxedField<Long>(
        { it.milestoneDate },
        MILESTONES
    ) {
        override fun createChanges(value: Long?, ctx: SandboxChangeContext): List<SandboxBarChange<Long>> =
            listOf(
                IssueFieldBarChange.ManualDate(
                    value,
                    InternalField.MilestoneDate,
                    ctx.config.getSchedulingSettings(ctx.params).milestone.spec
                )
            )


    }

    object FixedDuration : SandboxedField<Long>({ it.fixedDuration }, TASKS) {

        // Both the target spec and the display format come from the estimation settings.
        override fun createChanges(value: Long?, ctx: SandboxChangeContext) =
            listOf(
                IssueFieldBarChange.Duration(
                    value,
                    InternalField.FixedDuration,
                    ctx.config.getEstimationSettings(ctx.params).readFixedDurationSpec(),
                    ctx.config.getEstimationSettings(ctx.params),
                    ctx.config.getEstimationSettings(ctx.params).readFixedDurationFormat()
                )
            )
    }

    class Estimate(private val estimateService: EstimateUpdateService) : SandboxedField<Long>({ it.estimate },
        TASKS) {

        override fun createChanges(value: Long?, ctx: SandboxChangeContext): List<SandboxBarChange<Long>> {
            val estimationSettings = ctx.config.getEstimationSettings(ctx.params)
            // Lazy, so TIME_SPENT is looked up only if the service reads it; a missing value
            // counts as zero time spent.
            val timeSpent = lazy {
                ctx.attributeProvider.get(SharedAttributeSpecs.TIME_SPENT)?.let { Duration.ofMillis(it) }
                    ?: Duration.ZERO
            }
            val fieldType = InternalField.Estimate
            // The estimate is converted from milliseconds to a Duration, and a null estimate stays
            // null.
            val result = estimateService.createEstimateChanges(
                value?.let { Duration.ofMillis(it) }, timeSpent, estimationSettings
            )

            val changes = mutableListOf<SandboxBarChange<Long>>()

            // A valid result gives one change per spec/duration pair; a null result map gives an
            // empty list.
            if (result.isValid) {
                result.result?.forEach { (spec, duration) ->
                    val durationToChange = duration?.toMillis()
                    // Custom estimate specs get a Duration change that uses the custom estimate
                    // format; every other spec becomes a TimeTracking change.
                    if (estimateService.isCustomEstimate(spec)) {
                        changes.add(
                            IssueFieldBarChange.Duration(
                                durationToChange,
                                fieldType,
                                spec,
                                estimationSettings,
                                estimationSettings.readCustomEstimateFormat()
                            )
                        )
                    } else {
                        changes.add(IssueFieldBarChange.TimeTracking(durationToChange, fieldType, spec))
                    }
                }

            } else {
                // An invalid result yields a single Warning carrying the service's error text
                // instead of any field change.
                changes.add(
                    IssueFieldBarChange.Warning(
                        I18nText(result.error),
                        fieldType
                    )
                )
            }
            return changes
        }

        override val requiredAttributes: Set<AttributeSpec<*>>
            get() = setOf(SharedAttributeSpecs.TIME_SPENT)
    }

    object MaxUnits : SandboxedField<Double>(
        SandboxedFieldMaxUnitsClosure, TASKS
    ) {
        override fun createChanges(value: Double?, ctx: SandboxChangeContext): List<SandboxBarChange<Double>> {
            // The target is the max capacity spec from the scheduling settings.
            val spec = ctx.config.getSchedulingSettings(ctx.params).maxCapacitySpec

            return listOf(IssueFieldBarChange.MaxUnits(value, InternalField.MaxUnits, spec))
        }
    }

    object LevelingPriority : SandboxedField<Int>({ it.levelingPriority }, TASKS) {
        override fun createChanges(value: Int?, ctx: SandboxChangeContext): List<SandboxBarChange<Int>> {
            val spec = ctx.config.getSchedulingSettings(ctx.params).getLevelingPrioritySpec()
            return listOf(IssueFieldBarChange.LevelingPriority(value, InternalField.LevelingPriority, spec))
        }

    }

    object Resource : SandboxedField<String>(SandboxedFieldResourceClosure, TASKS) {
        override fun createChanges(value: String?, ctx: SandboxChangeContext): List<SandboxBarChange<String>> {
            // The resource target spec is parsed from the "resourcesSpec" param; when the param is
            // absent, the change has a null target spec.
            val resourceSpecStr = ctx.params.getString("resourcesSpec", null)
            return listOf(
                IssueFieldBarChange.Resource(
                    value,
                    InternalField.Resource,
                    resourceSpecStr?.asResourceSpec()
                )
            )
        }
    }

    /**
     * Applies to both tasks and milestones and writes only the internal flag, so no target spec is
     * needed.
     */
    object AutoSchedule : SandboxedField<Boolean>(
        { it.isAutoScheduled }, ALL_TYPES
    ) {
        override fun createChanges(value: Boolean?, ctx: SandboxChangeContext): List<SandboxBarChange<Boolean>> {
            return listOf(InternalFieldBarChange(value, InternalField.AutoSchedule))
        }
    }

    class Sprint constructor(
        val greenHopperIntegration: GreenHopperIntegration
    ) : SandboxedField<Long>(SandboxedFieldSprintClosure, TASKS) {

        override fun createChanges(value: Long?, ctx: SandboxChangeContext) =
            listOf(
                IssueFieldBarChange.Sprint(
                    value = value?.takeIf {it > 0},
                    internalField = InternalField.Sprint,
                    targetSpec = GanttSprintLoaderProvider.getSprintSpec(greenHopperIntegration)
                )
            )
    }

    companion object {
        /**
         * Shared bar type sets; TASKS is used by most fields, and MILESTONES only by
         * ManualMilestone.
         */
        private val TASKS = EnumSet.of(BarType.TASK)
        private val MILESTONES = EnumSet.of(BarType.MILESTONE)
        private val ALL_TYPES = EnumSet.of(BarType.TASK, BarType.MILESTONE)
    }

}
