/*
 * Exposes a bar's leveling delay as a Long attribute value, but only for task bars. Every other
 * bar type yields null, so the attribute stays empty for them even when such a bar carries a
 * delay.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class LevelingDelayAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Long>(ganttId, GanttAttributeSpecs.LEVELING_DELAY_SPEC, specParams, config, rowMapperFactory, barMapper) {
    /**
     * The context and allBars arguments are not read here, so the value depends on this one bar
     * alone.
     */
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? {
        val delay = bar.levelingDelay
        return if (bar.barType == BarType.TASK) delay else null
    }
}
