/*
 * Exposes each Gantt bar's free slack as a Long attribute value under the free-slack duration
 * spec, and hands every constructor argument unchanged to the GanttBarAttributeLoader base.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class FreeSlackAttributeLoader(
  ganttId: Long,
  specParams: SpecParams,
  config: Config<*>,
  rowMapperFactory: RowMapperFactory,
  barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Long>(
  ganttId,
  GanttAttributeSpecs.FREE_SLACK_DURATION_SPEC,
  specParams,
  config,
  rowMapperFactory,
  barMapper
) {
  /**
   * Returns the value stored on the bar; context and allBars are not consulted.
   */
  override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long =
    bar.freeSlack
}
