/*
 * Derives a text view of the leveling priority attribute. Its own spec is the leveling priority
 * spec with the same params, switched to the TEXT format. It depends on that spec, and each
 * priority value becomes its asString result.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.leveling.LevelingPriority

class GanttLevelingPriorityStringAttributeLoader (specParams: SpecParams)
    : SimpleDerivedAttributeLoader<String, LevelingPriority>(spec(specParams).`as`(ValueFormat.TEXT),
        spec(specParams), true) {

    /**
     * Called with each loaded LevelingPriority; the result is the priority's string form.
     */
    override fun getValue(value: LevelingPriority, context: DerivedAttributeContext?): String? {
        return value.asString()
    }

}
