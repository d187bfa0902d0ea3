/*
 * Exposes a GET endpoint that returns the titles of the Gantt updates recorded by
 * GanttUpdateObserver as a JSON array.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.gantt.perfstats.GanttUpdateObserver

import javax.inject.Inject
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/updateStats")
class GanttUpdateStatisticResource @Inject constructor(
        private val updateObserver: GanttUpdateObserver,
        pluginHelper: StructurePluginHelper) : AbstractResource(pluginHelper) {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getUpdateStatistic(): Response {
        // A null update record or a null node list yields an empty list, so the endpoint answers
        // 200 with [] instead of failing.
        val updates = updateObserver.getGanttUpdates()?.nodes?.map{it.title} ?: listOf()
        return ok(updates)
    }

}
