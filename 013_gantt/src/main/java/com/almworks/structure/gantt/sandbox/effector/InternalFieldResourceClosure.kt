/*
 * Wraps a receiver, cast to InternalField's companion on every call, as a function converting any
 * value to String through asString.
 */
package com.almworks.structure.gantt.sandbox.effector

internal class InternalFieldResourceClosure(private val receiver: Any?): (Any) -> String { override fun invoke(p0: Any): String {
             return (receiver as InternalField.Companion).asString(p0)
        } }
