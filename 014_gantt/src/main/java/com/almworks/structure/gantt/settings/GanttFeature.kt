/*
 * Lists the Gantt chart feature toggles that GanttFeatures.isEnabled takes as its argument. Each
 * constant carries a string featureKey and a defaultState that is true unless its constructor
 * passes false. Constants carry no other behaviour.
 */
package com.almworks.structure.gantt.settings

import com.atlassian.annotations.PublicApi

/**
 * The features of the Structure Gantt Chart.
 * When adding a new feature you should:
 * <ul>
 * <li>add feature to a cloud plugin</li>
 * <li>add feature to a server plugin</li>
 * </ul>
 */
@PublicApi
enum class GanttFeature(val featureKey: String, val defaultState: Boolean = true) {
    CLOUD_HIDDEN("cloudHidden"),
    EMAIL_NOTIFICATIONS("emailNotifications"),
    MILESTONES("milestones"),
    RESOURCES("resources"),
    RESOURCE_LEVELING("resourceLeveling"),
    GANTT_BASELINES("ganttBaselines"),
    JIRA_BASED_BASELINES("jiraBasedBaselines"),
    SANDBOX("sandbox"),
    TDP_RESOURCE_SELECTOR("tdpResourceSelector"),
    NEW_RESOURCE_DIALOG("newResourceDialog"),
    SANDBOX_ONBOARDING("sandboxOnboarding"),
    NEW_CRITICAL_PATH("newCriticalPath"),
    NEW_BASELINES("newBaselines"),
    FILTER_BY_RESOURCE("filterByResource"),
    /**
     * Only these five entries, from NEW_CHART_LOADER through ENABLE_SAFE_PI_LISTS, pass false and
     * so have defaultState false; every other constant keeps the default true.
     */
    NEW_CHART_LOADER("newChartLoader", false),
    SANDBOX_COUNTER("sandboxCounter", false),
    JIRA_BASED_PROJECT_NAME_PROVIDER("jiraBasedProjectNameProvider", false),
    /**
     * featureKey is written out by hand rather than derived from the constant name:
     * TM_CUSTOM_RESOURCES maps to "teamManagedCustomResources". A lookup by key must therefore
     * compare against featureKey, not name.
     */
    TM_CUSTOM_RESOURCES("teamManagedCustomResources", false),
    ENABLE_SAFE_PI_LISTS("enableSafePILists", false),
    BACKLOG_PROTOCOL_V2("backlogProtocolV2"),

    /**
     * All of these V2 change entries default to enabled. Their keys do not always mirror the
     * constant name: RESIZE_BAR_CHANGE_V2 uses "resizeChangeV2".
     */
    DURATION_CHANGE_V2("durationChangeV2"),
    LEVELING_DELAY_CHANGE_V2("levelingDelayChangeV2"),
    LEVELING_PRIORITY_CHANGE_V2("levelingPriorityChangeV2"),
    MAX_CAPACITY_CHANGE_V2("maxCapacityChangeV2"),
    CREATE_DEPENDENCY_CHANGE_V2("createDependencyChangeV2"),
    REMOVE_DEPENDENCY_CHANGE_V2("removeDependencyChangeV2"),
    UPDATE_DEPENDENCY_CHANGE_V2("updateDependencyChangeV2"),
    ESTIMATE_CHANGE_V2("estimateChangeV2"),
    IGNORE_CONFLICT_CHANGE_V2("ignoreConflictChangeV2"),
    AUTO_SCHEDULE_CONFLICT_CHANGE_V2("autoScheduleConflictChangeV2"),
    SCHEDULING_MODE_CHANGE_V2("schedulingModeChangeV2"),
    MANUAL_DATE_CHANGES_V2("manualDateChangesV2"),
    RESIZE_BAR_CHANGE_V2("resizeChangeV2"),
    RESPECT_LINK_CHANGE_V2("respectLinkChangeV2"),
    MOVE_BAR_CHANGE_V2("moveChangeV2"),
    MILESTONE_TOGGLE_CHANGE_V2("milestoneToggleChangeV2"),
    SPRINT_CHANGE_V2("sprintChangeV2"),
    RESOLVE_CONFLICT_REDUCE_ESTIMATE_V2("resolveConflictReduceEstimateV2"),
    RESOLVE_CONFLICT_INCREASE_DURATION_V2("resolveConflictIncreaseDurationV2"),
    RESOURCE_SETTINGS_CHANGE_V2("resourceSettingsChangeV2"),
}
