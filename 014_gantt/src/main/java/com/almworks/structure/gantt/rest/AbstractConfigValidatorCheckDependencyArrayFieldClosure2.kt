/*
 * A consumer that appends each accepted element to the shared mutable list, in the order of the
 * calls.
 */
package com.almworks.structure.gantt.rest

import java.util.function.Consumer

internal class AbstractConfigValidatorCheckDependencyArrayFieldClosure2<T>(private val result: MutableList<T>): Consumer<T> {
  override fun accept(e: T) {
    result.add(e)
  }
}
