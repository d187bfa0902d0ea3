/*
 * Renders a Gantt bar's free slack as text under the free-slack text spec. The millisecond value
 * is formatted by the injected GanttDurationHelper, and slack of minus one minute or lower gets a
 * wrapped minus sign.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.services.GanttDurationHelper
import java.time.Duration

class FreeSlackTextAttributeLoader(
  ganttId: Long,
  specParams: SpecParams,
  config: Config<*>,
  rowMapperFactory: RowMapperFactory,
  barMapper: GanttBarMapper,
  val durationHelper: GanttDurationHelper
) : GanttBarAttributeLoader<String>(
  ganttId,
  GanttAttributeSpecs.FREE_SLACK_TEXT_SPEC,
  specParams,
  config,
  rowMapperFactory,
  barMapper
) {
  override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String {
    // Only the absolute value is formatted, so the sign comes solely from the next line.
    val duration: String = durationHelper.formatDuration(Duration.ofMillis(Math.abs(bar.freeSlack)))
    // Anything above -60000 ms prints unsigned, so -30000 shows plain; -120000 becomes "-(" plus
    // the formatted two minutes plus ")".
    return if (bar.freeSlack > -60000L) duration else "-($duration)"
  }
}
