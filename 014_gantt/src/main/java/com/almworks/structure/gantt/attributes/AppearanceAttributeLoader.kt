/*
 * Builds the appearance value of a bar from its row's config params. Group bars get null. Id "-1"
 * means a custom colour, returned with a leading '#'. Any other id is looked up as a translated
 * text, and the id 0 text is used when the lookup gives no translation or when id "6" is used
 * while NEW_CRITICAL_PATH is off.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature

class AppearanceAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper,
        private val i18nProvider: I18nProvider,
        private val ganttDarkFeatures: GanttDarkFeatures
) : GanttBarAttributeLoader<String>(ganttId, GanttAttributeSpecs.APPEARANCE_SPEC, specParams, config, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): String? {
        if (bar.barType == BarType.GROUP) return null

        // A row with no appearanceId param is treated as id "0".
        val barColorId = myConfig.getParams(bar.rowId).getString("appearanceId", "0")!!

        if ("-1" == barColorId) {
            val customColor = myConfig.getParams(bar.rowId).getString("appearanceCustomColor", "FFFFFF")!!
            // For example, "FF8800" becomes "#FF8800", and "#FF8800" is kept as it is.
            return if (customColor.startsWith('#')) customColor else '#' + customColor
        }

        val i18n = i18nProvider.forCurrentUser()
        val value = i18n.getText("s.gantt.column.appearance.colour+" + barColorId)

        // A value that still starts with the key prefix is treated as having no translation.
        return if (barColorId == "6" && !ganttDarkFeatures.isEnabled(GanttFeature.NEW_CRITICAL_PATH) || value.startsWith("s.gantt"))
            i18n.getText("s.gantt.column.appearance.colour+0")
        else value
    }
}
