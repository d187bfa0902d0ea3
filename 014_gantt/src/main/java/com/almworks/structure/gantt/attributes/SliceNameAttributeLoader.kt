/*
 * Gives each Gantt bar the name from the config parameters of its row, through the shared bar
 * attribute loader.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class SliceNameAttributeLoader(ganttId: Long, specParams: SpecParams, config: Config<*>, rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper)
  : GanttBarAttributeLoader<String>(ganttId, GanttAttributeSpecs.SLICE_NAME_SPEC, specParams, config, rowMapperFactory, barMapper) {
  /**
   * Only the bar's row id is used for the lookup in the inherited myConfig; the context and
   * allBars play no part.
   */
  override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>) = myConfig.getParams(bar.rowId).name
}
