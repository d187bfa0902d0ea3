/*
 * Holds the one ObjectMapper that the serializer and converter share for resource value JSON.
 */
@file:JvmName("ServerResourceValueSerializerKt")

package com.almworks.structure.gantt.resources

import com.almworks.structure.gantt.util.JsonUtil
import com.fasterxml.jackson.databind.ObjectMapper

val RESOURCE_VALUE_JSON_MAPPER: ObjectMapper = JsonUtil.withUnknownPropertiesMapper()
