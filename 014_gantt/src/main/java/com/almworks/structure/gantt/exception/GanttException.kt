/*
 * Base checked exception for Gantt errors that pairs a plain message and an optional cause with
 * optional localized I18nText. It also exposes an HTTP status that subclasses override, which
 * defaults to 500 INTERNAL_SERVER_ERROR.
 */
package com.almworks.structure.gantt.exception

import com.almworks.jira.structure.api.util.I18nText
import com.atlassian.annotations.PublicApi
import javax.ws.rs.core.Response

@PublicApi
open class GanttException(override val message: String?,
                          cause: Throwable? = null,
                          val i18nText: I18nText? = null): Exception(message, cause) {

    constructor(message: String?): this(message, null)

    constructor(cause: Throwable): this(null, cause)

    constructor(i18nText: I18nText): this(null, null, i18nText)


    open val status: Response.Status = Response.Status.INTERNAL_SERVER_ERROR
}
