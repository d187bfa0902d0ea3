/*
 * Returns the wrapper's SprintIssueService when asked; because the result is nullable, callers
 * must handle a missing service.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.SprintIssueService

internal class SprintServicesWrapperMoveIssuesToSprintClosure(private val receiver: SprintServicesWrapper) : () -> SprintIssueService? {
  override fun invoke(): SprintIssueService? = this.receiver.getSprintIssueService()
}
