/*
 * Variant of InternalBarAttributeHelper that reports itself as a sandbox and hides both parts of
 * every slice. All constructor arguments, including the suspend attribute loader, pass to the base
 * unchanged.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.resources.ResourceValueSerializer
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

class SandboxInternalBarAttributeHelper(
    config: Config<*>, idResolver: GanttItemIdResolver,
    attributeSpecValidator: AttributeSpecValidator,
    resourceUtilityService: ResourceUtilityService,
    resourceValueSerializer: ResourceValueSerializer,
    loadAttributes: suspend (Collection<GanttId>) -> Map<String, InternalBarAttributes>
) : InternalBarAttributeHelper(
    config, idResolver, attributeSpecValidator, resourceUtilityService,
    resourceValueSerializer, loadAttributes
) {
    override fun isSandbox(): Boolean = true

    override fun createSliceInfo(params: SliceParams): SliceInfo {
        val sliceInfo = super.createSliceInfo(params)
        // Keeps whatever the base computed from params and only turns off showFirst and showSecond
        // in a copy.
        return sliceInfo.copy(showFirst = false, showSecond = false)
    }
}
