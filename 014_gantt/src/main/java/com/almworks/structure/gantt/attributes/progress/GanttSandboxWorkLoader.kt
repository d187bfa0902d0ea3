/*
 * Computes a task's work in milliseconds like the base work loader, but lets sandbox bar
 * attributes override it. preload first runs the base preload, then fetches the sandbox attribute
 * map for this gantt once and stores it in the attribute context. loadTaskValue resolves the row's
 * mapped id and estimate provider, looks up the row's gantt item in that map, and uses the sandbox
 * estimate when one applies; otherwise it falls back to the normal estimate path.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.ClearAttributeFlag
import com.almworks.structure.gantt.attributes.InternalBarAttributes
import com.almworks.structure.gantt.attributes.RowMapperAwareAttributeLoader
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.attributes.hasClearFlag
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.estimate.ConfigDependentProviderFactory
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

class GanttSandboxWorkLoader(
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    estimateProviderFactory: ConfigDependentProviderFactory<EstimateProvider<*>>,
    assemblyProvider: GanttAssemblyProvider,
    idFactory: GanttIdFactory,
    ganttId: StructureGanttId,
    val spec: AttributeSpec<Number>,
    private val ganttItemIdResolver: GanttItemIdResolver,
    private val sandboxAttributesProvider: SandboxAttributesProvider
) : GanttWorkLoader(config, rowMapperFactory, estimateProviderFactory, assemblyProvider, idFactory, ganttId, spec),
    RowMapperAwareAttributeLoader {

    companion object {
        /**
         * Context key for the sandbox attribute map; it is written in preload and read back for
         * each row.
         */
        private const val SANDBOX_DATA_KEY = "gantt.work.sandboxData"
    }

    override fun preload(
        rowIds: LongSet,
        forest: ItemForest,
        context: AttributeContext
    ) {
        // Base preloading runs first, so the base loader's state is ready before the sandbox map
        // is added.
        super.preload(rowIds, forest, context)
        // Fetched once per preload and shared through the context, so each per-row load reuses it
        // instead of querying the provider again.
        val sandboxData = sandboxAttributesProvider.get(structureGanttId.ganttId)
        context.putObject(SANDBOX_DATA_KEY, sandboxData)
    }

    @Suppress("UNCHECKED_CAST")
    override fun loadTaskValue(context: SingleRowAttributeContext): AttributeValue<Number> {
        // A row with no estimate provider for its slice parameters stays undefined, even if
        // sandbox data exists for it.
        val (mappedRowId, estimateProvider) = resolveRowContext(context)

        if (estimateProvider == null) {
            return AttributeValue.undefined()
        }

        // The map is keyed by the serialized gantt item id. If nothing was stored under the key,
        // the map is null and every row takes the normal path.
        val sandboxData = context.getObject(SANDBOX_DATA_KEY) as Map<String, InternalBarAttributes>?
        val ganttItemId = ganttItemIdResolver.toGanttItem(mappedRowId).serialize()
        // Sandbox values apply only when an estimate is set or explicitly cleared
        val sandboxAttrs = sandboxData?.get(ganttItemId)?.takeIf {
            it.estimate != null || it.hasClearFlag(ClearAttributeFlag.CLEAR_ESTIMATE)
        }

        return if (sandboxAttrs != null) {
            // An entry with only the clear flag has a null estimate, so it falls back to the
            // provider's default estimate in milliseconds. A cleared estimate therefore shows the
            // default, not zero.
            val estimate = sandboxAttrs.estimate ?: estimateProvider.defaultEstimate.toMillis()
            AttributeValue.of(estimate)
        } else {
            // With no applicable sandbox entry, work comes from the regular estimate provider.
            loadTaskWork(mappedRowId, estimateProvider, context)
        }
    }
}
