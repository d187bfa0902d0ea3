/*
 * Server variant of the provider manager. Both lookups, by Gantt object or by id, return the
 * server provider type and may throw GanttException.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.Gantt
import com.atlassian.jira.issue.IssueInputParameters

interface ServerGanttServiceProviderManager :
    GanttServiceProviderManager<GanttConfigDto, Gantt, IssueInputParameters> {
    @Throws(GanttException::class)
    override fun getServiceProvider(gantt: Gantt): ServerGanttServiceProvider
    @Throws(GanttException::class)
    override fun getServiceProvider(ganttId: Long): ServerGanttServiceProvider
}
