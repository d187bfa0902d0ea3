/*
 * A function that ignores its String argument and returns a new, empty HashMap on each call.
 */
package com.almworks.structure.gantt.rest

import java.util.HashMap
import java.util.function.Function

internal object AbstractConfigValidatorCheckFieldClosure : Function<String, Any>{
  override fun apply(it: String): Any = HashMap<Any, Any>()
}
