/*
 * Read-only baseline data, exposing only the name, which the other baseline data types extend.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBaselineData {
    val name: String
}
