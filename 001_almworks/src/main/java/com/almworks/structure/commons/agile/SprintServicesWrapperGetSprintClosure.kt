/*
 * Returns the wrapper's SprintService when asked; because the result is nullable, callers must
 * handle a missing service.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.SprintService

internal class SprintServicesWrapperGetSprintClosure(private val receiver: SprintServicesWrapper) : () -> SprintService? {
  override fun invoke(): SprintService? = this.receiver.getSprintService()
}
