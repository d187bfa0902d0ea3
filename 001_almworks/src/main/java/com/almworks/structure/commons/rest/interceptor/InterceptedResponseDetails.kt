/*
 * Holds an intercepted response's status and entity, and hands their text form to
 * RestUtil.responseToString.
 */
package com.almworks.structure.commons.rest.interceptor

import com.almworks.structure.commons.rest.RestUtil

internal class InterceptedResponseDetails(val status: Int, val entity: Any?) {
    override fun toString(): String {
        return RestUtil.responseToString(status, entity)
    }
}
