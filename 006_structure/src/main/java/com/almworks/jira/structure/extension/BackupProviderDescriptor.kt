/*
 * Registers StructureBackupProvider plugin modules as a Jira module descriptor. It passes the auth
 * context and module factory to AbstractJiraModuleDescriptor, also implements
 * ModuleDescriptorBridge, and adds no members of its own.
 */
package com.almworks.jira.structure.extension

import com.almworks.jira.structure.api.backup.StructureBackupProvider
import com.almworks.structure.compat.extension.ModuleDescriptorBridge
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.plugin.module.ModuleFactory

class BackupProviderDescriptor(authContext: JiraAuthenticationContext?, moduleFactory: ModuleFactory?) : AbstractJiraModuleDescriptor<StructureBackupProvider>(authContext, moduleFactory), ModuleDescriptorBridge<StructureBackupProvider>
