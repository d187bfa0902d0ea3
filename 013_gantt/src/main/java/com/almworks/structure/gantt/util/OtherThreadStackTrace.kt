/*
 * Throwable that carries another thread's stack trace, for reporting where that thread currently
 * is.
 */
package com.almworks.structure.gantt.util

class OtherThreadStackTrace private constructor(format: String, thread: Thread) : Throwable(String.format(format, thread)) {
    init {
        stackTrace = thread.stackTrace
    }
    @Synchronized
    override fun fillInStackTrace(): Throwable {
        return this
    }

    companion object {
        fun create(format: String, thread: Thread?): OtherThreadStackTrace? {
            return if (thread != null)
                // An empty format becomes %s, giving just the thread's string form.
                OtherThreadStackTrace(if (format.isEmpty()) "%s" else format, thread)
            else
                null
        }
    }

}
