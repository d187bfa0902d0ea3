/*
 * Searches items within a forest spec by text, paging through offset and count, and may throw
 * GanttException.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.structure.gantt.exception.GanttException

interface GanttSearchService {
    @Throws(GanttException::class)
    suspend fun searchItems(forestSpec: ForestSpec,
                            text: String, offset: Int, count: Int): Collection<SearchItem>
}
