/*
 * Fetches one Greenhopper sprint by id for the given user and returns it without converting it;
 * any error text is logged as a warning that names the id, and the result is nullable.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.SprintService
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.greenhopper.service.sprint.Sprint as GhSprint

internal class SprintServicesWrapperGetGhSprintClosure3(private val user: ApplicationUser?, private val id: Long) : (SprintService) -> GhSprint? {
  override fun invoke(service: SprintService): GhSprint? = service.getSprint(this.user, this.id).getGhOutcomeValue { SprintServicesWrapper.logger.warn("Failed to get sprint ${this.id}: $it") }
}
