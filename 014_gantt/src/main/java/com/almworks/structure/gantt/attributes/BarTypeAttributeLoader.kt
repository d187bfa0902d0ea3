/*
 * Loads a text column that names each bar's type, localized for the current user. It builds a
 * message key from the bar type's enum name, and the gantt bar loader base handles the spec,
 * configuration and mappers.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class BarTypeAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper,
    private val i18nProvider: I18nProvider
) : GanttBarAttributeLoader<String>(
    ganttId,
    GanttAttributeSpecs.BAR_TYPE_SPEC,
    specParams,
    config,
    rowMapperFactory,
    barMapper
) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String =
        i18nProvider.forCurrentUser().getText("s.gantt.column.bar-type.+${bar.barType.name}+.title")
}
