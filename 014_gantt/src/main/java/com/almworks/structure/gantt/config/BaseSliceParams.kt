/*
 * Reads each global setting from the wrapped params by a fixed key; only group treatment,
 * zero-duration milestones and precision have defaults.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.precision.Precision
import java.time.ZoneId

/**
 * Wraps around SliceParams and exposes the global parameter getters
 */
class BaseSliceParams(private val params: SliceParams) : GlobalParams {
    /**
     * This defaults to true, so parents are treated as groups unless the key turns this off.
     */
    override fun getTreatParentsAsGroups() = params.getBoolean("allowIssueGroups", true)
    override fun getAllowZeroDurationMilestones() = params.getBoolean("allowZeroDurationMilestones", false)
    override fun getViewCalendarId() = params.getLong("viewCalendarId")
    override fun getResourceCapacity() = params.getDouble("resourceCapacity")
    /**
     * ZoneId.of throws when the stored zone id is malformed.
     */
    override fun getResourceTimeZone(): ZoneId = ZoneId.of(params.getString("resourceTimeZone"))
    override fun getResourceCalendarId() = params.getLong("resourceCalendarId")
    /**
     * If the key is missing, this falls back to HOUR; valueOf throws for a name that is not a
     * constant.
     */
    override fun getPrecision(): Precision =
        Precision.valueOf(params.getString("precision", Precision.HOUR.name) as String)

    override fun getProgressSpec(): AttributeSpec<Number>? = params.getAttribute("progressSpec", ValueFormat.NUMBER)
    override fun getFiscalYearStartMonth() = params.getLong("fiscalYearStartMonth")
}
