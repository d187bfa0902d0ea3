/*
 * Returns a DataActionSerializer for the given Gantt; implementations decide which serializer is
 * returned.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.sandbox.DataActionSerializer

interface HistoryDataSerializerProvider {
    fun forGantt(gantt: Gantt): DataActionSerializer
}
