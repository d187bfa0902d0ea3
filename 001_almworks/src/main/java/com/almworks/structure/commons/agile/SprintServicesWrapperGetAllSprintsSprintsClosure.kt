/*
 * Writes a warning to the wrapper's shared logger with the error text that getAllSprints()
 * reported.
 */
package com.almworks.structure.commons.agile

internal object SprintServicesWrapperGetAllSprintsSprintsClosure : (String) -> Unit {
  override fun invoke(error: String) {
    SprintServicesWrapper.logger.warn("getAllSprints() returned errors: $error")
  }
}
