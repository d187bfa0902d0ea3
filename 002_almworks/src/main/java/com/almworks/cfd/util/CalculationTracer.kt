/*
 * Defines the tracing contract for calculation code: implementations supply line output, nested
 * sections and table rows, and the default methods format values on top of those.
 */
package com.almworks.cfd.util

import java.time.Instant

interface CalculationTracer {
    fun logLine(line: String?)

    fun log(format: String, vararg args: Any?) {
        logLine(String.format(format, *args))
    }

    fun subsection(format: String = "", vararg args: Any, block: (CalculationTracer) -> Unit)

    fun tableRow(vararg cells: Any?)

    fun table(map: Map<*, *>?) = map?.forEach { (k, v) -> tableRow(k, v) }

    fun flush()

    fun subtracer(format: String, vararg args: Any): CalculationTracer

    fun timestamp(time: Instant?): String = timestamp(time?.toEpochMilli())

    fun timestamp(time: Long?): String {
        return if (time == null) {
            ""
        } else {
            // Null yields an empty string; otherwise epoch millis print as date, time and zone
            // offset, with the 1$ index reusing the one argument.
            String.format("%1\$tF %1\$tT%1\$tz", time)
        }
    }

    fun hours(seconds: Double?): String {
        return if (seconds == null) {
            ""
        } else {
            // Seconds become hours, so 5400 gives 1.5 hrs.
            String.format("%.1f hrs", seconds / 3600)
        }
    }
}
