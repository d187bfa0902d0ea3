/*
 * Writes indented lines to a shared collector, with each subtracer adding four spaces. Table rows
 * are buffered per tracer and written as padded columns before that tracer's next line, subtracer
 * or flush.
 */
package com.almworks.cfd.util

import kotlin.math.max

class Tracer(val collector: TraceCollector, val prefix: String) :
    CalculationTracer {

    override fun logLine(line: String?) {
        finishTable()
        if (line != null) {
            collector.log(prefix + line)
        }
    }

    override fun subsection(format: String, vararg args: Any, block: (CalculationTracer) -> Unit) {
        val tracer = subtracer(format, *args)
        try {
            block(tracer)
        } finally {
            // Flushing in finally emits the child's buffered rows even if the block throws.
            tracer.flush()
        }
    }

    override fun subtracer(format: String, vararg args: Any): Tracer {
        finishTable()
        if (format.isNotEmpty()) {
            log(format, *args)
        }
        // The child shares the collector but has its own table buffer, so its rows need their own
        // flush.
        return Tracer(collector, prefix + PREFIX)
    }

    private val currentTable = mutableListOf<List<String>>()

    override fun tableRow(vararg cells: Any?) {
        currentTable.add(cells.map { it?.toString() ?: "" })
    }

    override fun flush() {
        finishTable()
    }

    // Writes the buffered rows to the collector with columns padded to equal width
    internal fun finishTable() {
        if (currentTable.isEmpty()) return
        val cols = mutableListOf<Int>()
        for (row in currentTable) {
            for ((i, value) in row.withIndex()) {
                // Rows may differ in length; cols widens to fit the longest row, so shorter rows
                // just end early.
                while (i >= cols.size) cols.add(0)
                cols[i] = max(cols[i], value.length)
            }
        }
        val b = StringBuilder(prefix)
        for (row in currentTable) {
            b.append(COLUMN_SEPARATOR)
            for ((i, value) in row.withIndex()) {
                b.append(value)
                val pad = cols[i] - value.length
                if (pad > 0) {
                    b.append(" ".repeat(pad))
                }
                b.append(COLUMN_SEPARATOR)
            }
            collector.log(b.toString())
            // Truncating back to the prefix lets the next row reuse the same builder.
            b.setLength(prefix.length)
        }
        currentTable.clear()
    }
}
