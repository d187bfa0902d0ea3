/*
 * Pairs a value, which may be null, with the internal field it targets.
 */
package com.almworks.structure.gantt.sandbox.effector

interface SandboxBarChange<T> {
    val value: T?
    val internalField: InternalField<*>
}
