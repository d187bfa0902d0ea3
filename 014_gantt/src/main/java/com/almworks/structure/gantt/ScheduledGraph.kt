/*
 * Splits per-node scheduling results into three groups at construction (valid schedules, hidden
 * nodes with their hiding reason, and backlog tasks) and then answers read-only lookups over them.
 * It also holds the timestamp range, constraint slacks and conflicts passed in. The init block is
 * the only place the groups are filled, so every query after construction sees the same state.
 */
package com.almworks.structure.gantt

import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.graph.Task
import com.almworks.structure.gantt.scheduling.BacklogSchedule
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.scheduling.GanttScheduleResult
import com.almworks.structure.gantt.scheduling.InvalidSchedule
import com.almworks.structure.gantt.scheduling.SchedulingConflict
import com.almworks.structure.gantt.storage.id.GanttId
import com.google.common.collect.SetMultimap
import java.util.Collections
import java.util.Optional

class ScheduledGraph(schedules: Map<Node, GanttScheduleResult>,
                     val range: TimestampRange,
                     private val constraintSlacks: Map<Node, Long>,
                     private val schedulingConflicts: SetMultimap<GanttId, SchedulingConflict>) {

    private val _scheduledMap: MutableMap<Node, GanttSchedule> = HashMap(schedules.size)
    private val _unscheduledMap: MutableMap<Node, HidingReason> = HashMap()
    private val _backlog: MutableSet<Task> = HashSet()

    init {
        for (entry in schedules) {
            val node = entry.key
            // A backlog result is taken to belong to a Task, so the cast throws ClassCastException
            // if any other kind of node carries one.
            when (val value = entry.value) {
                is GanttSchedule -> _scheduledMap[node] = value
                is InvalidSchedule -> _unscheduledMap[node] = value.hidingReason
                is BacklogSchedule -> _backlog.add(node as Task)
            }
        }
    }

    /**
     * Same lookup as getValidSchedule, wrapped in Optional. It is empty for hidden and backlog
     * nodes as well as unknown ones.
     */
    fun getSchedule(node: Node): Optional<GanttSchedule> = Optional.ofNullable(_scheduledMap[node])
    fun getConstraintSlack(n: Node): Long? = constraintSlacks[n]
    /**
     * Guava multimaps return an empty set for an id with no entries, so callers get an empty set
     * rather than null.
     */
    fun getSchedulingConflicts(id: GanttId): Set<SchedulingConflict> = schedulingConflicts[id] ?: emptySet()

    /**
     * This is a live read-only view, not a copy; the map behind it is only written in init.
     */
    val invalidSchedules: Map<Node, HidingReason>
        get() = Collections.unmodifiableMap(_unscheduledMap)

    val validSchedules: Map<Node, GanttSchedule>
        get() = Collections.unmodifiableMap(_scheduledMap)

    fun getValidSchedule(node: Node): GanttSchedule? = _scheduledMap[node]

    /**
     * @return nodes with valid schedules. Order of these nodes in this collection is not specified
     * and may be arbitrary.
     */
    val scheduledNodes: Collection<Node>
        get() = validSchedules.keys

    /**
     * Returns the set held by this object itself, not a copy or an unmodifiable view.
     */
    fun getBacklogNodes(): Set<Task> = _backlog

    /**
     * True only for nodes with a GanttSchedule; hidden and backlog nodes give false.
     */
    fun isValidNode(node: Node): Boolean = node in _scheduledMap

}
