/*
 * Carries a possibly null new bar value together with the internal field it targets.
 */
package com.almworks.structure.gantt.sandbox.effector

class InternalFieldBarChange<T>(
    override val value: T?,
    override val internalField: InternalField<*>
) : SandboxBarChange<T>
