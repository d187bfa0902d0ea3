/*
 * Contract for steps that carry gantt data from a converted planning task to its issue.
 */
package com.almworks.structure.gantt.services.conversion

interface GanttPlanningTaskConversionHandler {

    fun handlePlanningTaskConversion(event: GanttPlanningTaskConversionEvent)
}
