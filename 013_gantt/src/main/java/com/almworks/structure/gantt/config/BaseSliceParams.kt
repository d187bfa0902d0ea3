/*
 * Exposes the chart-wide GlobalParams by looking up each value by key in the wrapped SliceParams
 * on every access, with nothing cached.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.precision.Precision

import java.time.ZoneId

class BaseSliceParams(private val params: SliceParams) : GlobalParams {
    override val treatParentsAsGroups: Boolean
        get() = params.getBoolean("allowIssueGroups", true)

    override val viewCalendarId: Long
        get() = params.getLong("viewCalendarId")

    override val resourceCapacity: Double
        get() = params.getDouble("resourceCapacity")

    /**
     * ZoneId.of throws DateTimeException if the stored string is not a valid zone id.
     */
    override val resourceTimeZone: ZoneId
        get() = ZoneId.of(params.getString("resourceTimeZone"))

    override val resourceCalendarId: Long
        get() = params.getLong("resourceCalendarId")

    /**
     * valueOf throws IllegalArgumentException if the stored string names no Precision constant.
     */
    override val precision: Precision
        get() = Precision.valueOf(params.getString("precision", Precision.HOUR.name) as String)

    override val progressSpec: AttributeSpec<Number>?
        get() = params.getAttribute("progressSpec", ValueFormat.NUMBER)
}
