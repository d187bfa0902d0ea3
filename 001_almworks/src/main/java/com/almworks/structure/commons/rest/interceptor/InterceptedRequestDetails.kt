/*
 * Describes an intercepted REST request by its HTTP method and URI, and renders them as
 * "method/URI with query parameters" text on the first toString call.
 */
package com.almworks.structure.commons.rest.interceptor

import com.almworks.structure.commons.rest.RestUtil
import javax.ws.rs.core.UriInfo

internal class InterceptedRequestDetails(val httpMethod: String, val uriInfo: UriInfo) {
    private var debugName: String? = null

    override fun toString(): String {
        // The text is built once here and reused on later calls.
        if (debugName == null) {
            debugName = buildDebugName()
        }
        return debugName!!
    }

    private fun buildDebugName(): String {
        val uri = RestUtil.getUriWithQueryParameters(uriInfo)
        return "$httpMethod/$uri"
    }
}
