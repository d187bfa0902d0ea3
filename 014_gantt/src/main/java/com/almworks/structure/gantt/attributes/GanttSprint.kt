/*
 * Sprint record serialized through Jackson; stateKey may be null.
 */
package com.almworks.structure.gantt.attributes

import org.codehaus.jackson.annotate.JsonProperty

data class GanttSprint(@JsonProperty("id") val id: Long, @JsonProperty("name") val name: String, @JsonProperty("stateKey") val stateKey: String?)
