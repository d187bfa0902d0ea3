/*
 * Loads the work attribute of gantt rows as a duration in milliseconds. Each row id is mapped
 * through a row mapper, and the mapped row's slice parameters pick an estimate provider. That
 * provider's progress estimate, or its default estimate, becomes the value, while group rows
 * always get zero. Providers are built once per attribute context and cached under a shared key.
 * The attribute dependencies are the union of the attributes each slice's provider requires.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.GanttGroupAwareLoader
import com.almworks.structure.gantt.attributes.RowMapperAwareAttributeLoader
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.estimate.ConfigDependentProviderFactory
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.util.getContextValue
import java.time.Duration
import java.util.EnumSet

open class GanttWorkLoader(
    config: Config<*>,
    private val rowMapperFactory: RowMapperFactory,
    estimateProviderFactory: ConfigDependentProviderFactory<EstimateProvider<*>>,
    assemblyProvider: GanttAssemblyProvider,
    idFactory: GanttIdFactory,
    ganttId: StructureGanttId,
    spec: AttributeSpec<Number>
) : GanttGroupAwareLoader<Number>(assemblyProvider, idFactory, ganttId, spec), RowMapperAwareAttributeLoader {
    internal val config: Config<*> = config

    companion object {
        /**
         * Shared constant returned for every group row.
         */
        private val ZERO = AttributeValue.of<Number>(0L)
    }

    /**
     * Computed once at construction. A provider is created for each slice's estimation settings
     * only to collect its required attributes, and the set merges duplicates across slices.
     */
    private val dependencies: Set<AttributeSpec<*>> = config
        .mapSliceParams { params, _ -> config.getEstimationSettings(params) }
        .asSequence()
        .map { estimateProviderFactory.createProvider(it) }
        .flatMap { it.getRequiredAttributesList().asSequence() }
        .toSet()

    internal val estimateProviderFactory: ConfigDependentProviderFactory<EstimateProvider<*>> = estimateProviderFactory
    override fun loadTaskValue(context: SingleRowAttributeContext): AttributeValue<Number> {
        val (mappedRowId, estimateProvider) = resolveRowContext(context)

        if (estimateProvider == null) {
            return AttributeValue.undefined()
        }

        return loadTaskWork(mappedRowId, estimateProvider, context)
    }

    override fun loadGroupValue(context: AttributeLoaderContext): AttributeValue<Number> {
        return ZERO
    }

    /**
     * Returns the mapped row id together with the provider for that row's slice parameters. The
     * provider is null when the parameters have no entry in the provider map; callers treat this
     * as an undefined value.
     */
    protected fun resolveRowContext(context: SingleRowAttributeContext): Pair<Long, EstimateProvider<*>?> {
        val estimateProviders = getEstimateProviders(context)
        val rowMapper = getRowMapper(rowMapperFactory, context)
        val row = context.row
        // Config params are looked up by the mapped id, not the raw row id from the context.
        val mappedRowId = rowMapper.mapRow(row.rowId)
        val rowParams = config.getParams(mappedRowId)
        val estimateProvider = estimateProviders[rowParams]
        return mappedRowId to estimateProvider
    }

    @Suppress("UNCHECKED_CAST")
    protected fun loadTaskWork(
        mappedRowId: Long,
        estimateProvider: EstimateProvider<*>,
        context: SingleRowAttributeContext
    ): AttributeValue<Number> {
        val estimates = estimateProvider.getEstimates(
            mappedRowId,
            ContextAttributeValuesAdapter(context)
        )
        // orElseGet yields an untyped value, so it is cast to Duration. For example, a two-hour
        // estimate becomes 7200000 milliseconds.
        val progressEstimate =
            estimates.progressEstimate.orElseGet { estimateProvider.defaultEstimate } as Duration

        return AttributeValue.of(progressEstimate.toMillis())
    }

    /**
     * Built lazily on the first row loaded in a context and reused under ESTIMATE_PROVIDERS_KEY
     * for later rows, so providers are not recreated per row.
     */
    private fun getEstimateProviders(context: SingleRowAttributeContext): Map<SliceParams, EstimateProvider<*>> =
        context.getContextValue(ESTIMATE_PROVIDERS_KEY) {
            config.associateSliceParams { sliceParams -> estimateProviderFactory.createProvider(config.getEstimationSettings(sliceParams)) }
        }

    override fun getCachingStrategy(): AttributeCachingStrategy = AttributeCachingStrategy.MAY

    /**
     * Values depend on the structure context, matching the row mapping and slice lookup done per
     * row.
     */
    override fun getContextDependencies(): EnumSet<AttributeContextDependency> =
        EnumSet.of(AttributeContextDependency.STRUCTURE)

    override fun getAttributeDependencies(): Set<AttributeSpec<*>> = dependencies

    override fun isWholeForestDependent(): Boolean = true
}
