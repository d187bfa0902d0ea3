/*
 * Supplies loaders for leveling priority attributes. It turns away specs that lack the leveling
 * priority format or have a gantt attribute id, then gives the rest either a rank-based loader or
 * an integer loader.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.util.GanttAuthHelper

class LevelingPriorityAttributeProvider(private val attributeSpecValidator: AttributeSpecValidator,
                                        private val luceneHelper: StructureLuceneHelper,
                                        private val ganttAuthHelper: GanttAuthHelper) : AttributeLoaderProvider {
  override fun createAttributeLoader(spec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
    // Returning null means this provider offers no loader for the spec.
    if (!spec.`is`(LevelingPriorityFormat.LEVELING_PRIORITY_FORMAT) || GanttAttributeProvider.isGanttAttribute(spec.id)) {
      return null
    }
    // Retypes the spec to the priority format, which the check above guarantees it has.
    val prioritySpec = spec.`as`(LevelingPriorityFormat.LEVELING_PRIORITY_FORMAT)
    // Rank specs get a loader that uses Lucene and the auth helper; every other spec gets
    // IntPriorityLoader.
    val loader: AttributeLoader<*> = if (attributeSpecValidator.isRankSpec(spec)) {
      RankPriorityLoader(prioritySpec, luceneHelper, ganttAuthHelper)
    } else {
      IntPriorityLoader(prioritySpec)
    }
    return loader
  }
}
