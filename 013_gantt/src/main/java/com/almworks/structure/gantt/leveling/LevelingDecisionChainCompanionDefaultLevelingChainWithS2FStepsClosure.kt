/*
 * Holds one DecisionStep and passes each task list it receives to that step, returning whatever
 * list the step produces unchanged.
 */
package com.almworks.structure.gantt.leveling

// Function reference to DecisionStep::apply
internal class LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure(private val step: DecisionStep) : (List<LeveledTask>) -> List<LeveledTask> {
    override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> = step.apply(tasks)
}
