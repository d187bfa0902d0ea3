/*
 * Gantt error reported as HTTP 404 NOT_FOUND, built from a message, I18nText or both, and never
 * given a cause.
 */
package com.almworks.structure.gantt.exception

import com.almworks.jira.structure.api.util.I18nText
import javax.ws.rs.core.Response

class Gantt404Exception(message: String? = null, i18nText: I18nText? = null) : GanttException(message, null, i18nText) {

    constructor(message: String? = null) : this(message, null)
    /**
     * Lets callers pass only localized text.
     */
    constructor(i18nText: I18nText) : this(null, i18nText)

    override val status = Response.Status.NOT_FOUND
}
