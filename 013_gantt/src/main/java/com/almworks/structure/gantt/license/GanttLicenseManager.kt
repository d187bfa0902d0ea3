/*
 * Adds Gantt-specific vendor licensing and two status checks to the switching license manager.
 * Every injected service except the plugin helper goes to the base class. The plugin helper stays
 * here for permission checks. createVendorManager builds the vendor manager from the plugin
 * accessor and sync tools stored in the base class. isLicenseExpiring reads the effective license
 * against the current clock, and isLicenseAdminable asks the plugin helper about global admin
 * rights.
 */
package com.almworks.structure.gantt.license

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader
import com.almworks.structure.commons.license.AbstractSwitchingLicenseManager
import com.almworks.structure.commons.license.AbstractVendorLicenseManager
import com.almworks.structure.commons.license.CertificateManager
import com.almworks.structure.commons.license.LicenseUtil
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.jira.config.properties.ApplicationProperties
import com.atlassian.jira.license.JiraLicenseManager
import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.plugin.PluginAccessor
import com.atlassian.upm.api.license.PluginLicenseManager

open class GanttLicenseManager(val pluginHelper: StructurePluginHelper,
            applicationProperties: ApplicationProperties?,
            jiraLicenseManager: JiraLicenseManager?,
            certificateManager: CertificateManager?,
            pluginLicenseManager: PluginLicenseManager?,
            appSupportStore: AppSupportStoreReader?,
            pluginAccessor: PluginAccessor?,
            syncToolsFactory: SyncToolsFactory?)
    : AbstractSwitchingLicenseManager(applicationProperties, jiraLicenseManager, certificateManager, pluginLicenseManager, appSupportStore, pluginAccessor, syncToolsFactory) {

    override fun createVendorManager(applicationProperties: ApplicationProperties?, jiraLicenseManager: JiraLicenseManager?, certificateManager: CertificateManager?, appSupportStore: AppSupportStoreReader?): AbstractVendorLicenseManager {
        // The plugin accessor and sync tools come from inherited fields, because this override's
        // parameters do not include them.
        return GanttVendorManager(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore,
                myPluginAccessor, mySyncToolsFactory)
    }

    val isLicenseExpiring: Boolean
        get() {
            val license = effectiveLicense
            val now = System.currentTimeMillis()
            // True when unlicensed, or when the license or its maintenance is expiring soon. An
            // unlicensed state short-circuits, so the date checks are skipped.
            return !isLicensed
                    || LicenseUtil.isExpiringSoon(license, now) || LicenseUtil.isMaintenanceExpiringSoon(license, now)
        }

    val isLicenseAdminable: Boolean
        get() {
            // Checks the current user for global ADMINISTER permission, and recomputes it on every
            // read.
            return pluginHelper.hasPermission(GlobalPermissionKey.ADMINISTER, pluginHelper.getUser())
        }

}
