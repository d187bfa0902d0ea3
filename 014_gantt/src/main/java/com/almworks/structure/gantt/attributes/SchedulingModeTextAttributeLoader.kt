/*
 * Supplies a localized text per Gantt bar that names how the bar is scheduled. The inherited bar
 * loader calls getGanttValue for each bar, and the result depends only on two of the bar's flags.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class SchedulingModeTextAttributeLoader(
  ganttId: Long,
  specParams: SpecParams,
  config: Config<*>,
  rowMapperFactory: RowMapperFactory,
  barMapper: GanttBarMapper,
  private val i18nProvider: I18nProvider
) :
  GanttBarAttributeLoader<String>(ganttId, GanttAttributeSpecs.SCHEDULING_MODE_TEXT_SPEC, specParams, config, rowMapperFactory, barMapper) {
  /**
   * The text is looked up through forCurrentUser on every call, so its language follows the user
   * the load runs for.
   */
  override fun getGanttValue(
    bar: GanttBar,
    context: AttributeLoaderContext,
    allBars: LongObjMap<GanttBar>
  ): String =
    i18nProvider.forCurrentUser().run {
      // Sprint use is checked first, so a bar that is both sprint-scheduled and manual gets the
      // agile text, not the manual one.
      if (bar.isSprintUsed) {
        getText("s.gantt.task-details.scheduling.agile")
      } else {
        if (bar.isManual) {
          getText("s.gantt.task-details.scheduling.manual")
        } else {
          getText("s.gantt.task-details.scheduling.auto")
        }
      }
    }
}
