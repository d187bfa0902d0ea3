package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider
import com.almworks.structure.gantt.calendar.index.TaskEdge
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.calendar.weighed.CapacityRangeMerger
import com.almworks.structure.gantt.calendar.weighed.WeighedIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.resources.EvenAssignmentDistributor
import com.almworks.structure.gantt.resources.OverallocationPeriod
import com.almworks.structure.gantt.scheduling.GanttSchedule
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.storage.id.GanttId
import java.time.Duration
import org.apache.commons.lang3.tuple.Pair

const val MIN_AVAILABLE_UNITS = 0.01f

/**
 * Non-null only when start and finish share the same ceiling key; a null key for both also
 * matches, giving null.
 */
fun AvailabilityIndex.uniformIntervalFinish(start: Long, finish: Long): Long? =
    capacityTimeline.ceilingKey(start).takeIf { it == capacityTimeline.ceilingKey(finish) }

/**
 * Finds the earliest period in which the tasks assigned to a resource need more than the resource's capacity.
 * (013's `OverallocationFinder` in the form the leveler and its closures here call: the assignment details carry a
 * percents provider, merged ranges are weighed piece by piece between capacity changes.)
 */
class OverallocationFinder(
    private val itemsGroupedByResource: Map<ItemIdentity, Collection<NodeAssigmentDetails>>,
    private val timelineIndexProvider: TimelineIndexProvider,
    val availabilityIndexMap: Map<ItemIdentity, AvailabilityIndex>,
    val nodeDetailsByIdentity: Map<GanttId, NodeAssigmentDetails>
) {

    /**
     * Searches through all available allocations and returns first overallocation period or null if such period doesn't exist
     */
    fun findOverallocationPeriod(
        tasksByIdentity: Map<GanttId, LeveledTask>,
        lastTimestampByResource: Map<ItemIdentity, Long>,
        overallocationSearcher: (WeighedTimestampRange, AvailabilityIndex) -> Long?
    ): OverallocationPeriod? {
        var minOverallocationPeriod: OverallocationPeriod? = null

        for ((resourceId, nodeToWeight) in itemsGroupedByResource) {
            // Only periods starting before the best one found so far are of interest;
            // Long.MAX_VALUE means nothing has been found yet.
            val minStartForSearch = minOverallocationPeriod?.start ?: Long.MAX_VALUE

            // Resources without a recorded timestamp are searched from the very beginning.
            val firstStartForCurrentResource = lastTimestampByResource[resourceId] ?: Long.MIN_VALUE

            val tasks = nodeToWeight
                .asSequence()
                .mapNotNull(OverallocationFinderFindOverallocationPeriodInlinedFoldLambda1(firstStartForCurrentResource, minStartForSearch, this, lastTimestampByResource, tasksByIdentity, overallocationSearcher))
                .sortedBy { it.left.start }
                .toList()

            var taskEndTimestamp = tasks.firstOrNull()?.left?.finish ?: Long.MIN_VALUE

            // reused for each group of overlapping ranges
            val chunk = ArrayList<Pair<WeighedTimestampRange, AvailabilityIndex>>(nodeToWeight.size)
            val availabilityIndex = availabilityIndexMap.getValue(resourceId)
            for ((index, timestampRangeAvailabilityIndexPair) in tasks.withIndex()) {
                val timestampRange = timestampRangeAvailabilityIndexPair.left
                // The chunk is closed either on the last task or once ranges start after the best
                // period already found for an earlier resource.
                val finalAllocation = index == tasks.size - 1 || timestampRange.start > minStartForSearch
                chunk.add(timestampRangeAvailabilityIndexPair)
                // Overlapping ranges are accumulated into one chunk so their weights can be merged.
                if (taskEndTimestamp > timestampRange.start && !finalAllocation) {
                    taskEndTimestamp = taskEndTimestamp.coerceAtLeast(timestampRange.finish)
                } else {
                    val overallocationInfo = getOverallocationInfo(overallocationSearcher, firstStartForCurrentResource, resourceId, chunk, availabilityIndex)
                    if (overallocationInfo != null) {
                        minOverallocationPeriod = smallest(overallocationInfo, minOverallocationPeriod)
                        break
                    }

                    taskEndTimestamp = timestampRange.finish
                    chunk.clear()
                    chunk.add(timestampRangeAvailabilityIndexPair)
                }

                if (finalAllocation) {
                    break
                }
            }
        }
        return minOverallocationPeriod
    }

    private fun getOverallocationInfo(
        overallocationSearcher: (WeighedTimestampRange, AvailabilityIndex) -> Long?,
        resourceFirstStart: Long,
        resourceId: ItemIdentity,
        chunk: List<Pair<WeighedTimestampRange, AvailabilityIndex>>,
        availabilityIndex: AvailabilityIndex
    ): OverallocationPeriod? {
        // Merging splits overlapping ranges into segments with their assignments; segments before the
        // resource's first start are dropped, each segment is weighed between capacity changes and the
        // first piece the searcher reports becomes the result.
        return CapacityRangeMerger<AvailabilityIndex>()
            .merge(chunk.stream())
            .asMap().entries
            .asSequence()
            .dropWhile(OverallocationFinderGetOverallocationInfoClosure(resourceFirstStart))
            .flatMap(OverallocationFinderGetOverallocationInfoClosure2(availabilityIndex.capacityTimeline, availabilityIndex))
            .mapNotNull(OverallocationFinderGetOverallocationInfoClosure3(overallocationSearcher, availabilityIndex))
            .map(OverallocationFinderGetOverallocationInfoClosure4(resourceId, availabilityIndex))
            .firstOrNull()
    }

    /**
     * Earlier start wins; on equal starts the shorter period wins, and on equal length the first
     * argument. A null argument yields the other.
     */
    private fun smallest(o1: OverallocationPeriod?, o2: OverallocationPeriod?): OverallocationPeriod? {
        return if (o1 == null || o2 == null) {
            o1 ?: o2
        } else {
            if (o1.start == o2.start) {
                if (o1.finish - o1.start <= o2.finish - o2.start) o1 else o2
            } else {
                if (o1.start < o2.start) o1 else o2
            }
        }
    }

    /**
     * Calculates for each resource the total overallocated time, based on the available capacity.
     * Then shifts range.end by that time + 5%
     */
    fun predictedRangeByResource(allocation: Map<ItemIdentity, List<WeighedTimestampRange>>): Map<ItemIdentity, TimestampRange> {
        val resultMap = LinkedHashMap<ItemIdentity, TimestampRange>(allocation.size)
        for ((resourceId, ranges) in allocation) {
            val availIndex = availabilityIndexMap[resourceId] ?: continue
            val timelineIndex = timelineIndexProvider.getForResource(resourceId, Double.MAX_VALUE)
            val overallocatedHours = ranges.sumOf {
                // Weights are percentages, so 150 becomes 1.5 of a unit of capacity.
                val allocatedCapacity = it.weight / 100
                val availableCapacity = availIndex.getCapacityAt(it.start)
                if (allocatedCapacity > availableCapacity) {
                    (allocatedCapacity - availableCapacity) * (it.finish - it.start)
                } else {
                    0.0
                }
            }
            val taskStart = ranges.first().start
            val taskEnd = ranges.last().finish

            // Adds 5% on top of the overallocated amount.
            val daysOverallocation = (overallocatedHours + overallocatedHours / 20).toLong()
            resultMap[resourceId] = TimestampRange(
                taskStart,
                timelineIndex.scheduleForward(taskEnd, daysOverallocation, TaskEdge.FINISH).toInstant().toEpochMilli()
            )
        }

        return resultMap
    }

    companion object {

        @JvmStatic
        fun create(
            scheduledNodes: Map<Node, GanttSchedule>,
            assignments: Map<GanttId, Map<ItemIdentity, Int>>,
            resources: Collection<ItemIdentity>,
            availabilityIndexProvider: AvailabilityIndexProvider,
            timelineIndexProvider: TimelineIndexProvider,
            maxCapacityResolver: MaxCapacityResolver,
            estimateProvider: (Long) -> Duration,
            fixedDurationProvider: (Long) -> Boolean
        ): OverallocationFinder {
            // resource to assignment details map
            val itemsGroupedByResource = LinkedHashMap<ItemIdentity, MutableList<NodeAssigmentDetails>>()
            val nodeDetailsByIdentity = LinkedHashMap<GanttId, NodeAssigmentDetails>()

            for ((node, schedule) in scheduledNodes) {
                val nodeIdentity = node.identity
                // A node identity is processed once even if several scheduled nodes share it.
                if (nodeDetailsByIdentity.containsKey(nodeIdentity)) continue
                val map = assignments[nodeIdentity] ?: continue
                val start = schedule.getStart(TimeAxis.STRAIGHT)
                val finish = schedule.getFinish(TimeAxis.STRAIGHT)
                val taskMaxCapacity = maxCapacityResolver.resolveMaxCapacity(node)
                // Only resources from the given collection are used, each with an availability index
                // capped by the task's max capacity.
                val maxCapacityAwareAvailabilityIndexMap = map.keys
                    .asSequence()
                    .filter(OverallocationFinderCompanionCreateMaxCapacityAwareAvailabilityIndexMapClosure1x1(resources))
                    .map { resourceId -> resourceId to availabilityIndexProvider.getAvailabilityIndex(resourceId, taskMaxCapacity) }
                    .toMap()
                val fixedDuration = fixedDurationProvider.invoke(node.rowId)
                val estimate = estimateProvider(node.rowId)
                // The percents of a resource's capacity the task takes from a time on: a fixed duration task
                // spreads its work over the work the resources have left until its finish.
                val percents = EvenAssignmentDistributor(
                    OverallocationFinderCompanionCreateAssignmentDistributorClosure1x1(maxCapacityAwareAvailabilityIndexMap, start, finish),
                    fixedDuration
                ).distributeAssignment(map.filterKeys { it in maxCapacityAwareAvailabilityIndexMap }, estimate)

                for ((resourceItemId, percentsValue) in percents) {
                    val index = maxCapacityAwareAvailabilityIndexMap.getValue(resourceItemId)
                    val percentsProvider: (Long, Long, Long) -> Float = if (!fixedDuration) {
                        { _, _, _ -> percentsValue }
                    } else {
                        { timeFrom, _, taskFinish ->
                            EvenAssignmentDistributor(
                                OverallocationFinderCompanionCreateAssignmentDistributorClosure1x1(maxCapacityAwareAvailabilityIndexMap, timeFrom, taskFinish),
                                true
                            ).distributeAssignment(mapOf(resourceItemId to map.getValue(resourceItemId)), estimate)
                                .getValue(resourceItemId)
                        }
                    }
                    val details = NodeAssigmentDetails(nodeIdentity, percentsProvider, index)
                    itemsGroupedByResource.computeIfAbsent(resourceItemId) { arrayListOf() }.add(details)
                    nodeDetailsByIdentity.putIfAbsent(nodeIdentity, details)
                }
            }

            // The finder's own indexes are uncapped, unlike the per-task indexes stored in each assignment detail.
            val availabilityIndexMap: Map<ItemIdentity, AvailabilityIndex> = (itemsGroupedByResource.keys + resources)
                .associateWith { resourceId -> availabilityIndexProvider.getAvailabilityIndex(resourceId, Double.MAX_VALUE) }

            return OverallocationFinder(itemsGroupedByResource, timelineIndexProvider, availabilityIndexMap, nodeDetailsByIdentity)
        }

        /**
         * The weight of a merged range's piece at its start: each assignment times the capacity of its calendar then
         * (an edge piece on a day off of the calendar weighs more than the resource can take).
         */
        internal fun calculateWeight(
            start: Long,
            indexes: Collection<WeighedIndex<AvailabilityIndex>>,
            resourceAvailability: AvailabilityIndex,
            isEdge: Boolean
        ): Float =
            indexes.stream()
                .mapToDouble(OverallocationFinderCompanionCalculateWeightClosure<AvailabilityIndex>(start, isEdge, resourceAvailability))
                .sum().toFloat()
    }
}
