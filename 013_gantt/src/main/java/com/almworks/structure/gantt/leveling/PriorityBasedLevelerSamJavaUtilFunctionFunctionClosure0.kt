/*
 * Lets an untyped Kotlin lambda be passed where a Java Function is required; apply returns the
 * lambda's result unchanged.
 */
package com.almworks.structure.gantt.leveling

import java.util.function.Function

/**
 * Adapts a Kotlin function to [java.util.function.Function].
 */
internal class PriorityBasedLevelerSamJavaUtilFunctionFunctionClosure0(private val function: (Any?) -> Any?) : Function<Any?, Any?> {

    override fun apply(input: Any?) = function(input)

}
