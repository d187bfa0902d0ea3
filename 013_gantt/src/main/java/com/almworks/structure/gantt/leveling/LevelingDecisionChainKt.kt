/*
 * Joins tasks into one comma-separated string through LevelingDecisionChainPrintRowIdsClosure, for
 * log messages.
 */
@file:JvmName("LevelingDecisionChainKt")

package com.almworks.structure.gantt.leveling

fun Collection<LeveledTask>.printRowIds(): String = joinToString(transform = LevelingDecisionChainPrintRowIdsClosure)
