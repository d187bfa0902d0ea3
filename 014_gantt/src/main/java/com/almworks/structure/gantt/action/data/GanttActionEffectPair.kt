package com.almworks.structure.gantt.action.data

/**
 * A forward effect paired with the inverse effect that reverts it.
 */
data class GanttActionEffectPair(val straight: GanttChangeEffect, val inverse: GanttChangeEffect)
