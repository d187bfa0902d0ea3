/*
 * Holds a thread's trace lines; reading trace first flushes the root tracer's pending table, then
 * joins the lines with newlines.
 */
package com.almworks.cfd.util

class TraceCollector {
    private val lines = mutableListOf<String>()

    fun log(line: String) {
        lines.add(line)
    }

    internal val rootTracer = Tracer(this, "")

    val trace: String?
        get() = run {
            rootTracer.finishTable()
            lines.joinToString("\n")
        }
}
