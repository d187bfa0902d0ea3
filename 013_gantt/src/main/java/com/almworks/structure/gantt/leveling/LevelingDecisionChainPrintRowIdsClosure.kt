package com.almworks.structure.gantt.leveling

/**
 * A task as its row id, for the log messages of [printRowIds].
 */
internal object LevelingDecisionChainPrintRowIdsClosure : (LeveledTask) -> CharSequence {
    /**
     * Only the row id, so chains log as short lists of ids.
     */
    override fun invoke(task: LeveledTask): CharSequence = task.rowId.toString()
}
