/*
 * Describes a forest change either as a whole new forest, or as the new forest with the previous
 * one.
 */
package com.almworks.structure.gantt.forest

import com.almworks.jira.structure.api.forest.ForestChange
import com.atlassian.annotations.PublicApi

@PublicApi
sealed class GanttForestUpdate {
  /**
   * Every kind of update carries the resulting forest, so readers need not check which kind it is.
   */
  abstract val forest : GanttForest

  data class Full(
    override val forest: GanttForest
  ) : GanttForestUpdate()

  data class Incremental(
    override val forest: GanttForest,
    val previous: GanttForest,
    val changes: List<ForestChange>
  ) : GanttForestUpdate()
}
