/*
 * Always returns false, takes no input and reads no state.
 */
package com.almworks.structure.commons.agile

internal object SprintServicesWrapperRemoveIssuesFromSprintClosure2 : () -> Boolean {
  override fun invoke(): Boolean = false
}
