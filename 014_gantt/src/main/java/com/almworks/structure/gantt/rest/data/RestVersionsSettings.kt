/*
 * Version settings selecting a collection of project IDs.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestVersionsSettings {
    val projectIds: Collection<Long>
}
