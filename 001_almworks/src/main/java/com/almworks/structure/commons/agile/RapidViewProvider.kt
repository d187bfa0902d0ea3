/*
 * Resolves a board id to GreenHopper's board for a user; a null result makes
 * findProjectsByRapidView return no projects.
 */
package com.almworks.structure.commons.agile

import com.atlassian.jira.user.ApplicationUser

interface RapidViewProvider {
    fun getRapidView(user: ApplicationUser?, rapidViewId: Long): com.atlassian.greenhopper.model.rapid.RapidView?
}
