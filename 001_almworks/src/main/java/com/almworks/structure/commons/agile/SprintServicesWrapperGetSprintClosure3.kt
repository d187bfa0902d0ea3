/*
 * Fetches a sprint by id for a user from a SprintService, logs any error text together with the
 * user's name and the id, and converts the outcome through the wrapper.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.SprintService
import com.atlassian.jira.user.ApplicationUser

internal class SprintServicesWrapperGetSprintClosure3(private val user: ApplicationUser?, private val id: Long, private val wrapper: SprintServicesWrapper) : (SprintService) -> Sprint? {
  /**
   * A plain let, rather than ?.let, passes the outcome to convertSprint even when that outcome is
   * null.
   */
  override fun invoke(service: SprintService): Sprint? = service.getSprint(this.user, this.id).getGhOutcomeValue { SprintServicesWrapper.logger.warn("getSprint(user: ${this.user?.name}, id: ${this.id}) returned errors: $it") }.let { this.wrapper.convertSprint(it) }
}
