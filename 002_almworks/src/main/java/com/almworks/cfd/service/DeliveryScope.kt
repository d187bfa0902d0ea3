/*
 * Bundles a structure's epics keyed by state with its stories and teams. The state accessors
 * return an empty list when no epics have that state.
 */
package com.almworks.cfd.service

data class DeliveryScope(
    val structureId: Long,
    val epics: Map<IssueState, Collection<Epic>>,
    val stories: Collection<Story>,
    val teams: Set<String>
) {
    val todoEpics get() = epics.getOrDefault(IssueState.TODO, emptyList())
    val groomedEpics get() = epics.getOrDefault(IssueState.IN_PROGRESS, emptyList())
    val doneEpics get() = epics.getOrDefault(IssueState.DONE, emptyList())
}
