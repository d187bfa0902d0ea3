/*
 * Shows a localized scheduling-error label for bars that have at least one scheduling conflict and
 * null for the rest. The text comes from the I18nProvider in the current user's locale.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class SchedulingErrorTextAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper,
        private val i18nProvider: I18nProvider
) : GanttBarAttributeLoader<String>(ganttId, GanttAttributeSpecs.SCHEDULING_ERROR_TEXT_SPEC, specParams, config, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String? {
        val i18n = i18nProvider.forCurrentUser()
        // The label is looked up for every bar, including bars without conflicts whose result is
        // then discarded. Its content does not depend on which conflicts the bar has.
        val text = i18n.getText("s.gantt.column.schedulingError")
        return if (bar.schedulingConflicts.isNotEmpty()) text else null
    }
}
