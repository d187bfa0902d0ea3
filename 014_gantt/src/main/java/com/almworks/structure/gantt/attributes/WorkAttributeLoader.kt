/*
 * Reports each bar's estimate as the value of the work attribute and leaves group bars without a
 * value.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class WorkAttributeLoader(ganttId: Long, specParams: SpecParams, config: Config<*>, rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper)
  : GanttBarAttributeLoader<Long>(ganttId, GanttAttributeSpecs.WORK_SPEC, specParams, config, rowMapperFactory, barMapper) {


  override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? {
    val estimate = bar.estimate
    // A group bar gives null even when it carries an estimate. Any other bar type passes its
    // estimate through unchanged, and that estimate may itself be null.
    return when (bar.barType != BarType.GROUP) {
      true -> estimate
      else -> null
    }
  }
}
