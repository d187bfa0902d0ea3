package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.util.GanttAttributeUtils

/**
 * Wraps the loaders of one gantt so that their values depend on the gantt, its configuration's slices and its bar
 * attributes; a value that fails to load is undefined.
 */
class GanttAwareLoaderFactory(private val idFactory: GanttIdFactory) {

    /**
     * The gantt's trail is fixed here, once per wrapped loader, so every value it loads depends on
     * that gantt whatever the row.
     */
    fun <T> get(ganttId: Long, loader: SingleRowAttributeLoader<T>): AttributeLoader<T> =
        GanttAwareSingleRowLoaderDecorator(GanttAttributeUtils.ganttTrail(ganttId, idFactory), loader)

    private class GanttAwareSingleRowLoaderDecorator<T>(
        private val ganttTrail: TrailItemSet,
        private val loader: SingleRowAttributeLoader<T>
    ) : SingleRowAttributeLoader<T> {
        override fun getAttributeSpec(): AttributeSpec<T> = loader.attributeSpec

        override fun loadValue(row: StructureRow, context: SingleRowAttributeContext): AttributeValue<T>? =
            try {
                loader.loadValue(row, context)
            } catch (e: StructureRuntimeException) {
                AttributeValue.undefined()
            }

        override fun preload(rowIds: LongSet, forest: ItemForest, context: AttributeContext) =
            loader.preload(rowIds, forest, context)

        override fun isWholeForestDependent(): Boolean = loader.isWholeForestDependent

        // A null set of dependencies stays null; otherwise the wrapped loader's set is turned into
        // a Kotlin Set.
        override fun getAttributeDependencies(): Set<AttributeSpec<*>>? = loader.attributeDependencies?.toSet()

        override fun getContextDependencies(): Set<AttributeContextDependency>? = loader.contextDependencies

        override fun getCachingStrategy(): AttributeCachingStrategy? = loader.cachingStrategy

        // The union keeps the wrapped loader's own trail, so a change to either the gantt or what
        // it already tracked drops the value.
        override fun getGlobalTrail(): TrailItemSet = ganttTrail.union(loader.globalTrail)
    }
}
