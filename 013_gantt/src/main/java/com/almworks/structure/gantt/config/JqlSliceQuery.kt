/*
 * Wraps an Atlassian Query as a slice query: it only overrides query and hands the Lucene helper,
 * row manager and auth helper straight to QueryBasedSliceQuery.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.query.Query

class JqlSliceQuery(
        override val query: Query,
        luceneHelper: StructureLuceneHelper,
        rm: RowManager,
        ganttAuthHelper: GanttAuthHelper
) : QueryBasedSliceQuery(luceneHelper, rm, ganttAuthHelper)
