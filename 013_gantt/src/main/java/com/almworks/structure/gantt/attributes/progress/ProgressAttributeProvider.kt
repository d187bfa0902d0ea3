/*
 * Supplies numeric loaders for the gantt progress, work and ratio attributes, picking one by the
 * spec id. createAttributeLoader drops unsupported ids, checks the license and resolves the gantt
 * id. The ratio and task work progress loaders are then built directly. All other ids mark the
 * loader as not cacheable, read the gantt's slice config, validate the specs that config refers
 * to, and build a loader from it. For task progress, SlicedTaskProgressLoader keeps one loader per
 * slice params and sends each row to the loader of that row's slice.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.GanttAwareLoaderFactory
import com.almworks.structure.gantt.attributes.GanttIdAwareLoaderProvider
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttServiceProviderManager
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.config.SlicesProvider
import com.almworks.structure.gantt.estimate.ConfigDependentProviderFactory
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.gantt.StructureGanttMapping
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.util.GanttAttributeUtils

/**
 * Ids this provider answers; createAttributeLoader returns null for any other id before doing
 * license or id work.
 */
private val SUPPORTED_SPECS = setOf(
    "gantt.progressInternal",
    "gantt.taskProgress",
    "gantt.taskWorkProgress",
    "gantt.taskWork",
    "gantt-ratio"
)

class ProgressAttributeProvider(
    private val ganttAssemblyProvider: GanttAssemblyProvider,
    structureGanttMapping: StructureGanttMapping,
    private val slicesProvider: SlicesProvider<*>,
    private val estimateProviderFactory: ConfigDependentProviderFactory<EstimateProvider<*>>,
    private val attributeSpecValidator: AttributeSpecValidator,
    private val licenseManager: GanttLicenseManager,
    private val rowMapperFactory: RowMapperFactory,
    private val idFactory: GanttIdFactory,
    private val ganttAwareLoaderFactory: GanttAwareLoaderFactory,
    private val ganttManager: GanttManager,
    private val ganttDarkFeatures: GanttDarkFeatures,
    private val ganttServiceProviderManager: GanttServiceProviderManager<*, Gantt, *>,
    private val sandboxAttributesProvider: SandboxAttributesProvider
) : GanttIdAwareLoaderProvider(structureGanttMapping) {
    // Used only to report a GanttException thrown while reading a gantt's config.
    private val logger by logger()

    override fun createAttributeLoader(attributeSpec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
        if (attributeSpec.id !in SUPPORTED_SPECS) {
            return null
        }
        // Loaders built below get this NUMBER-format spec, while the invalid-configuration
        // placeholders receive the original spec.
        val supportedSpec = attributeSpec.`as`(ValueFormat.NUMBER)

        // When unlicensed, every supported id gets a placeholder loader rather than null.
        if (!licenseManager.isLicensed) {
            return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec)
        }

        // If no gantt id can be resolved from the dark features, context and spec, a placeholder
        // loader is returned.
        val ganttId = resolveGanttId(ganttDarkFeatures, context, attributeSpec).orElse(null) ?: return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec)

        // These two loaders are created before mustNotCacheLoader and without reading the slice
        // config or the gantt.
        if (attributeSpec.`is`("gantt-ratio")) {
            return SumsRatioLoader(supportedSpec)
        } else if (attributeSpec.`is`("gantt.taskWorkProgress")) {
            return TaskWorkProgressLoader(supportedSpec, ganttId)
        } else {
            // The branches below build loaders from the slice config read next, so the context is
            // told not to cache the resulting loader.
            context.mustNotCacheLoader()

            val mainGanttId = ganttId.ganttId
            try {
                val config = slicesProvider.get(mainGanttId)
                // A config that refers to any invalid estimate or progress spec yields a
                // placeholder instead of a loader.
                if (!validateDependentSpecs(config)) {
                    return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec)
                }

                // A gantt id with no gantt behind it also yields a placeholder.
                val gantt = ganttManager.getGantt(mainGanttId).orElse(null) ?: return GanttAttributeUtils.getTemporaryLoaderForInvalidConfiguration(attributeSpec)

                return when {
                    attributeSpec.`is`("gantt.taskProgress") -> {

                        val taskProgressLoaderFactory =
                            TaskProgressLoaderFactory(idFactory, gantt as IGantt, supportedSpec)

                        // Builds one task progress loader per slice and adds the main gantt's
                        // trail to the composite's global trail.
                        SlicedTaskProgressLoader.create(
                            taskProgressLoaderFactory, config, supportedSpec,
                            GanttAttributeUtils.ganttTrail(mainGanttId, idFactory)
                        )
                    }
                    // This must stay above the plain taskWork branch: `when` takes the first
                    // match, so moving it down would give sandbox gantts a GanttWorkLoader.
                    attributeSpec.`is`("gantt.taskWork") && gantt.type == GanttType.SANDBOX -> {
                        val serviceProvider = ganttServiceProviderManager.getServiceProvider(gantt)
                        GanttSandboxWorkLoader(
                            config,
                            rowMapperFactory,
                            estimateProviderFactory,
                            ganttAssemblyProvider,
                            idFactory,
                            ganttId,
                            supportedSpec,
                            serviceProvider.itemIdResolver, sandboxAttributesProvider
                        )
                    }
                    attributeSpec.`is`("gantt.taskWork") -> {
                        GanttWorkLoader(
                            config,
                            rowMapperFactory,
                            estimateProviderFactory,
                            ganttAssemblyProvider,
                            idFactory,
                            ganttId,
                            supportedSpec
                        )
                    }
                    // Progress loading is delegated to ProgressLoaderFactory, which gets the
                    // resolved gantt id and the numeric spec.
                    attributeSpec.`is`("gantt.progressInternal") -> {
                        val progressLoaderFactory = ProgressLoaderFactory(ganttAssemblyProvider, idFactory, ganttAwareLoaderFactory)
                        progressLoaderFactory.createProgressLoader(ganttId, supportedSpec)
                    }
                    else -> {
                        null
                    }
                }

            } catch (error: GanttException) {
                // A config lookup failure is logged and gives null, not the placeholder loader
                // used for other invalid cases.
                logger.error("Unable to get config for gantt: $mainGanttId", error)
                return null
            }
        }
    }

    // Every configured custom estimate and progress attribute must be a valid configurable spec
    private fun validateDependentSpecs(ganttConfig: Config<*>): Boolean {
        // A slice's custom estimate spec counts only when its useCustomEstimate flag is true;
        // otherwise that slice maps to null.
        val customEstimateSpecs = ganttConfig.mapSliceParams { sliceParams, _ ->
            sliceParams.getAttribute("customEstimateSpec").takeIf {
                sliceParams.getBoolean("useCustomEstimate", false)
            }
        }
        // Each slice's progressSpec is read in NUMBER format and may be null when absent.
        val progressSpecs = ganttConfig.mapSliceParams { sliceParams, _ ->
            sliceParams.getAttribute("progressSpec", ValueFormat.NUMBER)
        }
        // Nulls are dropped before checking, and all() on an empty sequence is true. For example,
        // one slice with useCustomEstimate false and no progressSpec gives two nulls, nothing left
        // to check, and a result of true.
        return (customEstimateSpecs.asSequence() + progressSpecs.asSequence())
            .filterNotNull()
            .all(attributeSpecValidator::isValidConfigurableSpec)
    }

    // Composite loader that holds one single-row loader per slice params and delegates each row to
    // the loader for that row's slice.
    private class SlicedTaskProgressLoader(
        spec: AttributeSpec<Number>,
        loaders: Collection<SingleRowAttributeLoader<Number>>,
        private val config: Config<*>,
        private val loaderMap: Map<SliceParams, SingleRowAttributeLoader<Number>>,
        private val additionalGlobalTrail: TrailItemSet
    ) : CompositeAttributeLoader<Number, SingleRowAttributeLoader<Number>>(spec, loaders)
        , SingleRowAttributeLoader<Number> {
        /**
         * Marked as depending on the whole forest, since a row's slice and so its loader come from
         * the config rather than the row alone.
         */
        override public fun isWholeForestDependent(): Boolean {
            return true
        }

        override fun getGlobalTrail(): TrailItemSet {
            // The extra trail passed to create is merged with the trails the composite gathers
            // from its child loaders.
            return additionalGlobalTrail.union(super<CompositeAttributeLoader<Number, SingleRowAttributeLoader<Number>>>.getGlobalTrail())
        }

        override fun loadValue(row: StructureRow, context: SingleRowAttributeContext): AttributeValue<Number>? {
            // A row whose slice params have no entry in loaderMap gets a null value.
            val sliceParams = config.getParams(row.rowId)
            return loaderMap[sliceParams]?.loadValue(row, context)
        }

        companion object {
            /**
             * Maps every slice params of the config to a loader built from that slice's effective
             * estimation settings; the same map supplies both the composite's children and the
             * dispatch table.
             */
            fun create(
                taskProgressLoaderFactory: TaskProgressLoaderFactory,
                config: Config<*>,
                spec: AttributeSpec<Number>,
                additionalGlobalTrail: TrailItemSet
            ) = config.associateSliceParams { sliceParams ->
                val effectiveSettings = config.getEstimationSettings(sliceParams!!)
                // Each slice gets its own loader, so slices with different estimation settings
                // compute progress separately.
                taskProgressLoaderFactory.createProvider(effectiveSettings)
            }.let { loaderMap ->
                SlicedTaskProgressLoader(spec, loaderMap.values, config, loaderMap, additionalGlobalTrail)
            }
        }
    }
}
