package com.almworks.structure.gantt.leveling

// Builds the debug message describing which tasks were chosen by the successors step
internal class LevelingDecisionChainCompanionDependencySuccessorsStepSpecialInlinedAlsoLambda1x1(
  private val winners: List<LeveledTask>,
  private val namePrefix: String,
  private val tasks: List<LeveledTask>
) : () -> String {
  /**
   * The message is built only when invoked, so the string is formatted only on demand; winners and
   * tasks are read at that moment.
   */
  override fun invoke(): String {
    return "$namePrefix; Chose ${winners.printRowIds()} of ${tasks.printRowIds()}"
  }
}
