/*
 * Contract for applying a leveling Store change and returning another Store change.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange

interface LevelingDelaysUpdater {
    fun updateDelays(change: ResourceLevelingDataChange.Store): ResourceLevelingDataChange.Store
}
