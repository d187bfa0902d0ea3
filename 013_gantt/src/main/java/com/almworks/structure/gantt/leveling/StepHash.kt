/*
 * Holds a long hash with an int count, compared by value as a data class.
 */
package com.almworks.structure.gantt.leveling

data class StepHash(val hash: Long, val count: Int)
