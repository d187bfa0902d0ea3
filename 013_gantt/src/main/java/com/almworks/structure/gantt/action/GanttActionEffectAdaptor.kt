/*
 * Lets a GanttEffect run where Structure expects an ActionEffect by wrapping the incoming
 * Structure context in a GanttEffectContextAdaptor on each apply call.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.generator.ActionEffect
import com.almworks.jira.structure.api.generator.StructureGenerator
import com.almworks.structure.gantt.action.data.GanttEffect
import com.almworks.structure.gantt.action.data.GanttEffectContext

class GanttActionEffectAdaptor(private val effect: GanttEffect) : ActionEffect {
    override fun apply(context: StructureGenerator.EffectContext) {
        effect.apply(GanttEffectContextAdaptor(context))
    }
}
