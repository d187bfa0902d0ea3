/*
 * A consumer that adds every element of each accepted list to a shared ImmutableList builder,
 * keeping their order.
 */
package com.almworks.structure.gantt.rest

import com.google.common.collect.ImmutableList
import java.util.function.Consumer

internal class AbstractConfigValidatorCheckDependencyFieldClosure1x1<T : Any>(private val builder: ImmutableList.Builder<T>): Consumer<List<T>> {
  override fun accept(it: List<T>) {
    builder.addAll(it)
  }
}
