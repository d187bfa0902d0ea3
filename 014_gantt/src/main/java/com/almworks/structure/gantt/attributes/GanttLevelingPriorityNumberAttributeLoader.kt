/*
 * Derives a numeric view of the leveling priority attribute. Its own spec is the leveling priority
 * spec with the same params, switched to the NUMBER format. It depends on that spec, and each
 * priority value becomes its asInt result.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.leveling.LevelingPriority

class GanttLevelingPriorityNumberAttributeLoader (specParams: SpecParams)
    : SimpleDerivedAttributeLoader<Number, LevelingPriority>(spec(specParams).`as`(ValueFormat.NUMBER),
        spec(specParams), true) {

    /**
     * Called with each loaded LevelingPriority; the result is the priority's integer form.
     */
    override fun getValue(value: LevelingPriority, context: DerivedAttributeContext?): Number? {
        return value.asInt()
    }

}
