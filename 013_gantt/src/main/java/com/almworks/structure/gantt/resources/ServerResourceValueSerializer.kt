/*
 * Converts typed resource values to and from JSON through TypedResourceValueDto and the shared
 * RESOURCE_VALUE_JSON_MAPPER.
 */
package com.almworks.structure.gantt.resources

import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.util.JsonUtil
import org.slf4j.Logger

object ServerResourceValueSerializer : ResourceValueSerializer {
    override fun serialize(value: TypedResourceValue): String {
        return JsonUtil.toJson(TypedResourceValueDto.toDto(value), RESOURCE_VALUE_JSON_MAPPER)
    }

    override fun parse(json: String): TypedResourceValue? {
        return JsonUtil.fromJson(json, TypedResourceValueDto::class.java, RESOURCE_VALUE_JSON_MAPPER)?.let{
            TypedResourceValueDto.fromDto(it)
        }
    }

    /**
     * Any exception from parsing is logged at debug level with the input JSON and turned into
     * null, the same result as when parse itself returns null.
     */
    override fun parseQuietly(json: String, logger: Logger): TypedResourceValue? {
        return try {
            parse(json)
        } catch (e: Exception) {
            logger.debug { "Failed to parse resource value from json: $json" }
            null
        }
    }
}
