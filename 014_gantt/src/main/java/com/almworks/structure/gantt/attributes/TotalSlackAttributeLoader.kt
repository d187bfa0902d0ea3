/*
 * Exposes each Gantt bar's total slack as a Long attribute value under the total-slack duration
 * spec, and passes every constructor argument unchanged to the GanttBarAttributeLoader base.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class TotalSlackAttributeLoader(
  ganttId: Long,
  specParams: SpecParams,
  config: Config<*>,
  rowMapperFactory: RowMapperFactory,
  barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Long>(
  ganttId,
  GanttAttributeSpecs.TOTAL_SLACK_DURATION_SPEC,
  specParams,
  config,
  rowMapperFactory,
  barMapper
) {
  /**
   * Returns the bar's stored total slack as is; context and allBars go unused here.
   */
  override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long {
    return bar.totalSlack
  }
}
