/*
 * Supplies descriptions for actions whose text needs no row data. Both methods look up the
 * implementer's key with no arguments and ignore the row description provider.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

interface SimpleDescriptionUserAction : UserAction {
  val descriptionKey: String
  val inverseDescriptionKey: String

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    return i18n.getText(descriptionKey)
  }

  override fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    return i18n.getText(inverseDescriptionKey)
  }
}
