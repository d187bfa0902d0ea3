/*
 * Gives the concrete storage for the main Gantt's bar attributes, using the inherited lookup,
 * creation and type handling. Each field update here calls applyChanges with a setter for one
 * column, so the value is set on the fetched row and saved right away. Nullable arguments are
 * passed through unchanged, so null is written to the row rather than skipped.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.links.InternalDependencyProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.storage.entity.BarAttributesAO

class AOMainStorage(
    ganttId: Long, helper: AOHelper, dependencyProvider: InternalDependencyProvider
) : AOInternalAttributesStorage(ganttId, helper, dependencyProvider) {

    override suspend fun updateMilestoneDate(
        attributes: BarAttributesAO,
        milestoneDate: Long
    ): Result<GanttChange> {
        // The milestone date is a non-null Long and is stored as given.
        return applyChanges(attributes) { it.setMilestoneDate(milestoneDate) }
    }

    override suspend fun updateMaxCapacity(
        attributes: BarAttributesAO,
        maxCapacity: Double?
    ): Result<GanttChange> {
        // A null maxCapacity writes null to the row, unlike create, which omits null columns.
        return applyChanges(attributes) { it.setMaxCapacity(maxCapacity) }
    }

    override suspend fun updateLevelingPriority(
        attributes: BarAttributesAO,
        levelingPriority: Int?
    ): Result<GanttChange> {
        // A null priority is likewise written as null.
        return applyChanges(attributes) { it.setLevelingPriority(levelingPriority) }
    }

    override suspend fun updateFixedDuration(
        attributes: BarAttributesAO,
        duration: Long?
    ): Result<GanttChange> {
        // The duration parameter fills the fixed-duration column; null is written as null.
        return applyChanges(attributes) { it.setFixedDuration(duration) }
    }
}
