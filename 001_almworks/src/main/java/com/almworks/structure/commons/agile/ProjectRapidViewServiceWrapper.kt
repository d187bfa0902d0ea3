/*
 * Looks up the boards of a project and the projects of a board through GreenHopper's
 * ProjectRapidViewService. Each query goes through GreenHopperAccessor.withOptionalService, which
 * gets a service getter, an empty-collection fallback and the query itself. Invalid outcomes are
 * logged as warnings and become empty collections. Board ids are first resolved through the
 * injected RapidViewProvider.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.rapid.ProjectRapidViewService
import com.atlassian.jira.project.Project
import com.atlassian.jira.user.ApplicationUser
import org.slf4j.LoggerFactory

class ProjectRapidViewServiceWrapper(private val rapidViewProvider: RapidViewProvider) {

    fun findRapidViewsByProject(user: ApplicationUser?, project: Project): List<RapidView> {
        return GreenHopperAccessor.withOptionalService(
                { getProjectRapidViewService() },
                { emptyList() },
                { rapidViewService ->
                    getGhOutcomeValue(rapidViewService.findRapidViewsByProject(user, project)) { err ->
                        logger.warn("findRapidViewsByProject(user: ${user?.name}, project: ${project.key}) returned errors: $err")
                    }.let { RapidViewConverter.convertAndSort(it) }
                })
    }

    fun findProjectsByRapidView(user: ApplicationUser?, rapidViewId: Long): Set<Project> {
        // An unknown board id returns an empty set before the project service is requested.
        val rapidView = rapidViewProvider.getRapidView(user, rapidViewId) ?: return emptySet()

        return GreenHopperAccessor.withOptionalService(
                { getProjectRapidViewService() },
                { emptySet() },
                { rapidViewService ->
                    getGhOutcomeValue(rapidViewService.findProjectsByRapidView(user, rapidView)) { err ->
                        logger.warn("findProjectsByRapidView(user: ${user?.name}, rapidView: ${rapidView.id}) returned errors: $err")
                    }.let { it?.toSet() ?: emptySet() }
                })
    }

    internal fun getProjectRapidViewService(): ProjectRapidViewService? {
        // The component is looked up again on every call, not cached.
        return GreenHopperAccessor.getComponent(ProjectRapidViewService::class.java)
    }

    companion object {
        internal val logger = LoggerFactory.getLogger(ProjectRapidViewServiceWrapper::class.java)
    }
}
