/*
 * Supplies a leveling priority for issue rows from a rank custom field. preload reads that field
 * for all requested issues in one index query and stores an issue-id-to-rank map in the context
 * under "gantt.rank". loadValue then looks each item up in that map and wraps the string, or null,
 * in a RankLevelingPriority.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.leveling.LevelingPriority
import com.almworks.structure.gantt.leveling.RankLevelingPriority
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.issue.search.SearchException
import org.apache.commons.lang3.StringUtils

class RankPriorityLoader(
    private val spec: AttributeSpec<LevelingPriority>,
    private val luceneHelper: StructureLuceneHelper,
    private val ganttAuthHelper: GanttAuthHelper
) : ItemAttributeLoader<LevelingPriority> {

    override fun loadValue(itemId: ItemIdentity, context: ItemAttributeContext): AttributeValue<LevelingPriority>? {
        // If preload stored no map, as when the spec lacks a fieldId, every item gets an error
        // value instead of a priority.
        @Suppress("UNCHECKED_CAST") val ranks = context.getObject("gantt.rank") as LongObjMap<String?>?
            ?: return AttributeValue.error()
        // Issues without a rank were never put in the map, so get yields null and a priority is
        // still built from null.
        val value = ranks.get(itemId.longId)
        return AttributeValue.of(RankLevelingPriority.of(value))
    }

    override fun getAttributeSpec(): AttributeSpec<LevelingPriority> {
        return spec
    }

    override fun isItemTypeSupported(itemType: String): Boolean =
        "com.almworks.jira.structure:type-issue" == itemType

    override fun preload(itemIds: Collection<ItemIdentity>, context: AttributeContext) {
        val fieldId = spec.params.getLong("fieldId")
        // A fieldId of 0 is treated as missing, so nothing is stored and loadValue returns errors.
        if (fieldId == 0L) {
            logger.warn { "Missing custom field ID in the Rank spec $spec" }
            return
        }

        val issueIds = LongOpenHashSet.createForAdd(itemIds.size)
        itemIds.forEach { issueIds.add(it.longId) }

        val result = LongObjHppcOpenHashMap.createForAdd<String>(issueIds.size())
        // The index read runs inside ganttAuthHelper.sudo. A fieldId of 10100 becomes the field
        // name customfield_10100, and empty or null values are dropped.
        try {
            ganttAuthHelper.sudo {
                luceneHelper.readIssueField(issueIds, null, "customfield_$fieldId") { issueId: Long, value: String? ->
                    if (StringUtils.isNotEmpty(value)) result.put(issueId, value)
                }
            }
        } catch (e: SearchException) {
            // On a search failure the map, possibly partly filled, is still stored below, so
            // loadValue returns no errors for these items.
            logger.warn("Failed to preload rank values", e)
        }

        context.putObject("gantt.rank", result)
    }

    companion object {
        private val logger by logger()
    }
}
