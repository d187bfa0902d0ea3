/*
 * Builds typed resource values from a slice's "resourcesSpec" attribute and a raw resource id, and
 * writes them to JSON through the shared resource mapper. The field type comes from the
 * ResourceUtilityService and decides how the id is normalized before it is stored.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.util.JsonUtil

class ServerResourceValueConverterImpl(private val resolverResource: ResourceUtilityService) : ResourceValueConverter {
    override fun toJson(params: SliceParams, resourceId: String?): String? {
        // No resource spec in the slice params gives null instead of JSON.
        val typedResourceValue = toTypedResourceValue(params, resourceId) ?: return null
        return toJson(typedResourceValue)
    }

    override fun toJson(resourceValue: TypedResourceValue?): String? = resourceValue?.let { JsonUtil.toJson(TypedResourceValueDto.toDto(it), RESOURCE_VALUE_JSON_MAPPER) }

    override fun toTypedResourceValue(params: SliceParams, resourceId: String?): TypedResourceValue? {
        val resourceSpec = params.getAttribute("resourcesSpec") ?: return null
        val fieldType = resolverResource.getFieldType(resourceSpec)
        return when (fieldType) {
            "option", "option-with-child" -> {
                // The id is trimmed first, so " -1 " also yields a null key while the option type
                // is kept.
                val isDefaultValueId = resourceId?.trim()?.toLongOrNull() == -1L
                return TypedResourceValue(if (isDefaultValueId) null else resourceId, fieldType)
            }
            "user" -> TypedResourceValue(resourceId?.let {
                // User ids are parsed as item identities, and only their string id is kept as the
                // key.
                val identity = ItemIdentity.parse(it)
                identity.stringId
            }, fieldType)
            else -> TypedResourceValue(resourceId, fieldType)
        }
    }
}
