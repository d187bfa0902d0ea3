/*
 * Resolves a gantt by id through the manager and builds its history action serializer on first
 * request, caching each non-null serializer by gantt id.
 */
package com.almworks.structure.gantt.sandbox.history

import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.sandbox.DataActionSerializer
import com.almworks.structure.gantt.sandbox.codec.HistoryDataSerializerProvider

/**
 * Provides [Gantt] gantt's serializer. Internally caches serializers
 */
class CachedDataActionSerializerProvider(
        private val ganttManager: GanttManager,
        private val actionSerializerProvider: HistoryDataSerializerProvider) {

    private val actionSerializerBySandboxId: MutableMap<Long, DataActionSerializer?> = mutableMapOf()

    fun get(ganttId: Long): DataActionSerializer? {
        // computeIfAbsent stores nothing when the lambda yields null, so an unknown gantt id is
        // looked up again on every call.
        return actionSerializerBySandboxId.computeIfAbsent(ganttId) {
            ganttManager.getGantt(it)
                    .orElse(null)
                    ?.let { gantt -> actionSerializerProvider.forGantt(gantt) }
        }
    }
}
