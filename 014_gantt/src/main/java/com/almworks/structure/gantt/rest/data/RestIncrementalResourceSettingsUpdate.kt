/*
 * Resource settings delta: added, changed and removed string IDs, plus changed resources as
 * untyped arrays keyed by string.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestIncrementalResourceSettingsUpdate {
    val addedIds: List<String>
    val changedIds: List<String>
    val removedIds: List<String>
    val changedResources: Map<String, Array<Any?>>
}
