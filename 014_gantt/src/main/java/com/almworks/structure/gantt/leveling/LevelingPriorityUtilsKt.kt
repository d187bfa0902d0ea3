/*
 * Decides whether a leveling priority attribute is overridden with AO. Branch order matters: a
 * formula spec is overridden even if it is also a rank spec.
 */
@file:JvmName("LevelingPriorityUtilsKt")

package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.util.GanttAttributeUtils

/**
 * @param spec priority attribute
 * @return Whether AO should override priority
 */
fun AttributeSpecValidator.shouldOverrideLevelingPriorityWithAO(spec: AttributeSpec<out Any?>): Boolean {
    return when {
        GanttAttributeUtils.isFormulaSpec(spec) -> true // always override
        spec.`is`("forestIndexPriority") -> true
        isRankSpec(spec) -> false
        else -> !fieldExists(spec)
    }
}
