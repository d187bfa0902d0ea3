/*
 * Wraps another bar attribute provider and, for rows that are subtasks of a sprint-scheduled agile
 * issue, replaces their sprint and board with the sandbox values stored for the parent's Gantt
 * item. getAttributes asks the delegate first and keeps only the qualifying subtask rows. It then
 * resolves each parent issue id to a Gantt item id through a cache built for that call, which
 * searches the Gantt forest. The sandbox map is read only after some parent resolves, and the
 * adjusted entries are merged over the delegate's result; canApply just forwards to the delegate.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongSet
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.attributes.ClearAttributeFlag
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.attributes.GanttAttributesBuilder
import com.almworks.structure.gantt.attributes.InternalBarAttributes
import com.almworks.structure.gantt.attributes.hasClearFlag
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

class SubtaskSprintAttributeProvider(
    private val delegate: BarAttributeProvider,
    private val config: Config<GanttConfigDto>,
    private val gantt: IGantt,
    private val forestService: ForestService,
    private val rowManager: RowManager,
    private val sandboxAttributesProvider: SandboxAttributesProvider,
    private val ganttItemIdResolver: GanttItemIdResolver
) : BarAttributeProvider {
    override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> {
        val ganttAttributes = delegate.getAttributes(rows)
        val subtasksAttributes = ganttAttributes
            .filter(::isAgileSubtaskEntry)
            .toMutableMap()
        // When no row qualifies, the delegate's map is returned as is, so neither the forest nor
        // the sandbox is read.
        if (subtasksAttributes.isEmpty()) {
            return ganttAttributes
        }
        // Unsynchronized lazy value: the sandbox map for this Gantt is fetched at most once, and
        // only when some parent issue resolves to a Gantt item id.
        val sandboxAttributes: Map<String, InternalBarAttributes> by lazy(LazyThreadSafetyMode.NONE) { sandboxAttributesProvider[gantt.id] }
        val cache = AgileIssueToGanttIdCache()
        for ((rowId, attributes) in subtasksAttributes) {
            // The filter kept only entries whose parentId is non-null.
            val agileIssueId = attributes.parentId!!
            // Skips subtasks whose parent issue has no row in the Gantt forest or whose row does
            // not use sprints; subtasks that share a parent reuse the cached answer.
            val parentId = cache[agileIssueId] ?: continue
            val parentAttributes = sandboxAttributes[parentId] ?: continue
            // The parent's sandbox sprint applies only when it is set or was explicitly cleared
            if (parentAttributes.sprintId == null && !parentAttributes.hasClearFlag(ClearAttributeFlag.CLEAR_SPRINT_ID)) {
                continue
            }

            // Sprint and board are both taken from the parent, so a parent whose sprint was
            // cleared gives its subtask a null sprint too.
            subtasksAttributes[rowId] = GanttAttributesBuilder.of(attributes)
                .sprintId(parentAttributes.sprintId)
                .rapidViewId(parentAttributes.rapidViewId)
                .build()
        }
        // In map plus, the right-hand entries win, so adjusted subtasks replace the delegate's
        // values for the same row ids; subtasks that were skipped still equal their original
        // attributes.
        return ganttAttributes + subtasksAttributes
    }

    override fun canApply(change: EstimateChange): Boolean {
        return delegate.canApply(change)
    }

    // A subtask row of an agile issue whose schedule uses sprints
    private fun isAgileSubtaskEntry(entry: Map.Entry<Long, GanttAttributes>): Boolean {
        val rowId = entry.key
        val attributes = entry.value
        return attributes.parentId != null && (attributes.connectedSubtasksCount ?: 0) > 0 && config.getSchedulingSettings(rowId).isSprintUsed
    }

    /**
     * Created once per getAttributes call; the Gantt forest is loaded when it is constructed and
     * reused for every lookup.
     */
    inner class AgileIssueToGanttIdCache {
        private val ganttForest = GanttForestProviderImpl(forestService, rowManager).getGanttForest(gantt)
        /**
         * Null results are stored as well, so an issue without a matching row is searched only
         * once.
         */
        private val cache = LongObjHppcOpenHashMap<String?>()

        operator fun get(issueId: Long): String? {
            return if (cache.containsKey(issueId)) {
                // lget returns the value located by the containsKey call just before it on the
                // same map.
                cache.lget()
            } else {
                val ganttItemId = ganttItemIdForIssue(issueId)
                cache.put(issueId, ganttItemId)
                ganttItemId
            }
        }

        private fun ganttItemIdForIssue(issueId: Long): String? {
            val identity = CoreIdentities.issue(issueId)
            // Only the first row found for the issue is used; any further rows for the same issue
            // are ignored.
            val ids = ganttForest.findRows(identity)
            if (!ids.hasNext()) {
                return null
            }

            val rowId = ids.nextValue()
            val schedulingSettings = config.getSchedulingSettings(rowId)
            // If that first row is sprint-scheduled, its serialized Gantt item id becomes the key
            // into the sandbox map; otherwise null is returned and the subtask is skipped.
            return if (schedulingSettings.isSprintUsed) ganttItemIdResolver.toGanttItem(rowId).serialize() else null
        }
    }
}
