/*
 * Adapts a Kotlin function on nullable values to java.util.function.Function by passing apply
 * straight to it.
 */
package com.almworks.structure.gantt.rest

import java.util.function.Function

internal class AbstractConfigValidatorSamJavaUtilFunctionFunctionClosure0(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun apply(value: Any?): Any? = function(value)
}
