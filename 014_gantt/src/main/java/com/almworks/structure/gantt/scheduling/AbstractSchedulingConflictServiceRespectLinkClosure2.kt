/*
 * A function object that packs the gantt id, the milestone flag and date, and the start and finish
 * values into one text line, so the text is built only when it is asked for.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.gantt.IGantt
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicReference

// Lazily builds the diagnostic message reported when an expected time value is missing
internal class AbstractSchedulingConflictServiceRespectLinkClosure2(
    private val gantt: IGantt,
    private val milestone: Boolean,
    private val milestoneDate: LocalDateTime?,
    private val start: AtomicReference<LocalDateTime?>,
    private val finish: AtomicReference<LocalDateTime?>
) : () -> String {
    /**
     * start and finish are read with get() at call time, so the message shows what the shared
     * references hold then, not when this object was made; a null prints as "null".
     */
    override fun invoke(): String =
        "Missing expected time value: gantt: ${gantt.id}: milestone is $milestone, milestoneDate is $milestoneDate," +
                " start is ${start.get()}, finish is ${finish.get()}"
}
