package com.almworks.structure.gantt

import com.almworks.jira.structure.api.pinger.Pinger
import com.almworks.structure.gantt.graph.diagnostics.GanttSchedulingError
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import java.util.concurrent.TimeUnit

/**
 * Watches one calculation of a chart: pinged while it runs, it runs the stopped check and notes when the calculation
 * has taken longer than the scheduling time limit; the calculation's own [checkInterrupted] then ends it, with the
 * stopped check's exception or a scheduling error.
 */
class InterruptionWatcher(
    private val darkFeatures: GanttDarkFeatures,
    private val stoppedCheck: Runnable
) : GanttInterruptionWatcher, Pinger.Pingable {
    /**
     * The time limit counts from creating the watcher, not from the first ping.
     */
    private val startNanos = System.nanoTime()

    @Volatile
    private var stopped = false

    @Volatile
    private var failure: RuntimeException? = null

    /**
     * After stop(), this returns false without running the check. Once a failure is noted, it
     * stays, and every ping returns false.
     */
    override fun ping(nanoTime: Long): Boolean {
        if (stopped) return false
        try {
            stoppedCheck.run()
            // The time-limit failure is noted only when the stopped check did not throw.
            if (isOverTimeLimit(nanoTime)) {
                failure = GanttSchedulingError("Scheduling took longer than ${darkFeatures.schedulingTimeLimit} ms")
            }
        } catch (e: RuntimeException) {
            failure = e
        }
        return failure == null
    }

    override fun checkInterrupted() {
        // A failure noted by ping is rethrown first, as the same instance on every call.
        failure?.let { throw it }
        stoppedCheck.run()
        if (isOverTimeLimit(System.nanoTime())) {
            throw GanttSchedulingError("Scheduling took longer than ${darkFeatures.schedulingTimeLimit} ms")
        }
    }

    fun stop() {
        stopped = true
    }

    private fun isOverTimeLimit(nanoTime: Long): Boolean {
        val limit = darkFeatures.schedulingTimeLimit
        // A limit of 0 or less turns the check off. With a limit of 5000 and 5.2 s elapsed, 5200 >
        // 5000 holds. Subtracting nanoTime values keeps this correct across overflow.
        return limit > 0 && TimeUnit.NANOSECONDS.toMillis(nanoTime - startNanos) > limit
    }
}
