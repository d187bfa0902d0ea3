/*
 * Logs a warning with the error text reported while getting the sprint that has the stored id.
 */
package com.almworks.structure.commons.agile

internal class SprintServicesWrapperGetSprintSprintClosure(private val id: Long) : (String) -> Unit {
  override fun invoke(error: String) {
    SprintServicesWrapper.logger.warn("getSprint(id: ${this.id}) returned errors: $error")
  }
}
