/*
 * Splits rows into those whose item is of the configured structure type and all others. The item
 * identity of each existing row is checked with a predicate looked up by type. Sorted sets hold
 * the row ids, so duplicates collapse and the ordered minus step works. When the type is null or
 * has no predicate, nothing is scanned and both returned lists are empty.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongIterators
import com.almworks.integers.LongList
import com.almworks.integers.LongSizedIterable
import com.almworks.integers.LongTreeSet
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.rest.data.config.SliceQueryStructureType
import com.atlassian.jira.user.ApplicationUser

class StructureTypeSliceQuery(
    val type: SliceQueryStructureType?,
    val rowManager: RowManager
): SliceQuery<ApplicationUser> {

    override fun match(rows: LongSizedIterable, user: ApplicationUser?): Pair<LongList, LongList> {
        val allRows = LongTreeSet()
        val filteredRows = LongTreeSet()
        val typeMatcher = typeMatchers[type]
        typeMatcher?.let {
            rowManager.scanAllExistingRows(rows) { row ->
                val identity = row.itemId
                allRows.add(row.rowId)
                if (typeMatcher(identity)) {
                    filteredRows.add(row.rowId)
                }
            }
        }

        val negated = LongArray(LongIterators.minusIterator(allRows, filteredRows))
        return Pair(filteredRows.toArray(), negated)
    }

    companion object {
        /**
         * Only MEMO and PLANNING_TASK have predicates. Any other type value yields empty results.
         */
        private val typeMatchers = mapOf(
            SliceQueryStructureType.MEMO to CoreIdentities::isMemo,
            SliceQueryStructureType.PLANNING_TASK to CoreIdentities::isPlanningTask,
        )
    }
}
