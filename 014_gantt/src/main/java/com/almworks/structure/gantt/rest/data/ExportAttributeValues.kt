/*
 * Pairs one attribute spec with a list of values, any of which may be null.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.atlassian.annotations.PublicApi

@PublicApi
interface ExportAttributeValues {
    val attribute : RestAttributeSpec
    val values : List<Any?>
}
