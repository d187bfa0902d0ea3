/*
 * Presents two dependency providers as one, merging what they read and routing updates to both.
 * Reads start from every first-provider entry and overlay a merged value for each id the second
 * provider also returns. Merging combines lag time, link type ids and error according to each
 * side's mask. Updates enter through the visitor's accept, so dependency changes arrive in
 * visitDependencyChange, which calls the first provider and then the second.
 */
package com.almworks.structure.gantt.links

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.AbstractGanttChangeVisitor
import com.almworks.structure.gantt.services.change.BarDependencyChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.change.GanttChangeVisitor
import com.almworks.structure.gantt.util.then
import com.google.common.collect.Maps
import org.apache.commons.lang3.ObjectUtils

class DependencyUpdateSelectingProvider(
    private val jiraProvider : BarDependencyProvider,
    private val internalProvider: BarDependencyProvider
) : AbstractGanttChangeVisitor(), BarDependencyProvider {
    @Suppress("UNCHECKED_CAST")
    override suspend fun update(change: GanttChange) = change.accept(this) as Result<GanttChange>?

    override fun getDependencies(rows: LongSet, allRows: LongSet): MutableMap<BarDependencyId, BarDependency> {
        val jiraDependencies: Map<BarDependencyId, BarDependency> = jiraProvider.getDependencies(rows, allRows)
        val aoDependencies: Map<BarDependencyId, BarDependency> = internalProvider.getDependencies(rows, allRows)

        // Entries found only in the first provider are kept whatever their mask says; only ids
        // from the internal map are checked.
        val result = Maps.newHashMap(jiraDependencies)
        aoDependencies.forEach { (dependencyId, ao) ->
            val jira = jiraDependencies[dependencyId]
            // merge returns null only when the id is missing from the first provider and the
            // internal entry's mask has no dependency, so that id is left out.
            merge(jira, ao)?.let {
                result[dependencyId] = it
            }
        }
        return result
    }

    override suspend fun visitDependencyChange(change: BarDependencyChange): Result<GanttChange>? {
        // A null from the first provider means it did not handle the change, so the internal
        // provider's answer is returned as is.
        val jiraChange = jiraProvider.update(change) ?: return internalProvider.update(change)
        // If the internal update gives null, the first provider's result is used as the chained
        // value.
        return jiraChange then { internalProvider.update(change) ?: jiraChange }
    }

    companion object {
        private fun merge(first: BarDependency?, second: BarDependency?): BarDependency? {
            if (first == null)
                return second?.takeIf { it.mask.hasDependency() }
            if (second == null)
                return first.takeIf { it.mask.hasDependency() }

            assert(first.sourceRow == second.sourceRow)
            assert(first.targetRow == second.targetRow)
            assert(first.type == second.type)

            val lagTime: Long
            val default: Boolean
            // Example: a default lag of 0 against a non-default lag of 5 gives 5, not default; two
            // non-default lags of 3 and 7 give 7.
            if (first.mask.hasLagTime() && second.mask.hasLagTime()) {
                lagTime = mergeLagTime(first.lagTime, first.isDefaultLagTime, second.lagTime, second.isDefaultLagTime)
                default = first.isDefaultLagTime && second.isDefaultLagTime
            } else if (first.mask.hasLagTime()) {
                lagTime = first.lagTime
                default = first.isDefaultLagTime
            } else {
                lagTime = second.lagTime
                default = second.isDefaultLagTime
            }

            val linkTypeIds = if (first.mask.hasDependency() && second.mask.hasDependency())
                first.linkTypeIds + second.linkTypeIds
            else
                if (first.mask.hasDependency()) first.linkTypeIds else second.linkTypeIds

            // The first side's error wins whenever it is non-null.
            val error = ObjectUtils.defaultIfNull(first.error, second.error)

            // The merged bar is marked with the full mask whatever the input masks held.
            return BarDependency(first.type, first.sourceRow, first.targetRow, linkTypeIds,
                error, lagTime, default, BarDependencyMask.ALL)
        }

        // A non-default lag wins over a default one; otherwise the larger lag is taken
        private fun mergeLagTime(first: Long, firstIsDefault: Boolean, second: Long, secondIsDefault: Boolean) =
            if (firstIsDefault == secondIsDefault)
                maxOf(first, second)
            else
                if (firstIsDefault) second else first
    }
}
