/*
 * Builds localized restore messages and hands each one to the abstract reportProblem(String),
 * which subclasses implement to decide where the messages go.
 */
package com.almworks.structure.gantt.backup

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.exception.GanttException

abstract class BackupErrorReporter(val i18n: I18n) {
    abstract fun reportProblem(message: String)

    fun reportProblem(message: I18nText) {
        reportProblem(getI18bText(message))
    }

    fun reportUnknownElement(elementName: String, parentElement: String) {
        val message = i18n.getText("s.gantt.backup.restore.child.unknown", elementName, parentElement)
        reportProblem(message)
    }

    fun reportMissingValue(valueName: String, parentElement: String) {
        val message = i18n.getText("s.gantt.backup.restore.value.missing", valueName, parentElement)
        reportProblem(message)
    }

    /**
     * Prefers the I18nText carried by a BackupException or GanttException and localizes it through
     * getI18bText. Otherwise it falls back to localizedMessage, then to message, so the formatted
     * argument can still be null.
     */
    fun reportRestoreException(entityName: String, e: Exception) {
        val exceptionMessage: String? = when (e) {
            is BackupException -> e.i18nMessage
            is GanttException -> e.i18nText
            else -> null
        }?.let(::getI18bText) ?: e.localizedMessage ?: e.message
        val i18nMessage = i18n.getText("s.gantt.backup.restore.exception", entityName, exceptionMessage)
        reportProblem(i18nMessage)
    }

    /**
     * Spreads the text's arguments into the i18n lookup for its key.
     */
    private fun getI18bText(text: I18nText): String {
        return i18n.getText(text.i18nKey, *text.arguments)
    }
}
