package com.almworks.structure.gantt.leveling

/**
 * Name that stands for every resource rather than one specific resource.
 */
const val ALL_RESOURCES = "ALL"
