/*
 * Produces a localized label for bars on the critical path and no value for the rest, resolving
 * the text through the current user's i18n provider.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class CriticalPathTextAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper,
    private val i18nProvider: I18nProvider
) : GanttBarAttributeLoader<String>(
    ganttId,
    GanttAttributeSpecs.CRITICAL_PATH_TEXT_SPEC,
    specParams,
    config,
    rowMapperFactory,
    barMapper
) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String? {
        // The label is looked up for every bar, critical or not. A non-critical bar then yields
        // null, so only critical bars get text.
        val text = i18nProvider.forCurrentUser().getText("s.gantt.column.critical")
        return if (bar.isCriticalPath) text else null
    }
}
