/*
 * Converts the platform's time-tracking settings into a TimeTrackingConfig on each get call,
 * widening hours per day and days per week to Double.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.StructurePluginHelper
import java.util.function.Supplier

class TimeTrackingConfigProvider(
    private val helper: StructurePluginHelper
) : Supplier<TimeTrackingConfig> {

    override fun get(): TimeTrackingConfig {
        val config = helper.timeTrackingConfiguration
        return TimeTrackingConfig(
            hoursPerDay = config.hoursPerDay.toDouble(),
            dayPerWeek = config.daysPerWeek.toDouble()
        )
    }
}
