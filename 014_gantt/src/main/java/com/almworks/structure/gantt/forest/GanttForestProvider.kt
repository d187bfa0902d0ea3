/*
 * Declares two ways to get a Gantt forest: from an existing Gantt, or built from a raw forest.
 */
package com.almworks.structure.gantt.forest

import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.structure.gantt.gantt.IGantt
import com.atlassian.annotations.PublicSpi

@PublicSpi
interface GanttForestProvider {
  fun getGanttForest(gantt: IGantt): GanttForest
  fun createGanttForest(forest: Forest): GanttForest
}
