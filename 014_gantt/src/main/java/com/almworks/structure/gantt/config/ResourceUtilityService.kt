package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.resources.TypedResourceValue

/**
 * What the host knows about resources: the type of a resource field and its values.
 */
interface ResourceUtilityService {
    /**
     * The type of the field the spec reads, as the resource values name it.
     */
    fun getFieldType(spec: AttributeSpec<*>): String

    /**
     * Whether the typed resource value and the field the spec reads match.
     */
    fun isSpecAndResourceValueMatched(spec: AttributeSpec<*>, typedValue: TypedResourceValue): Boolean

    /**
     * The item a resource key stands for: a user, else a plain resource; null for a blank key.
     */
    fun resolveItemIdentity(resourceKey: String?): ItemIdentity?

    fun resolveOptionId(spec: AttributeSpec<*>, optionName: String): Long?
}
