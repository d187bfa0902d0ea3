/*
 * Adapts a Kotlin two-argument function to Java's BiFunction by forwarding apply calls.
 */
package com.almworks.structure.gantt.leveling

import java.util.function.BiFunction

internal class PriorityBasedLevelerSamJavaUtilFunctionBiFunctionClosure0<T, U, R>(
    private val function: (T, U) -> R
) : BiFunction<T, U, R> {
    override fun apply(p0: T, p1: U): R = function(p0, p1)
}
