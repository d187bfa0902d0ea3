package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.generator.StructureGenerator
import com.almworks.structure.gantt.action.data.GanttEffectContext

/**
 * The main plug-in's effect context as a gantt effect sees it: a described effect is run by the context, a block is
 * passed on.
 */
class GanttEffectContextAdaptor(private val context: StructureGenerator.EffectContext) : GanttEffectContext {
    override fun effect(description: String, effect: () -> Unit) {
        // The Kotlin function is wrapped for the API. It runs only when the context runs the
        // effect, not here.
        context.effect(description) { effect() }
    }

    override fun block(description: String) {
        context.block(description)
    }
}
