/*
 * Adapts one DecisionStep into a list-to-list function value, passing each call's whole task list
 * to that step and returning the step's result unchanged.
 */
package com.almworks.structure.gantt.leveling

// Bound reference to DecisionStep.apply
internal class LevelingDecisionChainCompanionDefaultLevelingChainWithS2FStepsClosure(
  private val step: DecisionStep) : (List<LeveledTask>) -> List<LeveledTask> {
  override fun invoke(tasks: List<LeveledTask>): List<LeveledTask> {
    return step.apply(tasks)
  }
}
