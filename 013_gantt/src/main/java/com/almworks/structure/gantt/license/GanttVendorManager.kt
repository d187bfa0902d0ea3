/*
 * Connects the Gantt app to the shared vendor license manager. Each collaborator is passed to the
 * base class as it is, along with a fixed numeric value and two property key strings under the
 * Gantt license namespace.
 */
package com.almworks.structure.gantt.license

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader
import com.almworks.structure.commons.license.AbstractVendorLicenseManager
import com.almworks.structure.commons.license.CertificateManager
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.jira.config.properties.ApplicationProperties
import com.atlassian.jira.license.JiraLicenseManager
import com.atlassian.plugin.PluginAccessor

class GanttVendorManager(applicationProperties: ApplicationProperties?, jiraLicenseManager: JiraLicenseManager?,
                         certificateManager: CertificateManager?, appSupportStore: AppSupportStoreReader?,
                         pluginAccessor: PluginAccessor?,
                         syncToolsFactory: SyncToolsFactory?
) : AbstractVendorLicenseManager(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore,
        pluginAccessor, syncToolsFactory, 113L, "com.almworks.structure.gantt.license",
        "com.almworks.structure.gantt.license.starttime") {

    /**
     * Supplies the Gantt app key to the base class. It is separate from the license property keys
     * given in the constructor.
     */
    override fun getPluginKey() = "com.almworks.structure.gantt"
}
