/*
 * A function object that ignores the GanttChange it receives and always succeeds with the inverse
 * of the change captured at construction.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.ResourceAwareSchedulingChange

internal class ResourceAwareBarAttributeProviderSchedulingUpdateClosure2(
    private val newChange: ResourceAwareSchedulingChange,
) : (GanttChange?) -> Result<GanttChange> {
    /**
     * The argument may be null and is never read. inverse() runs again on each call.
     */
    override fun invoke(it: GanttChange?): Result<GanttChange> {
        return Result.success(newChange.inverse())
    }
}
