/*
 * Builds the single-row task progress loader for one Gantt from the estimation settings. The
 * result is a DelegatingTaskProgressLoader that holds two alternatives: a time-tracking loader
 * (TT) and a resolved-only loader (CE), each adapted to SingleRowAttributeLoader. The delegating
 * loader also receives the settings and a trail for this Gantt. Each builder calls ganttTrail
 * again, so every loader gets its own trail set for the same Gantt id and id factory.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.composition.AttributeLoaderAdapter
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.estimate.AbstractConfigDependentProviderFactory
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.util.GanttAttributeUtils

class TaskProgressLoaderFactory(
    private val idFactory: GanttIdFactory,
    private val gantt: IGantt,
    private val spec: AttributeSpec<Number>
) : AbstractConfigDependentProviderFactory<SingleRowAttributeLoader<Number>>() {
    /**
     * Both alternatives are built now, together with the settings, so the delegating loader gets
     * every provider it might use.
     */
    override fun createDelegatingProvider(config: EstimationSettings): SingleRowAttributeLoader<Number> {
        return DelegatingTaskProgressLoader(
            config,
            spec,
            createTTProvider(config),
            createCEProvider(config),
            GanttAttributeUtils.ganttTrail(
                gantt.id,
                idFactory
            )
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun createTTProvider(config: EstimationSettings): SingleRowAttributeLoader<Number> {
        // adapt needs a class token for the target interface, and singleRowLoaderType supplies it
        // for Number.
        val singleRowLoader =
            AttributeLoaderAdapter.adapt(createTTLoader(config), singleRowLoaderType<Number>())
        // The unchecked cast narrows the adapter result to the Number-typed loader that this
        // override must return.
        return singleRowLoader as SingleRowAttributeLoader<Number>
    }

    @Suppress("UNCHECKED_CAST")
    override fun createCEProvider(config: EstimationSettings): SingleRowAttributeLoader<Number> {
        // This works the same way as createTTProvider, but it wraps a ResolvedTaskProgressLoader,
        // so progress is only 0.0 or 1.0.
        return AttributeLoaderAdapter.adapt(
            ResolvedTaskProgressLoader(
                config,
                spec,
                GanttAttributeUtils.ganttTrail(
                    gantt.id,
                    idFactory
                )
            ),
            singleRowLoaderType<Number>()
        ) as SingleRowAttributeLoader<Number>
    }

    /**
     * The return type is the shared parent class, which keeps the TT path compatible with the CE
     * loader that it is adapted beside.
     */
    private fun createTTLoader(config: EstimationSettings): ProgressSpecAwareTaskProgressAttributeLoader {
        val trail: TrailItemSet =
            GanttAttributeUtils.ganttTrail(
                gantt.id,
                idFactory
            )
        // The Gantt itself is passed in so the loader can scope its task work spec to this Gantt.
        return TimeTrackingTaskProgressLoader(
            gantt,
            config,
            spec,
            trail
        )
    }
}
