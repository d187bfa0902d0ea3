/*
 * Exception that carries an I18nText for localized reporting; each secondary constructor leaves
 * either the plain message or the cause null.
 */
package com.almworks.structure.gantt.backup

import com.almworks.jira.structure.api.util.I18nText

class BackupException(val i18nMessage: I18nText, message: String?, cause: Throwable?) : Exception(message, cause) {

    constructor(i18nMessage: I18nText, cause: Throwable) : this(i18nMessage, null, cause)

    constructor(i18nMessage: I18nText, message: String) : this(i18nMessage, message, null)
}
