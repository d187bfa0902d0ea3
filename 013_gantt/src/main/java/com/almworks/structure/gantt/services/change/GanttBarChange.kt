package com.almworks.structure.gantt.services.change

import java.time.ZoneId

/**
 * GanttBarChange is a change which makes sense in a scope of particular gantt bar (row).
 */
abstract class GanttBarChange(val rowId: Long, val zoneId: ZoneId) : GanttChange
