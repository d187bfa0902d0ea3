/*
 * Gives the start-date and deadline IDs plus the sprint and version settings for an export.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestExportGantt {
    val startDateId: Int
    val deadlineId: Int
    val sprintsAndVersions: RestSprintsAndVersionsSettings
}
