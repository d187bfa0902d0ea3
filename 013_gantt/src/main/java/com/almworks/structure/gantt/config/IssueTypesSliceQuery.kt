package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.jql.builder.JqlQueryBuilder
import com.atlassian.query.Query

/**
 * Slice query of the issues whose type is one of the given issue type ids; rows that are not issues are not matched.
 */
class IssueTypesSliceQuery(
    issueTypeIds: Set<String>,
    luceneHelper: StructureLuceneHelper,
    rm: RowManager,
    ganttAuthHelper: GanttAuthHelper
) : QueryBasedSliceQuery(luceneHelper, rm, ganttAuthHelper) {
    /**
     * The query is built once, at construction. The ids are copied into an array here, so later
     * changes to the set are not seen.
     */
    override val query: Query = JqlQueryBuilder.newBuilder().where().issueType(*issueTypeIds.toTypedArray()).buildQuery()
}
