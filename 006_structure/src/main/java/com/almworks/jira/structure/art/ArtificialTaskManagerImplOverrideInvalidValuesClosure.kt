/*
 * Supplies the project and services that invalid-value overriding needs, taking each service from
 * the manager and resolving the project from the task's values. Everything is read once at
 * construction, so the context is a snapshot of the manager and values at that moment.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.OverrideContext
import com.atlassian.jira.bc.project.component.ProjectComponentManager
import com.atlassian.jira.config.IssueTypeService
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager
import com.atlassian.jira.project.Project
import com.atlassian.jira.project.version.VersionManager
import com.atlassian.jira.user.util.UserManager

/**
 * The constructor is internal, so only code in this module can build one.
 */
class ArtificialTaskManagerImplOverrideInvalidValuesClosure internal constructor(
    values: ArtificialTaskValues,
    receiver: ArtificialTaskManagerImpl
) : OverrideContext {
    /**
     * Null when the values carry no project id; otherwise whatever the manager's getProject
     * returns for it. Later changes to the project id are not reflected.
     */
    override val project: Project? = values.projectId?.let { receiver.getProject(it) }
    override val issueTypeService: IssueTypeService = receiver.issueTypeService
    override val prioritySchemeManager: PrioritySchemeManager = receiver.prioritySchemeManager
    override val versionManager: VersionManager = receiver.versionManager
    override val projectComponentManager: ProjectComponentManager = receiver.projectComponentManager
    override val fieldManager: FieldManager = receiver.fieldManager
    override val userManager: UserManager = receiver.userManager
}
