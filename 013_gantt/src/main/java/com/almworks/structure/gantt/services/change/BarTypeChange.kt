/*
 * Records one row's switch from an old bar type to a new one, either possibly null. The change is
 * applied by passing itself to a visitor, and it describes itself through localized text.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

class BarTypeChange(val rowId: Long, val newBarType: BarType?, private val myOldBarType: BarType?): GanttChange {
  override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? = visitor.visitBarTypeChange(this)

  /**
   * Swaps the old and new values, so applying the inverse through the same visitor restores the
   * previous bar type.
   */
  override fun inverse(): BarTypeChange = BarTypeChange(rowId, myOldBarType, newBarType)

  override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String {
    val rowDesc = rowDescriptionProvider.getDescription(rowId)
    val barTypeDesc = i18nHelper.getText("s.gantt.bar-type.+$newBarType")
    return i18nHelper.getText("s.gantt.change.bar-type", rowDesc, barTypeDesc)
  }
}
