/*
 * Holds a single mutable name field, used when renaming a baseline.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBaselineRenameRequest {
    var name: String
}
