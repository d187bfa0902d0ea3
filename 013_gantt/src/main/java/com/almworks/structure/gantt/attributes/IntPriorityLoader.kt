package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader
import com.almworks.structure.gantt.leveling.IntLevelingPriority
import com.almworks.structure.gantt.leveling.LevelingPriority

/**
 * A leveling priority read from the same attribute as a number (a numeric field): the number, kept within the
 * integer priority bounds.
 */
class IntPriorityLoader(spec: AttributeSpec<LevelingPriority>) :
    SimpleDerivedAttributeLoader<LevelingPriority, Number>(spec, spec.`as`(ValueFormat.NUMBER)) {
    /**
     * The dependency is the same attribute read as a number, so this loader yields a value only
     * where that attribute has a numeric form; clamping is left to IntLevelingPriority.of.
     */
    override fun getValue(value: Number, context: DerivedAttributeContext): LevelingPriority = IntLevelingPriority.of(value)
}
