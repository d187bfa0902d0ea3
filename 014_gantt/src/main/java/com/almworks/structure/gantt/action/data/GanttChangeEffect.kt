package com.almworks.structure.gantt.action.data

/**
 * Links a change to the effect it produces.
 */
data class GanttChangeEffect(val change: AttributeChange, val effect: GanttEffect)
