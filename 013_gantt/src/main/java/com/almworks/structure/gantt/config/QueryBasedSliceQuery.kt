/*
 * Splits rows into those whose issue matches the query supplied by the subclass and all the rest.
 * Each existing row is scanned once to collect its row id and issue id side by side. The issue ids
 * are matched against the query in one batch, run through ganttAuthHelper.sudo for the given user.
 * Matching positions are mapped back to row ids.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongIterators
import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSizedIterable
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.query.Query

abstract class QueryBasedSliceQuery(
    private val luceneHelper: StructureLuceneHelper,
    private val rowManager: RowManager,
    private val ganttAuthHelper: GanttAuthHelper
): SliceQuery<ApplicationUser> {

    abstract val query: Query

    override fun match(rows: LongSizedIterable, user: ApplicationUser?): Pair<LongList, LongList> {
        val allRows = LongArray()
        val allIssues = LongArray()
        rowManager.scanAllExistingRows(rows) { row ->
            val itemId = row.itemId
            allRows.add(row.rowId)
            // Rows that are not issues get -1, which keeps both arrays the same length and
            // index-aligned.
            allIssues.add(if (CoreIdentities.isIssue(itemId)) itemId.longId else -1)
        }
        // Sorts row ids and reorders the issue ids with them, keeping each pair together. The
        // minus step at the end relies on allRows being sorted.
        allRows.sort(allIssues)

        val matchedIssues = LongOpenHashSet()
        ganttAuthHelper.sudo(user, true) {
            luceneHelper.matchIssues(allIssues, query, true, matchedIssues)
        }

        val filteredRows = LongArray()
        // Walking in sorted row order means filteredRows is built in ascending order. The minus
        // iterator depends on that.
        for (i in 0 until allIssues.size()) {
            if (matchedIssues.contains(allIssues[i])) {
                filteredRows.add(allRows[i])
            }
        }
        val negated = LongArray(LongIterators.minusIterator(allRows, filteredRows))
        return Pair(filteredRows, negated)
    }
}
