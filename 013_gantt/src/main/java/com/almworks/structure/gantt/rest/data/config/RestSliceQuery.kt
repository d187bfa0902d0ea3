/*
 * Converts slice queries between their REST JSON form and the model SliceQuery objects. Jackson
 * builds an instance from the "type", "query" and "issueTypes" properties through the annotated
 * constructor. fromModel fills only the field that the query's kind uses and leaves the others
 * null. toModel rebuilds the model query and needs the JQL parser, Lucene helper and row manager
 * only for the JQL and issue-type kinds.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.config.IssueTypesSliceQuery
import com.almworks.structure.gantt.config.JqlSliceQuery
import com.almworks.structure.gantt.config.MatchAllQuery
import com.almworks.structure.gantt.config.SliceQuery
import com.atlassian.jira.jql.parser.JqlQueryParser

import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

data class RestSliceQuery @JsonCreator constructor(
    @param:JsonProperty("type") @get:JsonProperty("type") val type: SliceQueryType,
    @param:JsonProperty("query") @get:JsonProperty("query") val query: String?,
    @param:JsonProperty("issueTypes") @get:JsonProperty("issueTypes") val issueTypes: Array<String>?
) {
    companion object {
        /**
         * Any SliceQuery subtype other than these three throws IllegalArgumentException.
         */
        fun fromModel(query: SliceQuery): RestSliceQuery {
            return when (query) {
                is JqlSliceQuery -> RestSliceQuery(SliceQueryType.JQL, query.query.queryString, null)
                is IssueTypesSliceQuery -> RestSliceQuery(
                    SliceQueryType.ISSUE_TYPES,
                    null,
                    query.issueTypeIds.toTypedArray()
                )

                is MatchAllQuery -> RestSliceQuery(SliceQueryType.ALL, null, null)
                else -> throw IllegalArgumentException("Slice query is not supported: $query")
            }
        }
    }

    fun toModel(
        jqlQueryParser: JqlQueryParser,
        luceneHelper: StructureLuceneHelper,
        rowManager: RowManager
    ): SliceQuery {
        // The `when` covers every enum constant, so no else branch is needed, and a new type must
        // be added here.
        return when (type) {
            SliceQueryType.JQL -> {
                // A missing query is parsed as the empty query
                val parsedQuery = jqlQueryParser.parseQuery(query ?: EMPTY_QUERY)
                JqlSliceQuery(parsedQuery, luceneHelper, rowManager)
            }

            SliceQueryType.ISSUE_TYPES -> {
                // Duplicate ids collapse in the set, and a missing array gives an empty set rather
                // than failing.
                val issueTypeIds = issueTypes?.toHashSet() ?: emptySet()
                IssueTypesSliceQuery(issueTypeIds, luceneHelper, rowManager)
            }

            // Any query or issueTypes values sent with this type are ignored.
            SliceQueryType.ALL -> {
                MatchAllQuery()
            }
        }
    }
}
