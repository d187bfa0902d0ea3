/*
 * Lists the sprints of a board for a user by requesting PageRequests.all() with
 * SprintQuery.noQuery(), then converts them into this module's Sprint type through the wrapper.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.PageRequests
import com.atlassian.greenhopper.service.sprint.SprintQuery
import com.atlassian.greenhopper.service.sprint.SprintService
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.greenhopper.model.rapid.RapidView as GhRapidView

internal class SprintServicesWrapperGetSprintsClosure3(private val rapidView: Any?, private val user: ApplicationUser?, private val wrapper: SprintServicesWrapper) : (SprintService) -> List<Sprint> {
  /**
   * rapidView is stored as Any?, so the lookup runs only for a GhRapidView; null or any other type
   * returns an empty list without calling the service.
   */
  override fun invoke(service: SprintService): List<Sprint> = if (this.rapidView != null && this.rapidView is GhRapidView)
      /**
       * it?.values passes null to convertSprints when the outcome is missing, and any error text
       * is logged together with the board id.
       */
      service.getSprints(this.user, this.rapidView, PageRequests.all(), SprintQuery.noQuery()).getGhOutcomeValue { SprintServicesWrapper.logger.warn("getSprints(user: ${this.user?.name}, rapidViewId: ${(this.rapidView as GhRapidView).id}) returned errors: $it") }.let { this@SprintServicesWrapperGetSprintsClosure3.wrapper.convertSprints(it?.values) } else emptyList()
}
