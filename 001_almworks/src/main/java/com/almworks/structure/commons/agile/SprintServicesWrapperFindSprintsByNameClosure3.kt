/*
 * Searches a SprintService for sprints by name for the given user, optionally leaving out
 * completed ones, and converts what it finds into this module's Sprint type through the wrapper.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.SprintService
import com.atlassian.jira.user.ApplicationUser

internal class SprintServicesWrapperFindSprintsByNameClosure3(private val user: ApplicationUser?, private val searchQuery: String, private val excludeCompleted: Boolean, private val wrapper: SprintServicesWrapper) : (SprintService) -> List<Sprint> {
  override fun invoke(service: SprintService): List<Sprint> {
    val ghSprints = service.findSprintsByName(this.user, this.searchQuery, 100, this.excludeCompleted)
    // A null outcome gives an empty list, and mapNotNull drops any sprint for which convertSprint
    // returns null.
    return ghSprints.getGhOutcomeValue(SprintServicesWrapperFindSprintsByNameSprintsClosure3x1(this.user, this.searchQuery))?.mapNotNull { this.wrapper.convertSprint(it) } ?: emptyList()
  }
}
