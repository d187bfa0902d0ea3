/*
 * Groups optional sprint and version settings with an optional collection of extra sprint settings
 * that carry board selections.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSprintsAndVersionsSettings {
    val sprints: RestSprintsSettings?
    val versions: RestVersionsSettings?
    val additionalSprintSettings: Collection<RestAdditionalSprintSettings>?
}
