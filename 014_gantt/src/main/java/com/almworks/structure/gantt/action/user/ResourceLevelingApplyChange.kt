/*
 * Records a resource leveling run over the listed resources with its options, and describes it
 * with fixed i18n keys.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.structure.gantt.rest.data.leveling.RestLevelingOptions

data class ResourceLevelingApplyChange(
  val resources: List<String>,
  val options: RestLevelingOptions,
  val startDate: Int?
) : SimpleDescriptionUserAction {
  override val descriptionKey: String
    get() = "s.gantt.change.leveling.+apply"

  /**
   * The restore key is also the undo text of the clear change.
   */
  override val inverseDescriptionKey: String
    get() = "s.gantt.change.leveling.restore"
}
