/*
 * Gives progress from resolution alone: a resolved task is complete and any other task has not
 * started. TaskProgressLoaderFactory uses it as the CE provider beside the time-tracking loader.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.google.common.collect.Sets

class ResolvedTaskProgressLoader(
    config: EstimationSettings,
    spec: AttributeSpec<Number>,
    globalTrail: TrailItemSet
) : ProgressSpecAwareTaskProgressAttributeLoader(config, spec, globalTrail) {

    /**
     * This can be null when the settings define no custom estimate.
     */
    private val customEstimateSpec = config.readFormattedCustomEstimateSpec()

    /**
     * The context is not read, so the only possible results are 1.0 and 0.0.
     */
    override fun calculateTaskProgress(resolved: Boolean, context: AttributeLoaderContext) = if (resolved) 1.0 else 0.0

    override fun getCachingStrategy() = AttributeCachingStrategy.MAY

    /**
     * The custom estimate spec is added as a dependency only when the settings define one;
     * otherwise the parent's set is used unchanged.
     */
    override fun getAttributeDependencies(): Set<AttributeSpec<*>?> =
        Sets.union(super.getAttributeDependencies(), customEstimateSpec?.let { setOf(it) } ?: emptySet())
}
