/*
 * A shared empty priority map for callers that have no priorities.
 */
@file:JvmName("LevelingPriorityProviderKt")

package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongObjEmptyMap

val EMPTY_PRIORITIES_MAP: LongObjEmptyMap<LevelingPriority?> = LongObjEmptyMap()
