package com.almworks.structure.gantt.perfstats

/**
 * How a resource leveling ended.
 */
enum class FinishStatus { FINISHED, FAILED, CANCELED }
