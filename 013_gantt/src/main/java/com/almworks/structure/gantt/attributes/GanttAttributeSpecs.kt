package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.leveling.LevelingPriority
import kotlin.jvm.JvmField

/**
 * Attribute specs of the Gantt columns. One id is published in several formats (a column asks for
 * "gantt.start" as time or as html); the ids are the ones the loader factories and the export
 * renderer match against. JvmField lets Java callers read the specs as plain static fields.
 */
object GanttAttributeSpecs {
    /**
     * Must stay equal to GanttAttributeProvider.ID_PREFIX, which decides what that provider
     * answers for.
     */
    private const val ID_PREFIX = "gantt."

    /**
     * For example, spec("type", ValueFormat.TEXT) gives the id "gantt.type" in text format.
     */
    private fun <T> spec(name: String, format: ValueFormat<T>): AttributeSpec<T> = AttributeSpec(ID_PREFIX + name, format)

    /**
     * "gantt.type" is published as text and as a number. Loaders match on both id and format, so
     * the two need separate branches.
     */
    @JvmField val BAR_TYPE_SPEC: AttributeSpec<String> = spec("type", ValueFormat.TEXT)
    @JvmField val BAR_TYPE_NUMBER_SPEC: AttributeSpec<Number> = spec("type", ValueFormat.NUMBER)

    /**
     * Times are Long values; the HTML specs under the same id give the rendered form.
     */
    @JvmField val START_TIME_SPEC: AttributeSpec<Long> = spec("start", ValueFormat.TIME)
    @JvmField val START_HTML_SPEC: AttributeSpec<String> = spec("start", ValueFormat.HTML)
    @JvmField val FINISH_TIME_SPEC: AttributeSpec<Long> = spec("finish", ValueFormat.TIME)
    @JvmField val FINISH_HTML_SPEC: AttributeSpec<String> = spec("finish", ValueFormat.HTML)
    @JvmField val MILESTONE_DATE_HTML_SPEC: AttributeSpec<String> = spec("milestoneDate", ValueFormat.HTML)

    /**
     * The manual dates are read in the current user's time zone when they are loaded as times.
     */
    @JvmField val MANUAL_START_TIME_SPEC: AttributeSpec<Long> = spec("manualStart", ValueFormat.TIME)
    @JvmField val MANUAL_START_HTML_SPEC: AttributeSpec<String> = spec("manualStart", ValueFormat.HTML)
    @JvmField val MANUAL_FINISH_TIME_SPEC: AttributeSpec<Long> = spec("manualFinish", ValueFormat.TIME)
    @JvmField val MANUAL_FINISH_HTML_SPEC: AttributeSpec<String> = spec("manualFinish", ValueFormat.HTML)
    @JvmField val MANUAL_MILESTONE_DATE_TIME_SPEC: AttributeSpec<Long> = spec("manualMilestoneDate", ValueFormat.TIME)
    @JvmField val MANUAL_MILESTONE_DATE_HTML_SPEC: AttributeSpec<String> = spec("manualMilestoneDate", ValueFormat.HTML)

    @JvmField val PROGRESS_SPEC: AttributeSpec<Number> = spec("progress", ValueFormat.NUMBER)
    @JvmField val GANTT_PROGRESS_INTERNAL_SPEC: AttributeSpec<Number> = spec("progressInternal", ValueFormat.NUMBER)
    @JvmField val TASK_PROGRESS_SPEC: AttributeSpec<Number> = spec("taskProgress", ValueFormat.NUMBER)
    @JvmField val TASK_WORK_PROGRESS_SPEC: AttributeSpec<Number> = spec("taskWorkProgress", ValueFormat.NUMBER)
    @JvmField val TASK_WORK_SPEC: AttributeSpec<Number> = spec("taskWork", ValueFormat.NUMBER)

    /**
     * One id in three formats: number, text and boolean, each matched by its own loader.
     */
    @JvmField val CRITICAL_PATH_NUMBER_SPEC: AttributeSpec<Number> = spec("criticalPath", ValueFormat.NUMBER)
    @JvmField val CRITICAL_PATH_TEXT_SPEC: AttributeSpec<String> = spec("criticalPath", ValueFormat.TEXT)
    @JvmField val CRITICAL_PATH_BOOLEAN_SPEC: AttributeSpec<Boolean> = spec("criticalPath", ValueFormat.BOOLEAN)

    @JvmField val MAX_UNITS_SPEC: AttributeSpec<Number> = spec("maxUnits", ValueFormat.NUMBER)
    /**
     * Durations are Long values in the DURATION format.
     */
    @JvmField val WORK_SPEC: AttributeSpec<Long> = spec("work", ValueFormat.DURATION)
    @JvmField val WORK_HTML_SPEC: AttributeSpec<String> = spec("work", ValueFormat.HTML)
    @JvmField val SLICE_NAME_SPEC: AttributeSpec<String> = spec("slice", ValueFormat.TEXT)
    @JvmField val LEVELING_DELAY_SPEC: AttributeSpec<Long> = spec("levelingDelay", ValueFormat.DURATION)
    @JvmField val LEVELING_DELAY_HTML_SPEC: AttributeSpec<String> = spec("levelingDelay", ValueFormat.HTML)
    @JvmField val DURATION_SPEC: AttributeSpec<Long> = spec("duration", ValueFormat.DURATION)
    @JvmField val DURATION_HTML_SPEC: AttributeSpec<String> = spec("duration", ValueFormat.HTML)
    @JvmField val FIXED_DURATION_SPEC: AttributeSpec<Long> = spec("fixedDuration", ValueFormat.DURATION)
    @JvmField val FIXED_DURATION_HTML_SPEC: AttributeSpec<String> = spec("fixedDuration", ValueFormat.HTML)
    @JvmField val APPEARANCE_SPEC: AttributeSpec<String> = spec("appearance", ValueFormat.TEXT)

    /**
     * "gantt.schedulingMode" has number and text forms only, while "gantt.schedulingError" also
     * has a boolean form.
     */
    @JvmField val SCHEDULING_MODE_SPEC: AttributeSpec<Number> = spec("schedulingMode", ValueFormat.NUMBER)
    @JvmField val SCHEDULING_MODE_TEXT_SPEC: AttributeSpec<String> = spec("schedulingMode", ValueFormat.TEXT)
    @JvmField val SCHEDULING_ERROR_NUMBER_SPEC: AttributeSpec<Number> = spec("schedulingError", ValueFormat.NUMBER)
    @JvmField val SCHEDULING_ERROR_TEXT_SPEC: AttributeSpec<String> = spec("schedulingError", ValueFormat.TEXT)
    @JvmField val SCHEDULING_ERROR_BOOLEAN_SPEC: AttributeSpec<Boolean> = spec("schedulingError", ValueFormat.BOOLEAN)

    /**
     * The resource id is published only as HTML and text.
     */
    @JvmField val RESOURCE_HTML_SPEC: AttributeSpec<String> = spec("resource", ValueFormat.HTML)
    @JvmField val RESOURCE_TEXT_SPEC: AttributeSpec<String> = spec("resource", ValueFormat.TEXT)

    /**
     * Uses the gantt's own format, so the value is a LevelingPriority rather than a plain number
     * or text.
     */
    @JvmField val LEVELING_PRIORITY_SPEC: AttributeSpec<LevelingPriority> =
        spec("levelingPriority", LevelingPriorityFormat.LEVELING_PRIORITY_FORMAT)

    /**
     * Slack comes as a duration and as text. Only the text loaders take the duration helper.
     */
    @JvmField val TOTAL_SLACK_DURATION_SPEC: AttributeSpec<Long> = spec("totalSlack", ValueFormat.DURATION)
    @JvmField val TOTAL_SLACK_TEXT_SPEC: AttributeSpec<String> = spec("totalSlack", ValueFormat.TEXT)
    @JvmField val FREE_SLACK_DURATION_SPEC: AttributeSpec<Long> = spec("freeSlack", ValueFormat.DURATION)
    @JvmField val FREE_SLACK_TEXT_SPEC: AttributeSpec<String> = spec("freeSlack", ValueFormat.TEXT)

    /** The spec the subtask loader publishes, under the same id. */
    @JvmField val ISSUBTASK_SPEC: AttributeSpec<Boolean> = com.almworks.structure.gantt.attributes.ISSUBTASK_SPEC
    /**
     * The parent id and connected subtask count are numbers under the same "gantt." prefix.
     */
    @JvmField val PARENT_ID_SPEC: AttributeSpec<Number> = spec("parentId", ValueFormat.NUMBER)
    @JvmField val CONNECTED_SUBTASKS_COUNT_SPEC: AttributeSpec<Number> = spec("connectedSubtasksCount", ValueFormat.NUMBER)
}
