/*
 * Declares a source of scope stories, plus a lookup collecting stories of given epics that skips
 * epics with no entry.
 */
package com.almworks.cfd.service

import com.almworks.jira.structure.api.item.ItemIdentity

interface ScopeModel {
    fun getStories(scope: DeliveryScope, simulationParameters: SimulationParameters): ScopeStories
}

fun Map<ItemIdentity, Collection<Story>>.take(epics: Collection<Epic>): Collection<Story> {
    return epics.flatMap {
        get(it.id) ?: emptyList()
    }
}
