/*
 * Defines the contract every user action shares: localized text describing the action, and text
 * describing its undo.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider

interface UserAction {
    fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String
    fun getInverseDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String
}
