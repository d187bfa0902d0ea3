/*
 * Always returns false without looking at any service or state.
 */
package com.almworks.structure.commons.agile

internal object SprintServicesWrapperIsAvailableClosure2 : () -> Boolean {
  override fun invoke(): Boolean = false
}
