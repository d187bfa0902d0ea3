/*
 * Loads the start of a baseline bar as HTML: the base class is given START_HTML_SPEC, and the
 * value hook formats the helper's start value. Because it calls helper.start, a milestone shows
 * its milestone time here rather than the stored start, so this text matches the start time
 * loader's value.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.attributes.TimeAttributeUtils
import com.almworks.structure.gantt.baseline.BaselineBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.datetime.DateTimeFormatter
import com.atlassian.jira.datetime.DateTimeFormatterFactory

class BaselineBarStartHtmlAttributeLoader(
    ganttId: Long,
    specParams: SpecParams?,
    config: Config<*>,
    zoneProvider: CurrentUserZoneProvider,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper,
    formatterFactory: DateTimeFormatterFactory,
    helper: BaselineBarAttributeHelper,
) : AbstractBaselineBarTimeAttributeLoader<String>(
    ganttId,
    GanttAttributeSpecs.START_HTML_SPEC,
    specParams,
    config,
    zoneProvider,
    rowMapperFactory,
    barMapper,
    helper,
) {

    /**
     * Built once in the constructor for the logged-in user, and then reused for every bar this
     * loader formats.
     */
    private val formatter: DateTimeFormatter = formatterFactory.formatter().forLoggedInUser()

    /**
     * The Long from helper.start, taken in the base class's myViewZone, goes with isDateOnly and
     * the formatter to formatTimeHtml.
     */
    override fun getBaselineValue(baselineBar: BaselineBar): String =
        TimeAttributeUtils.formatTimeHtml(helper.start(baselineBar, myViewZone), isDateOnly, formatter)
}
