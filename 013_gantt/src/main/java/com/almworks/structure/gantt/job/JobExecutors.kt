/*
 * String ids of two executors, one for Gantt work and one for resource leveling.
 */
package com.almworks.structure.gantt.job

const val GANTT_EXECUTOR_ID = "generator"

const val RESOURCE_LEVELING_EXECUTOR_ID = "Gantt-ResourceLeveling"
