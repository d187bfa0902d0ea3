package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.log.warn
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import kotlin.jvm.JvmStatic

object JsonUtil {
    val logger by logger()

    @JvmStatic
    fun defaultMapper(): ObjectMapper = ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)

    @JvmStatic
    fun withUnknownPropertiesMapper(): ObjectMapper = defaultMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    /**
     * Converts JSON String to the given class.
     *
     * @param specJson JSON String to be deserialized
     * @param expectedClass expected class
     * @param <T> expected generic class
     * @return instance of expected class or null if exception occurred during deserialization or input string is empty
     */
    @JvmStatic
    fun <T> fromJson(specJson: String?, expectedClass: Class<T>): T? = fromJson(specJson, expectedClass, defaultMapper())

    @JvmStatic
    fun <T> fromJson(specJson: String?, expectedClass: Class<T>, mapper: ObjectMapper): T? {
        // Null or empty input returns null without calling the mapper; parse errors are logged and
        // also become null.
        return if (!specJson.isNullOrEmpty()) {
            try {
                mapper.readValue(specJson, expectedClass)
            } catch (e: IOException) {
                logger.warn(e) { "failed to deserialize $specJson for $expectedClass" }
                null
            }
        } else {
            null
        }
    }

    @JvmStatic
    fun <T> fromJson(json: String?, typeRef: TypeReference<T>, mapper: ObjectMapper): T? {
        return if (!json.isNullOrEmpty()) {
            try {
                mapper.readValue(json, typeRef)
            } catch (e: IOException) {
                logger.warn(e) { "failed to deserialize $json for $typeRef" }
                null
            }
        } else {
            null
        }
    }

    /**
     * Converts Object to String that contains valid JSON representation of this object
     * @param dto object to be serialized to JSON
     * @return JSON string or empty string in case of serialization error
     */
    @JvmStatic
    fun toJson(dto: Any?): String = toJson(dto, defaultMapper())

    @JvmStatic
    fun toJson(dto: Any?, mapper: ObjectMapper): String {
        // Callers cannot tell a null input from a serialization failure: both give an empty
        // string.
        return if (dto != null) {
            try {
                mapper.writeValueAsString(dto)
            } catch (e: IOException) {
                logger.warn(e) { "failed to serialize $dto" }
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Converts a [Map] to instance of given class.
     * @return instance of given class or null if exception occurred during conversion or input object is empty
     */
    @JvmStatic
    fun <T> fromMap(json: Map<*, *>?, expectedClass: Class<T>, mapper: ObjectMapper): T? {
        // An empty map returns null rather than a default instance; only IllegalArgumentException
        // from conversion is caught.
        return if (!json.isNullOrEmpty()) {
            try {
                mapper.convertValue(json, expectedClass)
            } catch (e: IllegalArgumentException) {
                logger.warn(e) { "failed to convert $json to $expectedClass" }
                null
            }
        } else {
            null
        }
    }
}
