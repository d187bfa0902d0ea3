/*
 * Base for attributes that show a Gantt bar's resource as a string. It picks the bar's resource id
 * and passes it, with an optional Jira user, to the subclass's getGanttValue(resourceId, user) for
 * formatting.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.resources.GanttResource
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.user.ApplicationUser

abstract class ResourceAttributeLoader(ganttId: Long,
                                       attributeSpec: AttributeSpec<String>,
                                       specParams: SpecParams,
                                       config: Config<*>,
                                       rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper)
    : GanttBarAttributeLoader<String>(ganttId, attributeSpec, specParams, config, rowMapperFactory, barMapper) {

    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String? {
        // Only the first entry of the resource assignment is used. A bar with no assignment yields
        // null here, and subclasses then receive nulls.
        val resourceId = bar.resourceAssignment?.entries?.firstOrNull()?.key
        // Only a Boolean true turns on key mode. A string "true" or a missing param falls through
        // to the decoded branch.
        val asResourceKey = attributeSpec.paramsMap["asResourceKey"] == true
        return if (asResourceKey) {
            getGanttValue(resourceId?.toString(), null)
        } else {
            val encodedResourceId = resourceId?.stringId
            val resourceStringId = encodedResourceId?.let { GanttResource.decode(it) }
            // The user is looked up by the still-encoded id, while the text passed along is the
            // decoded one.
            val user = encodedResourceId?.let { StructureUtil.getUserByKey(it) }
            getGanttValue(resourceStringId, user)
        }
    }

    abstract fun getGanttValue(resourceId: String?, user: ApplicationUser?): String?
}
