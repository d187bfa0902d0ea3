/*
 * A function that accepts every Long lag value, so this check never rejects one.
 */
package com.almworks.structure.gantt.rest

internal object AbstractConfigValidatorValidateDependencyLagTimesClosure: Function1<Long, Boolean> {
  override operator fun invoke(it: Long): Boolean = true
}
