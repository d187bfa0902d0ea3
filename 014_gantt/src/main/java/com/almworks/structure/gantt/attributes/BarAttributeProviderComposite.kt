/*
 * Combines several bar attribute providers into one. Attribute lookups ask every provider for the
 * same rows and merge the per-row maps pairwise. Updates go through getCompositeResult, and an
 * estimate change can be applied if any provider accepts it.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.util.getCompositeResult
import org.apache.commons.lang3.Validate

class BarAttributeProviderComposite(vararg providers: BarAttributeProvider) : BarAttributeProvider {
    private val providers: List<BarAttributeProvider>

    init {
        // An empty provider list is rejected up front, because reduce in getAttributes throws on
        // an empty sequence.
        Validate.notEmpty(providers, "bar type resolvers cannot be empty")
        this.providers = providers.toList()
    }

    override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> =
        providers.asSequence()
            .map { it.getAttributes(rows) }
            .reduce { m1, m2 ->
                mergeAttributeMaps(m1, m2)
            }

    override suspend fun update(change: GanttChange): Result<GanttChange> =
        getCompositeResult(providers, change) ?: Result.success(null)

    override fun canApply(change: EstimateChange): Boolean =
        providers.any { it.canApply(change) }

    private fun mergeAttributeMaps(
        m1: Map<Long, GanttAttributes>,
        m2: Map<Long, GanttAttributes>
    ): Map<Long, GanttAttributes> =
        (m1.keys + m2.keys).asSequence().mapNotNull { rowId ->
            val attributes = GanttAttributes.merge(m1[rowId], m2[rowId])
            if (attributes != null) {
                (rowId to attributes)
            } else null
        }.toMap()
}
