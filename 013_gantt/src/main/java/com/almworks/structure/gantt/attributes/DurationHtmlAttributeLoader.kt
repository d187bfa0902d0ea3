/*
 * Formats a gantt bar's duration as text: another loader supplies the value in milliseconds, and
 * the duration helper turns it into a display string.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.services.GanttDurationHelper
import java.time.Duration

class DurationHtmlAttributeLoader(
    private val attributeLoader: GanttBarAttributeLoader<Long>,
    private val durationHelper: GanttDurationHelper,
    ganttId: Long,
    attributeSpec: AttributeSpec<String>,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper
) : GanttBarAttributeLoader<String>(ganttId, attributeSpec, specParams, config, rowMapperFactory, barMapper) {

    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar?>): String? {
        // A null from the wrapped loader stays null; otherwise the Long is read as milliseconds,
        // so 3600000 becomes a one-hour Duration before formatting.
        return attributeLoader.getGanttValue(bar, context, allBars)?.let {
            durationHelper.formatDuration(Duration.ofMillis(it))
        }
    }
}
