package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.identity.ItemIdentityProvider
import com.almworks.structure.gantt.resources.ResourceValueSerializer
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.jira.structure.api.item.ItemIdentity
import kotlinx.coroutines.runBlocking

/**
 * The bar attributes a gantt keeps in its own storage (manual dates, bar type, max units, leveling priority, fixed
 * duration, scheduling mode): read through [InternalBarAttributeHelper], changed through [InternalBarAttributeVisitor].
 */
class AOBarAttributeProvider(
    config: Config<*>,
    idResolver: GanttItemIdResolver,
    attributeSpecValidator: AttributeSpecValidator,
    ganttFeatures: GanttFeatures,
    itemIdentityProvider: ItemIdentityProvider,
    storage: AOInternalAttributesStorage,
    resourceUtilityService: ResourceUtilityService,
    resourceValueSerializer: ResourceValueSerializer,
    recordChange: (ItemIdentity) -> Unit,
    sandbox: Boolean
) : BarAttributeProvider {
    /**
     * Ids with nothing stored are left out of the map, and the map is keyed by the serialized id.
     */
    private val loadAttributes: suspend (Collection<GanttId>) -> Map<String, InternalBarAttributes> = { ids ->
        val result = HashMap<String, InternalBarAttributes>()
        for (id in ids) storage.find(id)?.let { result[id.serialize()] = it }
        result
    }
    /**
     * Sandbox mode only swaps the read helper. Both helpers read through the same storage loader,
     * and writes always go through the same visitor.
     */
    private val helper = if (sandbox)
        SandboxInternalBarAttributeHelper(config, idResolver, attributeSpecValidator, resourceUtilityService, resourceValueSerializer, loadAttributes)
    else
        InternalBarAttributeHelper(config, idResolver, attributeSpecValidator, resourceUtilityService, resourceValueSerializer, loadAttributes)
    private val visitor = InternalBarAttributeVisitor(config, idResolver, attributeSpecValidator, ganttFeatures, itemIdentityProvider, storage, recordChange)

    /**
     * Blocks the calling thread until the attributes are built.
     */
    override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> = runBlocking { helper.buildAttributes(rows) }

    /**
     * The converter decides the value type per row. The map's value type T is not nullable, while
     * the converter may return null.
     */
    fun <T> getAttributes(rows: LongSet, converter: (InternalBarAttributes?, SliceInfo, ResourceUtilityService?, ResourceValueSerializer?, Boolean) -> T?): Map<Long, T> =
        runBlocking { helper.buildAttributes(rows, converter) }

    /**
     * The visitor's result is returned as a GanttChange result without a check. A null result is
     * passed on as null.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun update(change: GanttChange): Result<GanttChange>? =
        change.accept(visitor) as Result<GanttChange>?

    /**
     * Estimates are the issues' own fields, not stored attributes.
     */
    override fun canApply(change: EstimateChange): Boolean = false
}
