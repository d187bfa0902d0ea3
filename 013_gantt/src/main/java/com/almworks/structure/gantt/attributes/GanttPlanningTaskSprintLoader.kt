/*
 * Supplies the sprint attribute for planning-task items by looking up the planning task, reading
 * its sprint id and fetching the full sprint through the agile integration. If any of these steps
 * finds nothing, the result is an undefined value. When a sprint is found, its identity is added
 * to the item's trail, and the loader declares the trail context dependency for that reason.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.Sprint

import java.util.EnumSet

class GanttPlanningTaskSprintLoader(val spec: AttributeSpec<Sprint>, private val planningTaskManager: PlanningTaskManager, private val jiraAgile: GreenHopperIntegration) : ItemTypeAttributeLoader<Sprint>(spec, "com.almworks.jira.structure:type-planning-task") {
    override fun loadValue(itemId: ItemIdentity, context: ItemAttributeContext): AttributeValue<Sprint> {
        val planningTask = planningTaskManager.getPlanningTask(itemId.longId) ?: return AttributeValue.undefined()
        val taskSprint = planningTask.sprint ?: return AttributeValue.undefined()
        val sprintId = taskSprint.id
        val sprint = jiraAgile.sprintServicesWrapper.getSprint(sprintId)
        if (sprint == null) {
            return AttributeValue.undefined()
        }
        // The trail entry is added only after a successful lookup, so undefined results carry no
        // trail.
        context.addTrail(TrailItemSet.of(CoreIdentities.sprint(sprint.sprintId)))
        return AttributeValue.ofNullable(sprint)
    }

    /**
     * Names the trail as the only context feature this loader depends on, matching the addTrail
     * call in loadValue.
     */
    override fun getContextDependencies(): EnumSet<AttributeContextDependency> {
        return EnumSet.of(AttributeContextDependency.TRAIL)
    }
}
