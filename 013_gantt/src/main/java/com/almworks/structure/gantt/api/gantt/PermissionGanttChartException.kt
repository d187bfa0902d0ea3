package com.almworks.structure.gantt.api.gantt

/**
 * This exception is thrown when current actor has no enough permissions
 */
class PermissionGanttChartException(message: String?) : GanttChartException(message)
