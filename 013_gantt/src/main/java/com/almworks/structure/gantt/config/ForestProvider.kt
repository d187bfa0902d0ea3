/*
 * Fetches the forest for a gantt's structure: getForest gets a forest source from GanttUtils by
 * the gantt's structure id, then returns the forest of that source's latest version.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.gantt.Gantt

class ForestProvider(private val forestService: ForestService) {
    @Throws(StructureException::class)
    fun getForest(gantt: Gantt): Forest {
        // Any StructureException from the lookup passes straight up to the caller.
        val forestSource = getUnsecuredForestSource(gantt)
        val latest = forestSource.latest
        return latest.forest
    }

    @Throws(StructureException::class)
    fun getUnsecuredForestSource(gantt: Gantt): ForestSource {
        return GanttUtils.getUnsecuredForestSource(gantt.structureId, forestService)
    }
}
