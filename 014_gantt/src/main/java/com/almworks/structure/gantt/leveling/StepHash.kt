/*
 * Immutable pair of a Long hash and an Int count, compared by both fields.
 */
package com.almworks.structure.gantt.leveling

data class StepHash(val hash: Long, val count: Int)
