/*
 * Declares type tags for resource values and a converter between slice resource ids, typed
 * resource values and JSON text.
 */
package com.almworks.structure.gantt.resources

import com.almworks.structure.gantt.config.SliceParams

const val OPTION_WITH_CHILD = "option-with-child"
const val OPTION = "option"
const val USER = "user"
const val EMPTY_OPTION = -1L

interface ResourceValueConverter {
    fun toTypedResourceValue(params: SliceParams, resourceId: String?): TypedResourceValue?
    fun toJson(resourceValue: TypedResourceValue?): String?
    fun toJson(params: SliceParams, resourceId: String?): String?
}
