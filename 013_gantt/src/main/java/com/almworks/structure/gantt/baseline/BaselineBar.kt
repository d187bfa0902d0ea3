/*
 * Stores a snapshot of one gantt bar for a baseline: its type, start, finish and optional
 * progress. Jackson maps each constructor parameter and its getter to the same JSON key, so
 * serialization and deserialization stay symmetric.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.rest.data.RestBarType
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

data class BaselineBar @JsonCreator constructor(
  @param:JsonProperty("type") @get:JsonProperty("type") val type: RestBarType,
  @param:JsonProperty("start") @get:JsonProperty("start") val start: Long,
  @param:JsonProperty("finish") @get:JsonProperty("finish") val finish: Long,
  @param:JsonProperty("progress") @get:JsonProperty("progress") val progress: Double?
) {
  companion object {
    @JvmStatic
    fun of(bar: GanttBar) = BaselineBar(RestBarType.of(bar.barType), bar.startTimestamp, bar.finishTimestamp, bar.progress)
  }
}
