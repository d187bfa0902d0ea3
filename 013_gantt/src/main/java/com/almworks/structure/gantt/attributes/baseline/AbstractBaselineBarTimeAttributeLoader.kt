/*
 * Base for loaders that show a Gantt bar's time value as recorded in a baseline rather than in the
 * live schedule. For each bar it takes a map from row id to baseline bar, which the helper merges
 * from all of the chart's bars and the base structure, and it reuses that map through the
 * attribute context. It then passes the matching baseline bar to the subclass's getBaselineValue.
 * Rows that are missing from the baseline or marked as in backlog get no value.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.attributes.GanttTimeAttributeLoader
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.baseline.BaselineBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.util.getContextValue

abstract class AbstractBaselineBarTimeAttributeLoader<T>(ganttId: Long,
                                                        spec: AttributeSpec<T>,
                                                        specParams: SpecParams?,
                                                        config: Config<*>,
                                                        zoneProvider: CurrentUserZoneProvider,
                                                        rowMapperFactory: RowMapperFactory,
                                                        barMapper: GanttBarMapper,
                                                        protected val helper: BaselineBarAttributeHelper)
    : GanttTimeAttributeLoader<T>(ganttId, spec, specParams, config, zoneProvider, rowMapperFactory, barMapper) {

    /**
     * Joins the baseline's own trail with the inherited one, so the value depends on both the
     * baseline and the live Gantt data.
     */
    override fun getGlobalTrail(): TrailItemSet {
        return baselineGlobalTrail(attributeSpec, helper.baselineInfo).union(super.getGlobalTrail())
    }

    /**
     * The id is built from the baseline id and name, and ganttId is ignored; for example, id 5 and
     * name Q1 give "baseline-5-Q1". With null params, both parts render as "null".
     */
    override fun getSourceId(ganttId: Long?, specParams: SpecParams?) =
        "baseline-${specParams?.let { extractBaselineId(it) }}-${specParams?.let { extractBaselineName(it) }}"

    open override fun getGanttValue(bar: GanttBar,
                       context: AttributeLoaderContext,
                       allBars: LongObjMap<GanttBar>): T? {
        val mergedBaseline: Map<Long, BaselineBar> = getMergedBaseline(allBars, context)
        // A bar that is absent from the merged map, or present but in backlog, returns null, so
        // getBaselineValue only ever receives a usable baseline bar.
        val baselineBar = mergedBaseline[bar.rowId]?.takeUnless { it.isInBacklog } ?: return null

        return getBaselineValue(baselineBar)
    }

    abstract fun getBaselineValue(baselineBar: BaselineBar): T

    // The merged baseline is computed once per baseline and cached in the attribute context
    private fun getMergedBaseline(allBars: LongObjMap<GanttBar>, context: AttributeLoaderContext) = (context as AttributeContext).getContextValue("gantt.mergedBaseline-${helper.baselineInfo.id}") {
            helper.merge(allBars.values(), context.baseStructureId)
    } as Map<Long, BaselineBar>
}
