/*
 * Adapts a Kotlin function taking Long to Java's LongFunction by forwarding apply calls.
 */
package com.almworks.structure.gantt.leveling

import java.util.function.LongFunction

internal class PriorityBasedLevelerSamJavaUtilFunctionLongFunctionClosure0<R>(
    private val function: (Long) -> R
) : LongFunction<R> {
    override fun apply(p0: Long): R = function(p0)
}
