/*
 * Stateless function object that returns the nullable resource string stored in a bar's internal
 * attributes.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.attributes.InternalBarAttributes

internal object SandboxedFieldResourceClosure : (InternalBarAttributes) -> String? {

    override fun invoke(attributes: InternalBarAttributes): String? = attributes.resource
}
