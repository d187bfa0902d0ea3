/*
 * Loads one leveling priority per structure row in two phases. preload maps the requested row ids
 * through a row mapper obtained from rowMapperFactory and the context, then asks the provider for
 * priorities of the mapped rows. If a resolver is present, it passes the priorities through it,
 * and it stores the resulting map in the attribute context. loadValue reads that map back, maps
 * its single row and wraps the priority found. preload must have filled the context before
 * loadValue runs, or an error value is returned.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.leveling.LevelingPriority
import com.almworks.structure.gantt.leveling.LevelingPriorityProvider
import com.almworks.structure.gantt.leveling.LevelingPriorityResolver

class GanttLevelingPriorityAttributeLoader
    (private val levelingPriorityProvider: LevelingPriorityProvider,
     private val levelingPriorityResolver: LevelingPriorityResolver?,
     private val rowMapperFactory: RowMapperFactory,
     specParams: SpecParams)
    : SingleRowAttributeLoader<LevelingPriority>,
    RowMapperAwareAttributeLoader {
    // Built once from the constructor's spec params and handed out unchanged by getAttributeSpec.
    private val spec = spec(specParams)

    // Priorities are computed for the mapped rows and kept in the context for loadValue
    override fun preload(rowIds: LongSet,
                                  forest: ItemForest,
                                  context: AttributeContext) {
        val mapping = getRowMapper(rowMapperFactory, context)
                .map(rowIds.toArray())
        val mappedRowIds = mapping.mappedRows
        var priorities = levelingPriorityProvider.getLevelingPriorities(mappedRowIds)
        // The resolver is optional; without it the provider's priorities are stored exactly as
        // returned.
        if (levelingPriorityResolver != null) {
            priorities = levelingPriorityResolver.resolveLevelingPriorities(priorities)
        }
        context.putObject(LEVELING_PRIORITY_KEY, priorities)
    }

    override fun loadValue(row: StructureRow, context: SingleRowAttributeContext): AttributeValue<LevelingPriority>? {
        val preloaded = context.getObject<LongObjMap<LevelingPriority>>(LEVELING_PRIORITY_KEY)
        if (preloaded != null) {
            // The row id is mapped before the lookup because the preloaded map is keyed by mapped
            // rows, not by the raw row ids.
            val priority = preloaded[getRowMapper(rowMapperFactory, context).mapRow(row.rowId)]
            return AttributeValue.ofNullable(priority)
        }
        // No preloaded map in this context means preload did not store one, so the row gets an
        // error value.
        return AttributeValue.error()
    }

    override fun getAttributeSpec(): AttributeSpec<LevelingPriority> {
        return spec
    }

    override fun getCachingStrategy(): AttributeCachingStrategy? {
        // Values from a provider that reports itself as not cacheable must never be cached;
        // otherwise the default strategy applies.
        return if (levelingPriorityProvider.isCacheable) super.getCachingStrategy() else AttributeCachingStrategy.MUST_NOT
    }

    companion object {
        /**
         * The one key that preload writes and loadValue reads.
         */
        private const val LEVELING_PRIORITY_KEY = "gantt.levelingPriority"
    }
}
