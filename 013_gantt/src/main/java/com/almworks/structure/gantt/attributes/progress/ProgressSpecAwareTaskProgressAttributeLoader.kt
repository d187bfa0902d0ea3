package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader
import com.almworks.structure.gantt.estimate.EstimationSettings
import java.util.EnumSet

/**
 * A task's progress (0..1): the slice's progress attribute (percents) when one is configured, else what the subclass
 * makes of the task's resolution and its time data.
 */
abstract class ProgressSpecAwareTaskProgressAttributeLoader(
    protected val config: EstimationSettings,
    spec: AttributeSpec<Number>,
    private val globalTrail: TrailItemSet
) : AbstractDerivedAttributeLoader<Number>(spec) {
    /**
     * Read once when the loader is built; a change of the slice's progress attribute takes effect
     * only with a new loader.
     */
    private val progressSpec: AttributeSpec<Number>? = config.readProgressSpec()

    protected abstract fun calculateTaskProgress(resolved: Boolean, context: AttributeLoaderContext): Double

    override fun getGlobalTrail(): TrailItemSet = globalTrail

    override fun loadValue(context: DerivedAttributeContext): AttributeValue<Number>? {
        if (progressSpec != null) {
            // A missing progress value counts as 0; after scaling, the result is clamped, so
            // out-of-range input gives 0 or 1.
            val progress = context.getDependencyAttributeValue(progressSpec).value(0.0).toDouble() * SCALE_PERCENTS_MULTIPLIER
            return AttributeValue.of(progress.coerceIn(0.0, 1.0))
        }
        // A task counts as resolved only when its resolution date is positive; a missing date
        // means unresolved.
        val resolved = context.getDependencyAttributeValue(RESOLUTION_DATE_SPEC).value(0L) > 0
        // read through the single-row adapter (TaskProgressLoaderFactory), whose context is a row's
        return AttributeValue.of(calculateTaskProgress(resolved, context as AttributeLoaderContext))
    }

    /**
     * The progress attribute is a dependency only when configured; the resolution date always is,
     * since the subclass needs it.
     */
    override fun getAttributeDependencies(): Set<AttributeSpec<*>?> =
        if (progressSpec != null) setOf(progressSpec, RESOLUTION_DATE_SPEC) else setOf(RESOLUTION_DATE_SPEC)

    override fun getContextDependencies(): Set<AttributeContextDependency> = EnumSet.of(AttributeContextDependency.STRUCTURE)
}
