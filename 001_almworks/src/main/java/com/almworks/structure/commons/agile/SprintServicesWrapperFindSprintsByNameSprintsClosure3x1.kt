/*
 * Reports error text from a sprint name search as one warning on the wrapper's shared logger.
 */
package com.almworks.structure.commons.agile

import com.atlassian.jira.user.ApplicationUser

// Logs errors returned by the sprint name search
internal class SprintServicesWrapperFindSprintsByNameSprintsClosure3x1(
        private val user: ApplicationUser?,
        private val searchQuery: String
) : (String) -> Unit {

    override fun invoke(errors: String) {
        // A null user shows as null in the message, next to the raw query.
        SprintServicesWrapper.logger.warn("findSprintsByName(user: ${user?.name}, searchQuery: $searchQuery) returned errors: $errors")
    }

}
