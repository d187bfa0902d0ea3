/*
 * Reads a structure's latest forest, sorts its issues into epics and stories by issue type, and
 * builds a DeliveryHierarchy of Epic and Story objects. loadIssues fetches the needed attribute
 * values for all rows in one batch, and the per-row helpers read from that shared RowValues.
 * buildHierarchy resolves rows to issues, runs two issue-type searches, and walks the forest with
 * AgileCommonUtil.visitForest to map epic rows to story rows. getStories then turns each row into
 * a Story, dropping rows that have no usable times.
 */
package com.almworks.cfd.service

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.api.util.IndexedForest
import com.almworks.structure.commons.agile.AgileCommonUtil
import com.almworks.structure.commons.agile.AgileForestVisitor
import com.almworks.structure.commons.agile.AgileVisitorContext
import com.almworks.structure.commons.util.RowIssueCache
import com.atlassian.jira.issue.search.SearchException
import com.atlassian.jira.jql.builder.JqlQueryBuilder
import com.atlassian.query.Query
import com.google.common.collect.HashMultimap
import java.time.Instant

class StructureAgileHierarchyLoader(
    private val attributeService: StructureAttributeService,
    private val forestService: ForestService,
    private val rowManager: RowManager,
    private val helper: StructurePluginHelper,
) : DeliveryHierarchyLoader<StructureAgileHierarchyConfig> {
    /**
     * Each hierarchy key becomes at most one Epic, while its rows become Story objects; both
     * results are sets, so equal values collapse.
     */
    override fun loadIssues(
        structureId: Long,
        config: StructureAgileHierarchyConfig
    ): DeliveryHierarchy {
        val forestSpec = ForestSpec.structure(structureId)
        val forest = forestService.getForestSource(forestSpec).latest.forest

        val attributes = listOf(
            CoreAttributeSpecs.ISSUETYPE_ID,
            CoreAttributeSpecs.KEY,
            CoreAttributeSpecs.STATUS,
            config.teamAttributeSpec,
            config.whenAppearedAttributeSpec,
            config.whenWorkStartedAttributeSpec,
            config.whenCompletedAttributeSpec,
        )

        // One batched request covers every row and every attribute, so later lookups by row id and
        // spec hit this result instead of making further service calls.
        val attributeValues = attributeService.getAttributeValues(forestSpec, forest.rows, attributes)
        val hierarchy = buildHierarchy(forest, config)

        val epics = mutableSetOf<Epic>()
        val stories = mutableSetOf<Story>()

        for ((epicRowId, epicStoryRows) in hierarchy) {
            // row 0 holds the stories that are not under any epic
            if (epicRowId == 0L) {
                stories += getStories(epicStoryRows, null, attributeValues, config)
            } else {
                // The epic's item identity serves both as the Epic id and as the epicId on each of
                // its stories.
                val row = rowManager.getRow(epicRowId)
                val teamId = getTeamId(attributeValues, epicRowId, config)
                val issueKey = getIssueKey(attributeValues, epicRowId)
                val state = getState(attributeValues, epicRowId)

                val epicStories = getStories(epicStoryRows, row.itemId, attributeValues, config)

                // The epic lists only stories that survived getStories, so an epic whose stories
                // all lack times, or that was added with an empty list, gets an empty story set.
                epics += Epic(row.itemId, issueKey, teamId, state, epicStories.map { it.id }.toSet())
                stories += epicStories
            }
        }

        return DeliveryHierarchy(epics, stories)
    }

    /**
     * Returns epic row id to story row ids, where an epic may map to an empty collection. A new
     * RowIssueCache is created on each call and shared by issue resolution and the forest visit.
     */
    private fun buildHierarchy(
        forest: Forest,
        config: StructureAgileHierarchyConfig,
    ): Map<Long, Collection<Long>> {
        val rowIssueCache = RowIssueCache(rowManager)

        // The result is sorted and de-duplicated before the searches that take it.
        val allIssues = getStructureIssues(forest, rowIssueCache)

        val storiesQuery = createIssueTypeIdsQuery(config.scopeIssueTypes)
        val epicsQuery = createIssueTypeIdsQuery(config.estimationIssueTypes)

        val epicIds = LongOpenHashSet()
        val storyIds = LongOpenHashSet()

        try {
            // Each search keeps the issues from allIssues whose type is in the configured set. A
            // type listed in both config sets puts its issues into both storyIds and epicIds.
            helper.matchIssuesSorted(allIssues, storiesQuery, true, storyIds)
            helper.matchIssuesSorted(allIssues, epicsQuery, true, epicIds)
        } catch (e: SearchException) {
            throw StructureRuntimeException("cannot run Lucene searches")
        }

        val fi = IndexedForest(forest)
        val hierarchy = HashMultimap.create<Long, Long>()
        val maybeEmptyEpics = mutableSetOf<Long>()
        // An issue can sit in several rows; only the first visited row of each story issue is
        // recorded, so a story lands under one key only.
        val visitedStoryIssueIds = mutableSetOf<Long>()
        AgileCommonUtil.visitForest(
            fi,
            rowIssueCache,
            epicIds,
            storyIds,
            object : AgileForestVisitor() {
                override fun onStory(index: Int, context: AgileVisitorContext) {
                    if (visitedStoryIssueIds.add(context.issueId)) {
                        hierarchy.put(context.detaRow, context.row)
                    }
                }

                override fun onEpic(epic: Long, context: AgileVisitorContext) {
                    // Each epic row starts as a candidate for an empty entry, and the entries of
                    // its epicPath are removed from the candidates. For example, if epic row 7
                    // appears in the epicPath of epic row 9, row 7 only keeps an entry if it has
                    // stories of its own.
                    maybeEmptyEpics.add(context.row)
                    maybeEmptyEpics -= context.epicPath.toList()
                }
            }
        )

        // The multimap view is copied into a mutable map so that the empty entries below can be
        // added.
        val res = hierarchy.asMap().toMutableMap()

        // epics without any stories still get an entry
        (maybeEmptyEpics - res.keys).forEach { res[it] = emptyList() }

        return res
    }

    /**
     * Builds one Story per row with the given epicId, which is null for stories outside any epic.
     * A row whose three normalized times are all null yields no Story.
     */
    private fun getStories(
        rows: Collection<Long>,
        epicId: ItemIdentity?,
        attributeValues: RowValues,
        config: StructureAgileHierarchyConfig,
    ): List<Story> =
        rows.mapNotNull { rowId ->
            val row = rowManager.getRow(rowId)
            val teamId = getTeamId(attributeValues, rowId, config)
            val issueKey = getIssueKey(attributeValues, rowId)
            val state = getState(attributeValues, rowId)

            val appeared = attributeValues[rowId, config.whenAppearedAttributeSpec]
            val workStarted = attributeValues[rowId, config.whenWorkStartedAttributeSpec]
            val completed = attributeValues[rowId, config.whenCompletedAttributeSpec]

            // The three raw time values and the status-derived state are normalized together;
            // non-null results are epoch milliseconds, as converted below.
            val (storyAppeared, storyWorkStarted, storyCompleted) = normalizeDates(
                appeared,
                workStarted,
                completed,
                state
            )
            if (storyAppeared == null && storyWorkStarted == null && storyCompleted == null) {
                null
            } else {
                Story(
                    row.itemId,
                    issueKey,
                    teamId,
                    epicId,
                    storyAppeared?.let { Instant.ofEpochMilli(it) },
                    storyWorkStarted?.let { Instant.ofEpochMilli(it) },
                    storyCompleted?.let { Instant.ofEpochMilli(it) },
                )
            }
        }

    /**
     * Fallback when the key attribute is missing, e.g. row 42 gives "?row:42?".
     */
    private fun getIssueKey(attributeValues: RowValues, rowId: Long) =
        attributeValues[rowId, CoreAttributeSpecs.KEY] ?: "?row:$rowId?"

    /**
     * Missing team values fall back to the same text as the NO_TEAM constant.
     */
    private fun getTeamId(
        attributeValues: RowValues,
        rowId: Long,
        config: StructureAgileHierarchyConfig
    ): String =
        attributeValues[rowId, config.teamAttributeSpec] ?: "No Team"

    private fun getState(attributeValues: RowValues, rowId: Long): IssueState {
        val status = attributeValues[rowId, CoreAttributeSpecs.STATUS]
        return when (status?.statusCategory?.key) {
            "indeterminate" -> IssueState.IN_PROGRESS
            "done" -> IssueState.DONE
            else -> IssueState.TODO
        }
    }

    /**
     * Resolves every forest row through the cache and collects the issue ids. sortUnique sorts
     * them and removes duplicates, so an issue shown in three rows appears once.
     */
    private fun getStructureIssues(
        forest: Forest,
        rowIssueCache: RowIssueCache,
    ): LongList {
        val issuesInStructure = LongArray()
        rowIssueCache.resolveRowIdsToIssues(forest.rows.iterator(), false) { _, issueId ->
            issuesInStructure.add(issueId)
        }
        issuesInStructure.sortUnique()
        return issuesInStructure
    }

    /**
     * Builds an "issue type in (...)" JQL query from the given issue type ids.
     */
    private fun createIssueTypeIdsQuery(issueTypeIds: Set<String>): Query {
        val builder = JqlQueryBuilder.newBuilder().where().issueType()
        return builder.`in`(*issueTypeIds.toTypedArray()).buildQuery()
    }
}
