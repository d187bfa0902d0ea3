/*
 * Pairs a raw value with its storage value, serialized by Jackson as rawValue and storageValue.
 */
package com.almworks.structure.gantt.attributes

import org.codehaus.jackson.annotate.JsonProperty

data class GanttRawValues<T, V>(
        @JsonProperty("rawValue")
        val rawValue: T,
        @JsonProperty("storageValue")
        val storageValue: V)
