package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext

/**
 * Must match the id that callers put in their attribute spec, since the provider matches on it.
 */
const val FOREST_INDEX_PRIORITY_ATTRIBUTE_ID = "forestIndexPriority"

/**
 * Priority dependent on the forest index.
 * Top in the forest has highest priority, bottom - the lowest.
 * Note that this is a globally dependent attribute that updates whole forest at once.
 */
class ForestIndexPriorityAttributeProvider : AttributeLoaderProvider {

    override fun createAttributeLoader(
        attributeSpec: AttributeSpec<*>,
        context: AttributeProviderContext
    ): AttributeLoader<*>? {
        // Only the forest index priority id is served; null lets other providers handle any other
        // spec.
        return if (attributeSpec.`is`(FOREST_INDEX_PRIORITY_ATTRIBUTE_ID)) ForestIndexPriorityLoader() else null
    }
}
