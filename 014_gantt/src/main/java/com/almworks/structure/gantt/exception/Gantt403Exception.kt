/*
 * Gantt error reported as HTTP 403 FORBIDDEN, built from a message, I18nText or both, but never
 * given a cause.
 */
package com.almworks.structure.gantt.exception

import com.almworks.jira.structure.api.util.I18nText
import javax.ws.rs.core.Response

class Gantt403Exception constructor(message: String? = null,
                                    i18nText: I18nText? = null) : GanttException(message, null, i18nText) {

    override val status: Response.Status = Response.Status.FORBIDDEN

}
