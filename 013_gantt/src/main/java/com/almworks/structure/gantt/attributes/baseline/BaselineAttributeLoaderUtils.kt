/*
 * Reads the "baselineRef" object from attribute spec parameters and uses its "id" and "name"
 * entries to pick a BaselineInfo for a gantt. It also builds the trail that tells what a loaded
 * value depends on. findBaseline and baselineGlobalTrail both use the extract functions, and
 * baselineGlobalTrail takes the result of findBaseline, so the trail names either the baseline
 * found or the name that was asked for.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.BaselineManagerInternal

fun extractBaselineId(spec: AttributeSpec<*>): Long? = extractBaselineId(spec.params)

/**
 * Returns null when the params have no "baselineRef" object, so a spec without a reference never
 * reaches the id lookup.
 */
fun extractBaselineId(specParams: SpecParams): Long? {
    val baselineRef = specParams.getObject("baselineRef")?.asImmutableMap() ?: return null
    return StructureUtil.getSingleParameterLong(baselineRef, "id")
}

fun extractBaselineName(spec: AttributeSpec<*>): String? = extractBaselineName(spec.params)

fun extractBaselineName(specParams: SpecParams): String? {
    val baselineRef = specParams.getObject("baselineRef")?.asImmutableMap() ?: return null
    return StructureUtil.getSingleParameter(baselineRef, "name")
}

/**
 * The id wins only if get succeeds and the baseline's ganttId equals ganttId. An id that points to
 * another gantt's baseline, or any exception from get, falls through to the name lookup, and with
 * no name the result is null.
 */
fun BaselineManagerInternal.findBaseline(ganttId: Long, spec: AttributeSpec<*>): BaselineInfo? {
    val baselineId = extractBaselineId(spec)
    val baselineName = extractBaselineName(spec)

    if (baselineId != null) {
        try {
            val baseline = get(baselineId)
            if (baseline.ganttId == ganttId) return baseline
        } catch (e: Exception) {
            // falls back to the lookup by name below
        }
    }
    // the newest baseline of this gantt with the given name
    return baselineName?.let { name ->
        list(ganttId)
            .filter { it.name == name }
            .maxByOrNull { it.createdAt }
    }
}

/**
 * A found baseline comes first and gives a trail on its id and gantt; failing that, a name in the
 * spec gives a trail on that name; with neither the trail is NONE.
 */
fun baselineGlobalTrail(attributeSpec: AttributeSpec<*>, baselineInfo: BaselineInfo?): TrailItemSet {
    val specBaselineName = extractBaselineName(attributeSpec)
    return if (baselineInfo != null)
        TrailItemSet.of(ServerGanttIdFactory.baseline(baselineInfo.id, baselineInfo.ganttId))
    else if (specBaselineName != null)
        TrailItemSet.of(ServerGanttIdFactory.baselineName(specBaselineName))
    else
        TrailItemSet.None.NONE
}
