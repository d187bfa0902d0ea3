/*
 * Holds versions as a list of untyped arrays whose elements may be null.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestFixVersions {
    val versions: List<Array<Any?>>
}
