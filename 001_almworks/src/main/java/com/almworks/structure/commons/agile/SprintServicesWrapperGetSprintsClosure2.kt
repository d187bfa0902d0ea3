/*
 * Always returns an empty list of sprints and takes no input.
 */
package com.almworks.structure.commons.agile

internal object SprintServicesWrapperGetSprintsClosure2 : () -> List<Sprint> {
  override fun invoke(): List<Sprint> = emptyList()
}
