/*
 * Builds a single-row loader that answers undefined for every row whatever the row or context. It
 * still reports the attribute spec, a global trail built from the spec and the baseline info, and
 * a dependency on the structure context.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.structure.gantt.baseline.BaselineInfo
import java.util.EnumSet

/**
 * Loader whose value is always undefined
 */
class InvalidBaselineAttributeLoader<T>(
    private val spec: AttributeSpec<T>,
    baselineInfo: BaselineInfo?
) : SingleRowAttributeLoader<T> {

    /**
     * The trail is built once, here, from the spec and the baseline info, which may be null, and
     * the same set is returned on each getGlobalTrail call.
     */
    private val trail: TrailItemSet = baselineGlobalTrail(spec, baselineInfo)
    /**
     * The set holds just STRUCTURE and is built once, so each getContextDependencies call returns
     * this same set.
     */
    private val contextDeps = EnumSet.of(AttributeContextDependency.STRUCTURE)

    override fun getAttributeSpec() = spec
    override fun loadValue(row: StructureRow, context: SingleRowAttributeContext): AttributeValue<T> =
        AttributeValue.undefined()

    override fun getGlobalTrail(): TrailItemSet = trail

    override fun getContextDependencies(): Set<AttributeContextDependency> = contextDeps

}
