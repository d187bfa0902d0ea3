/*
 * Decides from user-chosen flags whether a task or a Gantt bar may be shifted by leveling. Both
 * public checks reduce their input to four booleans for one shared rule.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.rest.RestLevelingOptions

class LevelingOptions(
    val levelManual: Boolean,
    val levelResolved: Boolean,
    val levelInProgress: Boolean,
    val clearLevelingDelay: Boolean
) {
    fun mayBeDelayed(task: LeveledTask): Boolean {
        return mayBeDelayed(
            task.isAgile,
            task.isManual,
            task.isResolved,
            task.isStarted
        )
    }

    /**
     * A bar counts as started once its progress is above zero.
     */
    fun mayBeDelayed(bar: GanttBar): Boolean {
        return mayBeDelayed(
            bar.isSprintUsed,
            bar.isManual,
            bar.resolved,
            bar.progress.toDouble() > 0
        )
    }

    private fun mayBeDelayed(isAgile: Boolean, isManual: Boolean, isResolved: Boolean, isStarted: Boolean): Boolean {
        // Agile items are never delayed, whatever the flags.
        val notAgileWithRequirements = !isAgile && (levelManual || !isManual)
        val acceptableByFixedState = levelResolved || !isResolved
        // A started item passes when in-progress leveling is on, or when it is resolved and
        // resolved leveling is on. For example, a resolved, started, non-agile, non-manual task
        // with levelResolved true and levelInProgress false may be delayed.
        val acceptableByAcceptedState = levelInProgress || !isStarted || (levelResolved && isResolved)
        return notAgileWithRequirements && acceptableByFixedState && acceptableByAcceptedState
    }

    companion object {
        fun of(restOptions: RestLevelingOptions) =
                LevelingOptions(
                        levelManual = restOptions.levelManual,
                        levelResolved = restOptions.levelResolved,
                        levelInProgress = restOptions.levelInProgress,
                        clearLevelingDelay = restOptions.clearLevelingDelay
                )
    }
}
