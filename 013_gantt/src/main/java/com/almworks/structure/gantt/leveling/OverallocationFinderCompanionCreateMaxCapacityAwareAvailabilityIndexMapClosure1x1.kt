/*
 * Tests whether a resource identity is in a captured collection, giving a predicate usable for
 * filtering identities.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity

internal class OverallocationFinderCompanionCreateMaxCapacityAwareAvailabilityIndexMapClosure1x1(val collection: Collection<ItemIdentity>) : (ItemIdentity) -> Boolean {
    override fun invoke(p1: ItemIdentity) = collection.contains(p1)
}
