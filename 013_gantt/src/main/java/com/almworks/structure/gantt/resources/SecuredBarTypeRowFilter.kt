package com.almworks.structure.gantt.resources

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.jira.structure.api.cache.access.ForestAccessCache
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.atlassian.jira.user.ApplicationUser
import java.util.function.Predicate

/**
 * The rows whose bar type passes the predicate ([BarTypeRowFilter]) and that the given user (the gantt's owner) may
 * see, in input order.
 */
class SecuredBarTypeRowFilter(
    private val forestAccessCache: ForestAccessCache,
    private val user: ApplicationUser?,
    barTypePredicate: Predicate<BarType>
) : BarTypeRowFilter(barTypePredicate) {
    override fun filter(rows: LongList, assembly: GanttAssembly): LongList {
        // The bar type filter runs first, so visibility is checked only for the rows that pass it.
        val byType = super.filter(rows, assembly)
        val invisible = forestAccessCache.getInvisibleRows(byType, user)
        // With no hidden rows, the type-filtered list is returned as it is, without a copy.
        if (invisible.isEmpty) return byType
        val result = LongArray()
        // Walking the type-filtered list keeps the input order.
        for (row in byType) {
            if (!invisible.contains(row.value())) result.add(row.value())
        }
        return result
    }
}
