/*
 * Sandbox storage of bar attributes that keeps a record of which attributes were cleared. Each
 * overridden update builds a deferred action and passes it, with the bar attributes, to the
 * inherited applyChanges. The action first sets or clears one bit in the bar's attribute flags,
 * then writes the field. A null value, or a milestone date of 0, counts as a clear and sets the
 * bit; any other value removes it.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.links.InternalDependencyProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.storage.entity.BarAttributesAO

class AOSandboxStorage(ganttId: Long, helper: AOHelper, dependencyProvider: InternalDependencyProvider):
        AOInternalAttributesStorage(ganttId, helper, dependencyProvider) {

    override suspend fun updateMilestoneDate(attributes: BarAttributesAO, milestoneDate: Long): Result<GanttChange>{
        // A milestone date of 0L is treated as cleared, so CLEAR_MILESTONE_DATE is set instead of
        // removed.
        val milestoneDateUpdate = withClearFlag(ClearAttributeFlag.CLEAR_MILESTONE_DATE, milestoneDate == 0L) {
            attributes.setMilestoneDate(milestoneDate)
        }
        return applyChanges(attributes, milestoneDateUpdate)
    }

    override suspend fun updateMaxCapacity(attributes: BarAttributesAO, maxCapacity: Double?): Result<GanttChange> {
        val maxCapacityUpdate = withClearFlag(ClearAttributeFlag.CLEAR_MAX_UNITS, maxCapacity == null) {
            attributes.setMaxCapacity(maxCapacity)
        }

        return applyChanges(attributes, maxCapacityUpdate)
    }

    override suspend fun updateLevelingPriority(attributes: BarAttributesAO, levelingPriority: Int?): Result<GanttChange> {
        val levelingPriorityUpdate = withClearFlag(ClearAttributeFlag.CLEAR_LEVELING_PRIORITY, levelingPriority == null) {
            attributes.setLevelingPriority(levelingPriority)
        }

        return applyChanges(attributes, levelingPriorityUpdate)
    }

    override suspend fun updateFixedDuration(attributes: BarAttributesAO, duration: Long?): Result<GanttChange> {
        val fixedDurationUpdate = withClearFlag(ClearAttributeFlag.CLEAR_FIXED_DURATION, duration == null) {
            attributes.setFixedDuration(duration)
        }

        return applyChanges(attributes, fixedDurationUpdate)
    }

    /**
     * Only builds the action; neither the flags nor the field change until the returned lambda
     * runs.
     */
    private fun withClearFlag(flag: ClearAttributeFlag, setFlag: Boolean, fieldSetter: (barAttributes: BarAttributesAO) -> Unit): (barAttributes: BarAttributesAO) -> Unit {
        return { attrs ->
            var flags = attrs.attributeFlags ?: 0L
            // Bit position is flag.rank. For example, with rank 2, setting ORs in 4 and clearing
            // ANDs with the inverse of 4, leaving all other bits unchanged.
            flags = if (setFlag) {
                flags or (1L shl flag.rank)
            } else {
                (flags and (1L shl flag.rank).inv())
            }
            // Flags are written before the field setter runs.
            attrs.setAttributeFlags(flags)
            fieldSetter(attrs)
        }
    }
}
