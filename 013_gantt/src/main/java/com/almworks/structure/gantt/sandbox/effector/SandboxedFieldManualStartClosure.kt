/*
 * Stateless function object that reads the nullable manual start value from a bar's internal
 * attributes.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.attributes.InternalBarAttributes

internal object SandboxedFieldManualStartClosure : (InternalBarAttributes) -> Long? {

    override fun invoke(attributes: InternalBarAttributes): Long? = attributes.manualStart
}
