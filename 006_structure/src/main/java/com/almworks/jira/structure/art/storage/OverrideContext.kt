/*
 * Holds a possibly absent project and the Jira services needed to check task values against it,
 * and derives filtered values from them. Implementors supply the project and managers; the default
 * methods use them to keep only versions and components of that project and names of users that
 * exist. Null input gives null from every filter, and the id filters also give null when there is
 * no project.
 */
package com.almworks.jira.structure.art.storage

import com.atlassian.jira.config.IssueTypeService
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager
import com.atlassian.jira.bc.project.component.ProjectComponentManager
import com.atlassian.jira.project.Project
import com.atlassian.jira.project.version.VersionManager
import com.atlassian.jira.user.util.UserManager

interface OverrideContext {
    /**
     * When null, every id filter returns null whatever the input.
     */
    val project: Project?

    val issueTypeService: IssueTypeService

    val prioritySchemeManager: PrioritySchemeManager

    val versionManager: VersionManager

    val projectComponentManager: ProjectComponentManager

    val fieldManager: FieldManager

    val userManager: UserManager

    // Returns the id only if it is a version of the context project
    fun filterVersionId(id: Long?): Long? =
        if (id == null)
            null
        else
            project?.id?.let { projectId ->
                versionManager.getVersions(projectId).mapNotNull { it.id }
                    .takeIf { id in it }
                    ?.let { id }
            }


    /**
     * Yields the name of the user the user manager finds for this name, or null when none is
     * found.
     */
    fun filterUser(name: String?): String? =
        userManager.getUserByName(name)?.name


    // Keeps only the ids of versions of the context project
    fun filterVersionIds(ids: List<Long>?): List<Long>? =
        if (ids == null)
            null
        else project?.id?.let { projectId ->
            versionManager.getVersions(projectId).mapNotNull { it.id }.toSet().let { ids.filter { id -> id in it } }
        }

    // Keeps only the ids of components of the context project
    fun filterComponentIds(ids: List<Long>?): List<Long>? =
        if (ids == null)
            null
        else
            project?.id?.let { projectId ->
                projectComponentManager.findAllForProject(projectId).mapNotNull { it.id }.toSet()
                    .let { ids.filter { id -> id in it } }
            }
}
