/*
 * Builds a SliceQuery from a REST slice description, choosing the implementation by the
 * description's type. JQL text is parsed by Jira first. The JQL and issue-type queries share the
 * Lucene helper, row manager and auth helper, while the structure-type query needs only the row
 * manager.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.config.IssueTypesSliceQuery
import com.almworks.structure.gantt.config.JqlSliceQuery
import com.almworks.structure.gantt.config.MatchAllQuery
import com.almworks.structure.gantt.config.SliceQuery
import com.almworks.structure.gantt.config.SliceQueryDescription
import com.almworks.structure.gantt.config.StructureTypeSliceQuery
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.jql.parser.JqlQueryParser
import com.atlassian.jira.user.ApplicationUser

const val EMPTY_QUERY = ""

fun createSliceQuery(
    restSliceQuery: SliceQueryDescription,
    jqlQueryParser: JqlQueryParser,
    luceneHelper: StructureLuceneHelper,
    rowManager: RowManager,
    ganttAuthHelper: GanttAuthHelper
): SliceQuery<ApplicationUser> = when(restSliceQuery.type) {
    SliceQueryType.JQL -> {
        // A missing query text falls back to EMPTY_QUERY, so the parser always receives a non-null
        // string.
        val query = restSliceQuery.query ?: EMPTY_QUERY
        val parsedQuery = jqlQueryParser.parseQuery(query)
        JqlSliceQuery(parsedQuery, luceneHelper, rowManager, ganttAuthHelper)
    }
    SliceQueryType.ISSUE_TYPES -> {
        // Repeated ids collapse into one entry, and a null list becomes an empty set.
        val issueTypeIds = restSliceQuery.issueTypes?.toHashSet() ?: emptySet()
        IssueTypesSliceQuery(issueTypeIds, luceneHelper, rowManager, ganttAuthHelper)
    }
    SliceQueryType.STRUCTURE_TYPE -> {
        StructureTypeSliceQuery(restSliceQuery.structureType, rowManager)
    }
    // Every field except the type is ignored here.
    SliceQueryType.ALL -> MatchAllQuery()
}
