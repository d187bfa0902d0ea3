package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.util.GanttAttributeUtils

/**
 * A loader that picks group or task logic by the row's bar type in the gantt's assembly; rows of no bar or of
 * another type have no value. The assembly is fetched once a context.
 */
abstract class GanttGroupAwareLoader<T>(
    private val assemblyProvider: GanttAssemblyProvider,
    private val idFactory: GanttIdFactory,
    val structureGanttId: StructureGanttId,
    private val spec: AttributeSpec<T>
) : SingleRowAttributeLoader<T> {

    protected abstract fun loadGroupValue(context: AttributeLoaderContext): AttributeValue<T>

    protected abstract fun loadTaskValue(context: SingleRowAttributeContext): AttributeValue<T>

    override fun getAttributeSpec(): AttributeSpec<T> = spec

    /**
     * Rows the assembly gives no type, or a type other than group or task, get an undefined value
     * rather than an error.
     */
    override fun loadValue(row: StructureRow, context: SingleRowAttributeContext): AttributeValue<T>? =
        when (getAssembly(context).getType(row.rowId)) {
            BarType.GROUP -> loadGroupValue(context)
            BarType.TASK -> loadTaskValue(context)
            else -> AttributeValue.undefined()
        }

    /** The gantt, its configuration's slices and its bar attributes. */
    override fun getGlobalTrail(): TrailItemSet = GanttAttributeUtils.ganttTrail(structureGanttId.ganttId, idFactory)

    /**
     * The assembly is kept in the context under a key with the gantt id, so loaders of different
     * gantts sharing one context never read each other's.
     */
    private fun getAssembly(context: SingleRowAttributeContext): GanttAssembly {
        val key = ASSEMBLY_KEY + structureGanttId.ganttId
        context.getObject<GanttAssembly>(key)?.let { return it }
        // A failed fetch is not stored, so each later row of the same context tries again. The
        // GanttException becomes a StructureRuntimeException, which a loader wrapped by
        // GanttAwareLoaderFactory turns into an undefined value.
        val assembly = try {
            assemblyProvider.get(structureGanttId.ganttId)
        } catch (e: GanttException) {
            throw StructureRuntimeException("Failed to load assembly for Gantt : ${structureGanttId.ganttId} Reason: $e")
        }
        context.putObject(key, assembly)
        return assembly
    }

    companion object {
        /**
         * Prefix of the context key, e.g. "gantt-assembly-42" for gantt 42.
         */
        private const val ASSEMBLY_KEY = "gantt-assembly-"
    }
}
