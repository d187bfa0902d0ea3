package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.IncorrectAttributeException
import com.almworks.structure.gantt.config.SliceParams
import java.time.Duration

/**
 * Where the estimates of a slice's bars come from: the host's time tracking (original or
 * remaining estimate), a custom field in a given format (story points or a duration), or both with
 * one preferred; and the field that gives a fixed duration.
 *
 * Built by [EstimationSettingsFactory]; [timeTrackingOnInHost] and [legacyMode] come from the
 * host's time-tracking configuration.
 */
class EstimationSettings(
    private val slice: SliceParams,
    private val timeTrackingOnInHost: Boolean,
    val legacyMode: Boolean
) {
    /**
     * Time tracking gives estimates when the host has it on and the slice uses the original or the
     * remaining estimate.
     */
    val isTimeTrackingEnabled: Boolean
        get() = timeTrackingOnInHost &&
            (slice.getBoolean(GanttConfigKeys.USE_ORIGINAL_ESTIMATE, false) ||
                slice.getBoolean(GanttConfigKeys.USE_REMAINING_ESTIMATE, false))

    /**
     * Unlike time tracking, the custom estimate does not depend on any host setting.
     */
    val isCustomEstimateEnabled: Boolean
        get() = slice.getBoolean(GanttConfigKeys.USE_CUSTOM_ESTIMATE, false)

    /**
     * Reads the slice alone. Unlike [isTimeTrackingEnabled], it does not check whether the host
     * has time tracking on.
     */
    fun useTimeTrackingRemainingEstimate(): Boolean =
        slice.getBoolean(GanttConfigKeys.USE_REMAINING_ESTIMATE, false)

    /**
     * The custom estimate wins over time tracking only when it is on and preferred.
     */
    fun shouldPreferCustomEstimate(): Boolean =
        isCustomEstimateEnabled && slice.getBoolean(GanttConfigKeys.PREFER_CUSTOM_ESTIMATE, false)

    /**
     * Null when the slice sets no custom estimate attribute.
     */
    fun readCustomEstimateSpec(): AttributeSpec<*>? = slice.getAttribute(GanttConfigKeys.CUSTOM_ESTIMATE_SPEC)

    /** The custom estimate attribute in the value format of the slice's custom estimate format (the slice must set one). */
    fun readFormattedCustomEstimateSpec(): AttributeSpec<*> =
        readCustomEstimateSpec()?.`as`(readCustomEstimateFormat().attributeValueFormat)
            ?: throw IncorrectAttributeException("s.gantt.config.custom-estimate-incorrect", null)

    /** The attribute that gives a task's progress in percents, when the slice sets one. */
    fun readProgressSpec(): AttributeSpec<Number>? = slice.getAttribute(GanttConfigKeys.PROGRESS_SPEC, ValueFormat.NUMBER)

    /**
     * When no format is found for the stored value, story points are used.
     */
    fun readCustomEstimateFormat(): CustomEstimateFormat<*> =
        readFormat(GanttConfigKeys.CUSTOM_ESTIMATE_FORMAT, CustomEstimateFormat.STORY_POINTS)

    fun readFixedDurationSpec(): AttributeSpec<*>? = slice.getAttribute(GanttConfigKeys.FIXED_DURATION_SPEC)

    /**
     * Fixed durations default to hours, while custom estimates default to story points.
     */
    fun readFixedDurationFormat(): CustomEstimateFormat<*> =
        readFormat(GanttConfigKeys.FIXED_DURATION_FORMAT, CustomEstimateFormat.DURATION_HOURS)

    /**
     * Hours of work that one story point stands for.
     */
    fun readCoefficient(): Double = slice.getDouble(GanttConfigKeys.STORY_POINTS_RATIO, 1.0)!!

    /**
     * Names of the story point value ranges that estimates are rounded to.
     */
    fun readValueRanges(): List<String> = slice.getList(GanttConfigKeys.STORY_POINTS_RANGES, emptyList<String>())!!

    /**
     * The estimates of bars that have none (the slice's stored milliseconds, story points); a missing value throws.
     */
    fun readTimeTrackingDefaultEstimate(): Duration = Duration.ofMillis(slice.getLong(GanttConfigKeys.DEFAULT_ESTIMATE_TT))

    /**
     * Read in milliseconds like the time-tracking default. For example, a stored 3600000 gives one
     * hour.
     */
    fun readDefaultCustomEstimate(): Duration = Duration.ofMillis(slice.getLong(GanttConfigKeys.DEFAULT_ESTIMATE_CE))

    /**
     * In story points rather than as a duration, so no unit is converted here.
     */
    fun readStoryPointsDefaultEstimate(): Double = slice.getDouble(GanttConfigKeys.DEFAULT_ESTIMATE_SP)

    /**
     * Formats are stored as numbers. A missing value, or one that names no format, gives
     * [default].
     */
    private fun readFormat(key: String, default: CustomEstimateFormat<*>): CustomEstimateFormat<*> =
        CustomEstimateFormat.forValue(slice.getLong(key, null)) ?: default
}
