/*
 * Declares a plugin module descriptor whose modules are StructureBackupProvider instances, passing
 * the authentication context and module factory unchanged to the Jira base descriptor.
 */
package com.almworks.jira.structure.extension

import com.almworks.jira.structure.api.backup.StructureBackupProvider
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.plugin.module.ModuleFactory

class BackupProviderDescriptor(authContext: JiraAuthenticationContext?, moduleFactory: ModuleFactory?) :
    AbstractJiraModuleDescriptor<StructureBackupProvider>(authContext, moduleFactory)
