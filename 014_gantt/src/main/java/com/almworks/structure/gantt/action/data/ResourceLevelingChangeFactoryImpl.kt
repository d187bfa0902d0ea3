/*
 * Implements the leveling change factory by wrapping its arguments unchanged in the matching
 * ResourceLevelingDataChange variant, with no lookup or suspension.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.leveling.LevelingOptions

class ResourceLevelingChangeFactoryImpl : ResourceLevelingChangeFactory {
    /**
     * Return types are narrowed to the concrete variants, and a null start date is stored as 0,
     * e.g. apply(r, o, null) gives Apply(r, o, 0).
     */
    override suspend fun apply(
        resources: List<ItemIdentity>,
        options: LevelingOptions,
        startDate: Int?
    ): ResourceLevelingDataChange.Apply = ResourceLevelingDataChange.Apply(
        resources,
        options,
        startDate ?: 0
    )

    override suspend fun clear(
        resources: List<ItemIdentity>,
        startDate: Int?
    ): ResourceLevelingDataChange.Clear = ResourceLevelingDataChange.Clear(
        resources,
        startDate ?: 0
    )
}
