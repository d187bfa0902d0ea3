/*
 * Gathers the services a Gantt user action needs into one context object, builds the change
 * factories that turn actions into internal, Jira, conflict, memo, planning, leveling, sandbox and
 * marker changes, and forwards all GanttServiceProvider calls to the given provider. Several
 * factories receive this context itself, so they can reach the same services and gantt.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.action.data.AOAttributeChangeFactory
import com.almworks.structure.gantt.action.data.AOSandboxChangeFactory
import com.almworks.structure.gantt.action.data.DcMarkerChangeFactory
import com.almworks.structure.gantt.action.data.JiraChangeFactory
import com.almworks.structure.gantt.action.data.JiraConflictChangeFactory
import com.almworks.structure.gantt.action.data.PlanningTaskChangeFactory
import com.almworks.structure.gantt.action.data.ResourceLevelingChangeFactoryImpl
import com.almworks.structure.gantt.action.data.StructureMemoChangeFactory
import com.almworks.structure.gantt.action.data.StructurePlanningTaskChangeFactory
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.calendar.index.TimelineAndAvailabilityIndexProviderImpl
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.resources.ResourceValueConverter
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.user.util.UserManager

/**
 * Being a data class, equals, hashCode and copy cover only the constructor values; barProvider is
 * a lambda, so it compares by identity. Each copy builds fresh factories and a fresh lazy timeline
 * provider.
 */
data class ServerUserActionContext(
    override val gantt: IGantt,
    override val i18n: I18n,
    override val resourceValueConverter: ResourceValueConverter,
    val serviceProvider: GanttServiceProvider<GanttConfigDto, IssueInputParameters>,
    val resourceUtilityService: ResourceUtilityService,
    val ganttFeatures: GanttFeatures,
    val userManager: UserManager,
    private val conflictsService: SchedulingConflictsService,
    val customFieldManager: CustomFieldManager,
    private val jiraAgile: GreenHopperIntegration,
    val barProvider: (rowId: Long) -> GanttBar?
) : UserActionContext<GanttConfigDto, IssueInputParameters>,
    GanttServiceProvider<GanttConfigDto, IssueInputParameters> by serviceProvider {
    /**
     * Factories are created in declaration order while the object is still being built, so any
     * property declared below one of them is not yet set when that factory's constructor runs.
     */
    override val internalChangeFactory = AOAttributeChangeFactory(this)
    override val externalChangeFactory = JiraChangeFactory(this, userManager)
    override val conflictChangeFactory = JiraConflictChangeFactory(this, conflictsService)
    override val memoChangeFactory = StructureMemoChangeFactory(this, userManager)
    override val planningTaskChangeFactory: PlanningTaskChangeFactory = StructurePlanningTaskChangeFactory(this, customFieldManager, jiraAgile)
    /**
     * These three factories take no context and do not depend on this instance's services.
     */
    override val resourceLevelingChangeFactory = ResourceLevelingChangeFactoryImpl()
    override val sandboxChangeFactory = AOSandboxChangeFactory()
    override val markerChangeFactory = DcMarkerChangeFactory()
    /**
     * Null when the latest chart has no bar of the row.
     */
    override fun getGanttBar(rowId: Long): GanttBar? = barProvider(rowId)
    /**
     * Read from gantt on every access rather than stored, so these follow whatever the gantt
     * reports.
     */
    override val ganttId get() = gantt.id
    override val structureId get() = gantt.structureId
    /**
     * Delegates entirely to ganttFeatures; this class keeps no feature state of its own.
     */
    override fun isFeatureEnabled(feature: GanttFeature) = ganttFeatures.isEnabled(feature)
    /**
     * Built once, on first access, and then reused for this context.
     */
    override val timelineIndexProvider: TimelineIndexProvider by lazy {
        // Needs gantt to be a Gantt; any other IGantt makes this cast throw on first access.
        TimelineAndAvailabilityIndexProviderImpl.create(
            gantt as Gantt,
            serviceProvider.resourceSettingsProvider
        )
    }
}
