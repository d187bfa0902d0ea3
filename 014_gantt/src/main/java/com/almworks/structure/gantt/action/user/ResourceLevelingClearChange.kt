/*
 * Records clearing leveling for the listed resources; its undo text reuses the restore key that
 * applying leveling uses.
 */
package com.almworks.structure.gantt.action.user

data class ResourceLevelingClearChange(
  val resources: List<String>,
  val startDate: Int?
) : SimpleDescriptionUserAction {
  override val descriptionKey: String get() = "s.gantt.change.leveling.+clear"

  override val inverseDescriptionKey: String get() = "s.gantt.change.leveling.restore"
}
