package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.util.getLatestOpenSprint
import com.atlassian.jira.issue.Issue
import java.util.EnumSet

/**
 * The sprint a gantt schedules an issue by (attribute `gantt-sprint`): of the sprints in the issue's sprint field,
 * the one [getLatestOpenSprint] picks; none when the issue is in no sprint. Offered only while the agile add-on
 * has its sprint field ([getSprintSpec] is null otherwise).
 */
class GanttSprintLoaderProvider(private val jiraAgile: GreenHopperIntegration) : SimpleAttributeProvider() {
    /**
     * The loader is always registered; whether it is offered is decided per request in
     * createAttributeLoader.
     */
    init {
        registerLoader(IssueSprintLoader(SPRINT_SPEC, jiraAgile))
    }

    /**
     * The sprint field is checked on every request, so the attribute comes and goes with the agile
     * add-on without rebuilding this provider.
     */
    override fun createAttributeLoader(attributeSpec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? =
        if (getSprintSpec(jiraAgile) == null) null else super.createAttributeLoader(attributeSpec, context)

    private class IssueSprintLoader(spec: AttributeSpec<Sprint>, private val jiraAgile: GreenHopperIntegration) : IssueAttributeLoader<Sprint>(spec) {
        override fun getValue(issue: Issue, context: ItemAttributeContext): AttributeValue<Sprint> {
            // Without a sprint field there is nothing to read, so the value is undefined rather
            // than empty.
            val field = jiraAgile.sprintCustomField ?: return AttributeValue.undefined()
            val sprints = jiraAgile.sprintServicesWrapper.convertSprints(field.getValue(issue))
            // Every sprint of the issue is a trail item: a change of any of them may change the one picked.
            if (sprints.isNotEmpty()) {
                context.addTrail(TrailItemSet.of(*sprints.map { CoreIdentities.sprint(it.sprintId) }.toTypedArray()))
            }
            // A null pick, e.g. for an issue in no sprint, gives no value.
            return AttributeValue.ofNullable(getLatestOpenSprint(sprints))
        }

        // Declared because getValue adds trail items through the context.
        override fun getContextDependencies(): EnumSet<AttributeContextDependency> = EnumSet.of(AttributeContextDependency.TRAIL)
    }

    companion object {
        /**
         * The spec and its value format share the name "gantt-sprint".
         */
        private val SPRINT_SPEC = AttributeSpec("gantt-sprint", ValueFormat("gantt-sprint", Sprint::class.java))

        /**
         * Static for Java callers; null exactly while the agile add-on has no sprint field, the
         * same test createAttributeLoader uses.
         */
        @JvmStatic
        fun getSprintSpec(jiraAgile: GreenHopperIntegration): AttributeSpec<Sprint>? =
            if (jiraAgile.sprintCustomField != null) SPRINT_SPEC else null
    }
}
