/*
 * Holds the leveling switches, built from REST options, and decides whether a task or a Gantt bar
 * may be delayed by leveling. Both public checks go through one private rule.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.rest.data.leveling.RestLevelingOptions

data class LevelingOptions(
    val levelManual: Boolean,
    val levelResolved: Boolean,
    val levelInProgress: Boolean,
    val clearLevelingDelay: Boolean
) {
    companion object {
        fun of(restOptions: RestLevelingOptions): LevelingOptions {
            return LevelingOptions(
                restOptions.levelManual,
                restOptions.levelResolved,
                restOptions.levelInProgress,
                restOptions.clearLevelingDelay
            )
        }
    }

    internal fun mayBeDelayed(task: LeveledTask): Boolean
        = with(task) { mayBeDelayed(isAgile, isManual, isResolved, isStarted) }

    fun mayBeDelayed(bar: GanttBar)
        = mayBeDelayed(bar.isSprintUsed, bar.isManual(), bar.resolved, bar.progress > 0)

    private fun mayBeDelayed(isAgile: Boolean, isManual: Boolean, isResolved: Boolean, isStarted: Boolean): Boolean {
        val byManual = !isAgile && (levelManual || !isManual)
        val byResolved = levelResolved || !isResolved
        // A started task still passes with in-progress leveling off when it is resolved and
        // resolved tasks are leveled. An agile task never passes, because byManual is then false.
        val byInProgress = levelInProgress || !isStarted || (levelResolved && isResolved)
        return byManual && byResolved && byInProgress
    }
}
