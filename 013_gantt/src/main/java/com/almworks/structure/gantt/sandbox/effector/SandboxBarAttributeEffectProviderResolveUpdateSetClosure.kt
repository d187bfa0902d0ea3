/*
 * Predicate that accepts an update only when its field's parameter name is among the changed
 * fields found by resolve.
 */
package com.almworks.structure.gantt.sandbox.effector

internal class SandboxBarAttributeEffectProviderResolveUpdateSetClosure(
    private val changedFields: Set<String>
) : (InternalFieldUpdate<*>) -> Boolean {

    override fun invoke(change: InternalFieldUpdate<*>): Boolean {
        return changedFields.contains(change.field.effectParameterName)
    }

}
