/*
 * Carries a start/finish timestamp pair across the REST layer. Jackson builds it through the
 * annotated constructor and writes it out through the start and finish getters.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.TimestampRange
import kotlin.jvm.JvmStatic
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

data class RestTimestampRange @JsonCreator constructor(@JsonProperty("start") @get:JsonProperty("start") val start: Long, @JsonProperty("finish") @get:JsonProperty("finish") val finish: Long) {
  companion object {
    @JvmStatic
    fun toRest(range: TimestampRange): RestTimestampRange {
      // Copies both bounds as they are.
      return RestTimestampRange(range.start, range.finish)
    }
  }
}
