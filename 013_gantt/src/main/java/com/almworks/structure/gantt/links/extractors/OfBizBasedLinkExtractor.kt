/*
 * Loads dependencies straight from the IssueLink table with OfBiz queries. extract gathers the
 * link type ids configured in any slice of the config. For each type it then queries the issues
 * once as link source and once as destination. Issue ids are split into batches so each IN list
 * stays within a size limit. A dark feature can move link-type filtering out of SQL and into
 * DependencyInfoHelper.
 */
package com.almworks.structure.gantt.links.extractors

import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.links.IssueDependencyInfo
import com.almworks.structure.gantt.links.LinkConfigHelper
import com.atlassian.jira.entity.Select
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator
import com.atlassian.jira.ofbiz.OfBizDelegator
import org.ofbiz.core.entity.EntityCondition
import org.ofbiz.core.entity.EntityExpr
import org.ofbiz.core.entity.EntityOperator
import org.ofbiz.core.entity.EntityWhereString
import org.ofbiz.core.entity.GenericValue

class OfBizBasedLinkExtractor(
    private val delegator: OfBizDelegator,
    private val config: Config<*>,
    val idFactory: GanttIdFactory
) : LinkExtractor {
    private val linkConfigHelper = LinkConfigHelper(config, idFactory)
    /**
     * Largest IN-list size per query, taken from a dark feature or else Jira's default batch size.
     * E.g. a limit of 500 with 1200 issues gives batches of 500, 500 and 200.
     */
    private val batchParamsLimit = DarkFeatures.getInteger("structure.feature.links.ofbizBatchSize", DefaultOfBizDelegator.getQueryBatchSize())
    /**
     * When true, queries omit the linktype condition and rows are checked against the type after
     * loading. It is false by default.
     */
    private val filterLinkTypesInRuntime = DarkFeatures.getBoolean("structure.gantt.settings.filterLinkTypesInRuntime", false)

    /**
     * Query count is two per link type per batch, and results from every type and direction are
     * merged into one set.
     */
    override fun extract(issueIds: Set<Long>): Set<IssueDependencyInfo> {
        val linkTypes: Set<Long> = getLinkTypes()
        return linkTypes.flatMap { linkType ->
            fetchLinks(issueIds, "source", linkType) + fetchLinks(issueIds, "destination", linkType)
        }.toSet()
    }

    private fun fetchLinks(issueIds: Set<Long>, field: String, linkType: Long): Set<IssueDependencyInfo> {
        val result = mutableSetOf<IssueDependencyInfo>()
        issueIds.chunked(batchParamsLimit).forEach { issueSlice ->
            Select
                .columns("source", "destination", "linktype")
                .from("IssueLink")
                .whereCondition(EntityExpr(field, EntityOperator.IN, issueSlice))
                .andCondition(linkTypeCondition(linkType))
                .runWith(delegator)
                .forEach {
                    // Null rows and rows the helper rejects are skipped; return@forEach leaves
                    // only this row's lambda.
                    result.add(toDependencyInfo(it, linkType) ?: return@forEach)
                }
        }
        return result
    }

    /**
     * Union of link type ids across all slice params; the second lambda argument is unused.
     */
    private fun getLinkTypes() = config.mapSliceParams { sliceParams, _ ->
        getLinkTypesForSlice(sliceParams)
    }.flatten().toSet()

    // When filtering in runtime, the link type is checked after loading instead of in the query
    private fun linkTypeCondition(linkType: Long): EntityCondition {
        // An always-true condition keeps andCondition callable without restricting the type.
        return if (filterLinkTypesInRuntime) EntityWhereString("1=1") else EntityExpr("linktype", EntityOperator.EQUALS, linkType)
    }

    private fun toDependencyInfo(ofbizLink: GenericValue?, allowedLinkTypeId: Long) =
        ofbizLink?.let { DependencyInfoHelper.create(it, filterLinkTypesInRuntime, allowedLinkTypeId) }

    /**
     * Each BarDependency type's issue link settings contribute the long id of their first element,
     * which is matched against the linktype column.
     */
    private fun getLinkTypesForSlice(slice: SliceParams) =
        BarDependency.Type.values().asSequence()
            .flatMap { linkConfigHelper.getIssueLinkSettings(it, slice).asSequence() }
            .map { it.first.longId }
            .toSet()
}
