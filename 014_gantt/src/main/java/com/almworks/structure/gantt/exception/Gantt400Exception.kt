/*
 * Gantt error reported as HTTP 400 BAD_REQUEST, with an optional message or I18nText and no cause.
 */
package com.almworks.structure.gantt.exception

import com.almworks.jira.structure.api.util.I18nText
import javax.ws.rs.core.Response

class Gantt400Exception(message: String? = null,
                        i18nText: I18nText? = null) : GanttException(message, null, i18nText) {

    override val status = Response.Status.BAD_REQUEST
}
