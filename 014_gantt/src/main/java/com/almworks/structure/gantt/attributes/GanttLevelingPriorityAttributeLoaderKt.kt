/*
 * Builds the leveling priority spec by copying the shared LEVELING_PRIORITY_SPEC with its
 * parameters replaced by the given spec params.
 */
@file:JvmName("GanttLevelingPriorityAttributeLoaderKt")

package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.leveling.LevelingPriority

fun spec(specParams: SpecParams): AttributeSpec<LevelingPriority> = GanttAttributeSpecs.LEVELING_PRIORITY_SPEC
    .replaceParams(specParams.asImmutableMap())
