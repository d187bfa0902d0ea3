/*
 * Turns the chained update results into a success carrying no change, ignoring every individual
 * result.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result

internal object ExternalSchedulingChangeApplierApplySchedulingChangeClosure9 : (List<GanttChange?>) -> Result<GanttChange> {
    override fun invoke(ignored: List<GanttChange?>) = Result.success<GanttChange>(null)
}
