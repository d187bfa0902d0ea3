/*
 * Server variant of the Gantt service provider, tied to the server config and Jira issue input
 * types, adding a sprint scheduler and the latest versioned forest.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.forest.VersionedForest
import com.almworks.structure.gantt.agile.GanttSprintScheduler
import com.atlassian.jira.issue.IssueInputParameters

interface ServerGanttServiceProvider : GanttServiceProvider<GanttConfigDto, IssueInputParameters> {
    val sprintScheduler: GanttSprintScheduler
    val latestVersionedForest: VersionedForest
}
