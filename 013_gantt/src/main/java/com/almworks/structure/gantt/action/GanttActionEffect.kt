/*
 * Exposes a list of attribute changes as a Structure ActionEffect. Applying it runs the suspending
 * applier inside the context's named effect and turns an invalid Result into a generic Structure
 * error.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.generator.ActionEffect
import com.almworks.jira.structure.api.generator.StructureGenerator
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.services.Result

import kotlinx.coroutines.runBlocking

data class GanttActionEffect(
    val changes: List<AttributeChange>,
    val applier: suspend (List<AttributeChange>) -> Result<*>,
    private val explanation: String
) : ActionEffect {
    override fun getExplanation(): String = explanation

    override fun apply(context: StructureGenerator.EffectContext) {
        context?.effect(explanation) {
            // apply is not a suspend function, so runBlocking blocks the calling thread until the
            // applier finishes.
            val result = runBlocking { applier(changes) }

            if (!result.isValid) {
                throw StructureErrors.GENERIC_ERROR.withMessage(result.error)
            }
        }
    }
}
