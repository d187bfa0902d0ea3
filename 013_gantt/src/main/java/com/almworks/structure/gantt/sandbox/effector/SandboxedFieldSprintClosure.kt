/*
 * Stateless function object that returns the nullable sprint id from a bar's internal attributes.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.attributes.InternalBarAttributes

internal object SandboxedFieldSprintClosure : (InternalBarAttributes) -> Long? {

    override fun invoke(attributes: InternalBarAttributes): Long? = attributes.sprintId
}
