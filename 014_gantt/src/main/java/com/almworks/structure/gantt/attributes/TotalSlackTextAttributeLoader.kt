/*
 * Renders a Gantt bar's total slack as text under the total-slack text spec. The millisecond value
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

class TotalSlackTextAttributeLoader(
  ganttId: Long,
  specParams: SpecParams,
  config: Config<*>,
  rowMapperFactory: RowMapperFactory,
  barMapper: GanttBarMapper,
  val durationHelper: GanttDurationHelper
) : GanttBarAttributeLoader<String>(
  ganttId,
  GanttAttributeSpecs.TOTAL_SLACK_TEXT_SPEC,
  specParams,
  config,
  rowMapperFactory,
  barMapper
) {
  override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String {
    // The absolute value is formatted, so the sign is added only by the next line.
    val duration: String = durationHelper.formatDuration(Duration.ofMillis(Math.abs(bar.totalSlack)))
    // Values above -60000 ms print unsigned, so -59999 shows plain; -90000 becomes "-(" plus the
    // formatted ninety seconds plus ")".
    return if (bar.totalSlack > -60000L) duration else "-($duration)"
  }
}
