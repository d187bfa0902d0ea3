/*
 * Holds two GanttEffect values, one named straight and one named inverse.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.action.data.GanttEffect

data class GanttEffectPair(val straight: GanttEffect, val inverse: GanttEffect)
