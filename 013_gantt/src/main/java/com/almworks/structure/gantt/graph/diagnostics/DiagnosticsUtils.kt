/*
 * Converts any GraphDiagnostics into a JSON string with a Jackson mapper that has the project's
 * serializers module registered.
 */
package com.almworks.structure.gantt.graph.diagnostics

import com.fasterxml.jackson.databind.ObjectMapper

fun GraphDiagnostics<*>.serialize(): String {
  val objectMapper = ObjectMapper()
  objectMapper.registerModule(Serializers.serializersModule())
  return objectMapper.writeValueAsString(this)
}
