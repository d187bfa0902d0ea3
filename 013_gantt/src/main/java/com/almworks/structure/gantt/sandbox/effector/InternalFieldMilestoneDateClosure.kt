/*
 * Wraps a receiver, cast to InternalField's companion on every call, as a function converting any
 * value to Long through asLong.
 */
package com.almworks.structure.gantt.sandbox.effector

internal class InternalFieldMilestoneDateClosure(private val receiver: Any?): (Any) -> Long { override fun invoke(p0: Any): Long {
             return (receiver as InternalField.Companion).asLong(p0)
        } }
