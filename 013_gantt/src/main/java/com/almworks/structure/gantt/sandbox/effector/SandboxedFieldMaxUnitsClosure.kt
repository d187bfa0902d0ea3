/*
 * Stateless function object that returns a bar's nullable maxCapacity, as a Double, from its
 * internal attributes.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.attributes.InternalBarAttributes

internal object SandboxedFieldMaxUnitsClosure : (InternalBarAttributes) -> Double? {

    override fun invoke(attributes: InternalBarAttributes): Double? = attributes.maxCapacity
}
