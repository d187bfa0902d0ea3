/*
 * Finds the earliest period in which a resource's assigned work exceeds what its availability
 * allows, and predicts how far each resource's work would stretch because of that excess. create
 * distributes each scheduled node's percentage assignment across its resources and groups the
 * results per resource. It also pairs each resource with an availability index built with
 * Double.MAX_VALUE as its cap. findOverallocationPeriod sorts each resource's ranges, groups
 * overlapping ones, merges each group by capacity and passes each merged piece to a
 * caller-supplied searcher, keeping the earliest hit across resources. predictedRangeByResource
 * uses the same indexes to extend a resource's span by its excess load.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttSchedule
import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider
import com.almworks.structure.gantt.calendar.index.TaskEdge
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.calendar.weighed.CapacityRangeMerger
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.resources.EvenAssignmentDistributor
import com.almworks.structure.gantt.resources.OverallocationPeriod
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.storage.id.GanttId

import java.time.Duration
import java.util.ArrayList
import java.util.LinkedHashMap

import org.apache.commons.lang3.tuple.Pair

/**
 * findOverallocationPeriod and predictedRangeByResource read availabilityIndexMap with getValue,
 * so a resource missing from it throws NoSuchElementException.
 */
class OverallocationFinder(
    private val itemsGroupedByResource: Map<ItemIdentity, Collection<NodeAssigmentDetails>>,
    private val timelineIndexProvider: TimelineIndexProvider,
    private val availabilityIndexMap: Map<ItemIdentity, AvailabilityIndex>
) {

    /**
     * Searches through all available allocations and returns first overallocation period or null if such period doesn't exist
     */
    fun findOverallocationPeriod(
        tasksByIdentity: Map<GanttId, LeveledTask>,
        lastTimestampByResource: Map<ItemIdentity, Long>,
        overallocationSearcher: (WeighedTimestampRange, AvailabilityIndex) -> Long?
    ): OverallocationPeriod? {
        // Best period found so far across resources; its start also bounds the scan of each later
        // resource.
        var minOverallocationPeriod: OverallocationPeriod? = null

        for ((resourceId, nodeToWeight) in itemsGroupedByResource) {
            // Long.MAX_VALUE while nothing is found, so no range counts as past the bound.
            val minStartForSearch = minOverallocationPeriod?.start ?: Long.MAX_VALUE

            // Long.MIN_VALUE when the resource has no entry; the value feeds both the per-node
            // mapping and the dropWhile in getOverallocationInfo.
            val firstStartForCurrentResource = lastTimestampByResource[resourceId] ?: Long.MIN_VALUE

            // Each assignment becomes a weighted range with its availability index, or is dropped
            // when the mapping returns null. The ranges are then ordered by start so that
            // overlapping ones sit next to each other.
            val tasks = nodeToWeight
                .asSequence()
                .mapNotNull(OverallocationFinderFindOverallocationPeriodInlinedFoldLambda1(firstStartForCurrentResource, minStartForSearch, this, lastTimestampByResource, tasksByIdentity, overallocationSearcher))
                .sortedBy { it.left.start }
                .toList()

            // Running finish of the current group of overlapping ranges; when there are no ranges
            // the loop below does not run.
            var taskEndTimestamp = tasks.firstOrNull()?.left?.finish ?: Long.MIN_VALUE

            // reused for each group of overlapping ranges
            val chunk = ArrayList<Pair<WeighedTimestampRange, AvailabilityIndex>>(nodeToWeight.size)
            // Sweeps the sorted ranges: a range starting before the running finish joins the group
            // and may push that finish later, otherwise the chunk is searched. For [0,10], [5,20],
            // [25,30], the second extends the finish to 20. The third, starting at 25, triggers a
            // search of a chunk that by then also holds [25,30], since it is added first.
            for ((index, timestampRangeAvailabilityIndexPair) in tasks.withIndex()) {
                val timestampRange = timestampRangeAvailabilityIndexPair.left
                val availabilityIndex = availabilityIndexMap.getValue(resourceId)
                // The last range, or one starting after the best period so far, forces a search
                // and then ends this resource's scan.
                val finalAllocation = index == tasks.size - 1 || timestampRange.start > minStartForSearch
                chunk.add(timestampRangeAvailabilityIndexPair)
                if (taskEndTimestamp > timestampRange.start && !finalAllocation) {
                    taskEndTimestamp = taskEndTimestamp.coerceAtLeast(timestampRange.finish)
                } else {
                    // The first period found for this resource is weighed against the best across
                    // resources, and this resource's scan stops.
                    val overallocationInfo = getOverallocationInfo(overallocationSearcher, firstStartForCurrentResource, resourceId, chunk, availabilityIndex)
                    if (overallocationInfo != null) {
                        minOverallocationPeriod = smallest(overallocationInfo, minOverallocationPeriod)
                        break
                    }

                    // Nothing found in the chunk, so the group restarts with the current range
                    // alone.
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
        // The sequence is lazy, so the searcher runs only until the first merged entry gives a
        // non-null result. Leading entries matched by the predicate built from resourceFirstStart
        // are never searched.
        return CapacityRangeMerger()
            .merge(chunk.stream())
            .asMap().entries
            .asSequence()
            .dropWhile(OverallocationFinderGetOverallocationInfoClosure(resourceFirstStart))
            .map(OverallocationFinderGetOverallocationInfoClosure2)
            .mapNotNull(OverallocationFinderGetOverallocationInfoClosure3(overallocationSearcher, availabilityIndex))
            .map(OverallocationFinderGetOverallocationInfoClosure4(resourceId, availabilityIndex))
            .firstOrNull()
    }

    /**
     * The earlier start wins; on equal starts the shorter period wins, and on equal lengths o1
     * wins. For example, [10,30] vs [10,20] gives [10,20], and [5,50] vs [10,20] gives [5,50]. The
     * result is null only if both are null.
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
        // LinkedHashMap keeps the resource order of allocation.
        val resultMap = LinkedHashMap<ItemIdentity, TimestampRange>(allocation.size)
        for ((resourceId, ranges) in allocation) {
            val availIndex = availabilityIndexMap.getValue(resourceId)
            // Uses the same Double.MAX_VALUE argument that create uses for availabilityIndexMap.
            val timelineIndex = timelineIndexProvider.getForResource(resourceId, Double.MAX_VALUE)
            val overallocatedHours = ranges.sumOf {
                // Weight is a percentage, so 150 becomes 1.5; it is compared only with the
                // capacity at the range's start.
                val allocatedCapacity = it.weight / 100
                val availableCapacity = availIndex.getCapacityAt(it.start)

                // overalloaction happened
                if (allocatedCapacity > availableCapacity) {
                    // Excess is measured in the ranges' timestamp units: weight 150 on capacity
                    // 1.0 over a 3,600,000 ms range adds 0.5 × 3,600,000 = 1,800,000.
                    val resourceAvailability = (it.finish - it.start)
                    (allocatedCapacity - availableCapacity) * resourceAvailability
                } else {
                    0.0
                }
            }
            // The span runs from the first range's start to the last range's finish, so ranges are
            // expected in time order; an empty list throws NoSuchElementException.
            val taskStart = ranges.first().start
            val taskEnd = ranges.last().finish

            // Adds one twentieth (5%) and truncates, so 1,800,000 becomes 1,890,000, which is then
            // scheduled forward from taskEnd on the timeline index.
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
            // A node identity seen more than once in scheduledNodes is handled only once.
            val visitedNodes = hashSetOf<GanttId>()

            for ((node, schedule) in scheduledNodes) {
                val nodeIdentity = node.identity
                if (visitedNodes.add(nodeIdentity)) {
                    val map = assignments[nodeIdentity]
                    val start = schedule.getStart(TimeAxis.STRAIGHT)
                    val finish = schedule.getFinish(TimeAxis.STRAIGHT)
                    // Nodes without assignments contribute nothing.
                    if (map != null) {
                        val taskMaxCapacity = maxCapacityResolver.resolveMaxCapacity(node)
                        // Each index is capped by the node's max capacity, and only resources
                        // passing the filter built from resources are kept.
                        val maxCapacityAwareAvailabilityIndexMap = map.keys
                            .asSequence()
                            .filter(OverallocationFinderCompanionCreateMaxCapacityAwareAvailabilityIndexMapClosure1x1(resources))
                            .map { resourceId ->
                                resourceId to availabilityIndexProvider.getAvailabilityIndex(resourceId, taskMaxCapacity)
                            }
                            .toMap()

                        // The distributor works from these capped indexes and the node's
                        // straight-axis start and finish; the flag comes from
                        // fixedDurationProvider for the node's row.
                        val nodeAssignmentDistributor = EvenAssignmentDistributor(
                            OverallocationFinderCompanionCreateAssignmentDistributorClosure1x1(maxCapacityAwareAvailabilityIndexMap, start, finish),
                            fixedDurationProvider.invoke(node.rowId)
                        )

                        // Gives one percentage per resource for this node using its estimate. Each
                        // resulting resource is looked up with getValue in the filtered map, so it
                        // must be one of the kept resources.
                        val distributeAssignment = nodeAssignmentDistributor.distributeAssignment(map, estimateProvider(node.rowId))

                        for ((resourceItemId, percentsValue) in distributeAssignment) {
                            val percents = percentsValue.toFloat()
                            itemsGroupedByResource
                                .computeIfAbsent(resourceItemId) { arrayListOf() }
                                .add(
                                    NodeAssigmentDetails(node.identity, percents, maxCapacityAwareAvailabilityIndexMap.getValue(resourceItemId))
                                )
                        }
                    }
                }
            }

            // Every resource with at least one assignment gets a second index built with
            // Double.MAX_VALUE; the capped indexes stay inside each NodeAssigmentDetails.
            val availabilityIndexMap: Map<ItemIdentity, AvailabilityIndex> = itemsGroupedByResource.keys
                .map { resourceId ->
                    resourceId to availabilityIndexProvider.getAvailabilityIndex(resourceId, Double.MAX_VALUE)
                }
                .toMap()

            return OverallocationFinder(itemsGroupedByResource, timelineIndexProvider, availabilityIndexMap)
        }


        internal fun calculateWeight(start: Long, indexes: Collection<Pair<Float, AvailabilityIndex>>): Float {
            // Sums each percentage times the capacity at start: (50, 1.0) and (100, 0.5) give 50 +
            // 50 = 100.
            return indexes.stream().mapToDouble { pair -> pair.left * pair.right.getCapacityAt(start) }.sum().toFloat()
        }
    }
}
