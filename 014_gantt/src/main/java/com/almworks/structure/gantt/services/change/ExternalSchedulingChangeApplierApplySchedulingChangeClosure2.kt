/*
 * Supplies the debug message logged when a needed field has no spec.
 */
package com.almworks.structure.gantt.services.change

internal object ExternalSchedulingChangeApplierApplySchedulingChangeClosure2 : () -> String {
    override fun invoke() = "Manual Custom Field is not configured"
}
