/*
 * Extension helpers that turn a GanttException into user-facing text and a REST error object;
 * toRestError calls localizedMessage, so the response carries both the raw message and the
 * localized one.
 */
package com.almworks.structure.gantt.exception

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.RestStructureError

fun GanttException.localizedMessage() : String? {
    val i18nText = this.i18nText
    return if (i18nText != null) {
        // When no i18n text is attached, the raw message is returned instead, so the result may be
        // null.
        StructureUtil.getTextInCurrentUserLocale(i18nText.i18nKey, *i18nText.arguments)
    } else {
        this.message
    }
}

fun GanttException.toRestError() : RestStructureError {
    val rse = RestStructureError()
    rse.code = status.statusCode
    rse.error = this.javaClass.name + "[" + rse.code + "]"
    rse.message = this.message
    rse.localizedMessage = this.localizedMessage()
    return rse
}
