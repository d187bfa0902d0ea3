/*
 * Keeps one trace collector per thread. withCalculationTracer installs it for the length of a
 * block unless the disable flag is set. The other functions write to it only while it is
 * installed; otherwise they do nothing or return a tracer that drops everything.
 */
@file:JvmName("CalculationTracerKt")

package com.almworks.cfd.util

import com.almworks.jira.structure.api.darkfeature.DarkFeatures

const val TRACE_DISABLE_PROPERTY = "structure.cfd.disableTracing"

fun <T> withCalculationTracer(block: () -> T): T {
    if (DarkFeatures.getBoolean(TRACE_DISABLE_PROPERTY)) {
        return block()
    } else {
        val tracer = TraceCollector()
        threadLocalCollector.set(tracer)
        try {
            return block()
        } finally {
            // Removing the collector in finally leaves the thread without one even when the block
            // throws, so later tracing on this thread never lands in this collector.
            threadLocalCollector.remove()
        }
    }
}

/**
 * Read this inside the withCalculationTracer block; once the block returns the collector is gone
 * and this is null.
 */
val calculationTrace: String? get() = threadLocalCollector.get()?.trace

fun traceCalculation(traceBlock: (CalculationTracer) -> Unit) {
    threadLocalCollector.get()?.rootTracer?.let(traceBlock)
}

inline fun traceCalculation(tracer: CalculationTracer?, traceBlock: (CalculationTracer) -> Unit) {
    if (threadLocalCollector.get() == null) {
        return
    }

    if (tracer != null) {
        traceBlock(tracer)
    }

    // Flushing writes any table rows the block buffered on this tracer.
    tracer?.flush()
}

fun <T> T.trace(block: (T, CalculationTracer) -> Unit): T =
    apply {
        traceCalculation { block(this, it) }
    }

fun tracer(format: String, vararg args: Any): CalculationTracer =
    threadLocalCollector.get()?.rootTracer?.subtracer(format, *args) ?: dummyTracer

val threadLocalCollector = ThreadLocal<TraceCollector>()

const val PREFIX = "    "
const val COLUMN_SEPARATOR = " | "

val dummyTracer: CalculationTracer = object : CalculationTracer {
    override fun subtracer(format: String, vararg args: Any) = this
    override fun logLine(line: String?) {}
    override fun subsection(format: String, vararg args: Any, block: (CalculationTracer) -> Unit) {}
    override fun tableRow(vararg cells: Any?) {}
    override fun flush() {}
}
