/*
 * Carries leveling delay data from a converted planning task to its issue. It opens
 * LevelingDelayIO for the event's gantt and, inside update, calls copyValue with the serialized
 * source and target ids.
 */
package com.almworks.structure.gantt.services.conversion

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.leveling.LevelingDelayIO
import com.almworks.structure.gantt.leveling.copyValue

class LevelingDelayConversionHandler(private val helper: AOHelper) : GanttPlanningTaskConversionHandler {

    override fun handlePlanningTaskConversion(event: GanttPlanningTaskConversionEvent) {
        val io = LevelingDelayIO(event.ganttId, helper)

        io.update {
            it.copyValue(event.sourceGanttId, event.targetGanttId)
        }
    }
}
