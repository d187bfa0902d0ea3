/*
 * Describes switching one row's bar between auto and manual scheduling, and carries the bar type,
 * zone and optional bar dates. Both descriptions pick a key from the mode flag and fill it with
 * the row's description.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.RowDescriptionProvider
import java.time.LocalDateTime
import java.time.ZoneId

data class SchedulingModeSwitchAction(
  override val rowId: Long,
  val autoSchedule: Boolean,
  val barType: BarType,
  val zoneId: ZoneId,
  val barStartDate: LocalDateTime?,
  val barFinishDate: LocalDateTime?
) : BarUserAction {

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val bpd = rowDescriptionProvider.getDescription(rowId)
    val descriptionKey = this.getDescription(autoSchedule)
    return i18n.getText(descriptionKey, bpd)
  }

  override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val bpd = rowDescriptionProvider.getDescription(rowId)
    // Negating the flag makes undo name the opposite mode; for example, autoSchedule true gives
    // the to-manual key here.
    val descriptionKey = this.getDescription(!autoSchedule)
    return i18n.getText(descriptionKey, bpd)
  }

  /**
   * A private overload keyed on the flag: true gives s.gantt.change.scheduling.to-auto and false
   * gives s.gantt.change.scheduling.to-manual.
   */
  private fun getDescription(autoSchedule: Boolean): String {
    val mode = if (autoSchedule) "to-auto" else "to-manual"
    return "s.gantt.change.scheduling.$mode"
  }
}
