/*
 * Builds the standard resolver chain: a milestone check through bar attributes first, then a Task
 * type for issue rows.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.forest.GanttForest
import com.atlassian.annotations.PublicApi

@PublicApi
class BarTypeResolverFactory {
    fun create(attributeProvider: BarAttributeProvider, ganttForest: GanttForest): BarTypeResolver {
        // Milestone comes first so milestone rows are not resolved as tasks.
        val typeResolvers = mutableListOf<BarTypeResolver>().apply {
            add(MilestoneAttributeTypeResolver(attributeProvider))
            add(IssueAwareBarTypeResolver(ganttForest))
        }
        return BarTypeResolverComposite(*typeResolvers.toTypedArray())
    }
}
