package com.almworks.structure.gantt.util

/**
 * Allows throwing an exception
 */
fun interface ExceptionClosure<T> {
    /**
     * Declares checked Exception so Java callers may throw any checked exception from the closure.
     */
    @Throws(Exception::class)
    operator fun invoke() : T
}
