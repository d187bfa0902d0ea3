/*
 * Packs a named baseline for REST. The of method turns each merged bar into a positional array
 * through toRestArray, then pairs that list with the baseline's name and range.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.almworks.structure.gantt.baseline.Baseline
import com.almworks.structure.gantt.baseline.BaselineBar
import com.almworks.structure.gantt.rest.data.RestTimestampRange
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import kotlin.jvm.JvmStatic

@XmlRootElement
data class RestBaselineData(
    @field:XmlElement
    val name: kotlin.String,
    // row, type, start, finish, progress
    @field:XmlElement
    val bars: List<Array<Any>>,
    @field:XmlElement
    val range: RestTimestampRange
) {
  companion object {
    @JvmStatic
    fun toRestArray(rowId: Long, bar: BaselineBar) : Array<Any> {
      // Each value is found only by its position, so reordering these elements changes the meaning
      // of every entry.
      return arrayOf(rowId, bar.type, bar.start, bar.finish, bar.progress)
    }
    @JvmStatic
    fun of(baseline: Baseline, mergedBars: Map<Long, BaselineBar>) : RestBaselineData {
      // Builds one array per map entry, with the row id in the first slot; the list keeps the
      // map's iteration order.
      val restBars = mergedBars.map { toRestArray(it.key, it.value) }.toList()
      return RestBaselineData(baseline.name, restBars, RestTimestampRange.toRest(baseline.data.range))
    }
  }
}
