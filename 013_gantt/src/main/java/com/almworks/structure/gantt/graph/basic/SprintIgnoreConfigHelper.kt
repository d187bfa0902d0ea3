/*
 * Config helper that reports agile as disabled for every gantt id.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.structure.gantt.services.ConfigHelper

object SprintIgnoreConfigHelper : ConfigHelper {
    override fun hasAgileEnabled(ganttId: Long): Boolean = false
}
