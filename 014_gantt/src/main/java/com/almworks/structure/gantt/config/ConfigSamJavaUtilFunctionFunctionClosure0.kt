package com.almworks.structure.gantt.config

import java.util.function.Function

/**
 * Adapts a Kotlin function to [java.util.function.Function].
 */
internal class ConfigSamJavaUtilFunctionFunctionClosure0(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
  /**
   * Passes the argument straight through, so nulls reach the wrapped function unchanged.
   */
  override fun apply(p0: Any?): Any? = function(p0)
}
