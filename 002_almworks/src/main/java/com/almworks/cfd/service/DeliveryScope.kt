package com.almworks.cfd.service

data class DeliveryScope(
    val structureId: Long,
    val epics: Map<IssueState, Collection<Epic>>,
    val stories: Collection<Story>,
    val teams: Set<String>
) {
    /**
     * A state with no epics yields an empty list, never null.
     */
    fun getTodoEpics() = epics.getOrDefault(IssueState.TODO, emptyList())
    fun getGroomedEpics() = epics.getOrDefault(IssueState.IN_PROGRESS, emptyList())
    fun getDoneEpics() = epics.getOrDefault(IssueState.DONE, emptyList())
}
