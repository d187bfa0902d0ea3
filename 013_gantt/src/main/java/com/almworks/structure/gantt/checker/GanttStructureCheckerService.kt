/*
 * Keeps this plugin's dependent modules in step with the plugin looked up under
 * "com.almworks.jira.structure" and reports whether that plugin is usable. The lookup is cached in
 * structurePlugin, filled by onStart and refreshed by every plugin lifecycle event the service
 * listens for. Each refresh enables the listed modules only while that plugin is enabled, and
 * disables them otherwise. checkStructure reads the cached handle and compares its version against
 * a minimum that is read once from application.properties. onStart must run first, since it
 * registers the listener and fills the cache.
 */
package com.almworks.structure.gantt.checker

import com.almworks.structure.gantt.checker.rest.GanttStructureCheckerResponse
import com.almworks.structure.gantt.checker.rest.createInvalidResponse
import com.almworks.structure.gantt.checker.rest.createValidResponse
import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.jira.security.GlobalPermissionManager
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.plugin.ModuleDescriptor
import com.atlassian.plugin.Plugin
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugin.PluginController
import com.atlassian.plugin.PluginState
import com.atlassian.plugin.event.PluginEventListener
import com.atlassian.plugin.event.PluginEventManager
import com.atlassian.plugin.event.events.PluginDisabledEvent
import com.atlassian.plugin.event.events.PluginEnabledEvent
import com.atlassian.plugin.event.events.PluginInstalledEvent
import com.atlassian.plugin.event.events.PluginRefreshedEvent
import com.atlassian.plugin.event.events.PluginUninstalledEvent
import com.atlassian.plugin.event.events.PluginUpgradedEvent
import com.atlassian.plugin.util.VersionStringComparator
import com.atlassian.sal.api.lifecycle.LifecycleAware
import java.util.Properties
import org.slf4j.LoggerFactory

class GanttStructureCheckerService(
    private val pluginAccessor: PluginAccessor,
    private val pluginController: PluginController,
    private val eventManager: PluginEventManager,
    private val jiraAuthContext: JiraAuthenticationContext,
    private val globalPermissionManager: GlobalPermissionManager
) : LifecycleAware {

    /**
     * Looked up once at construction and used only for its version in the unsupported-version
     * message; updateGanttModulesState does a fresh lookup of its own.
     */
    private val ganttPlugin: Plugin = pluginAccessor.getPlugin("com.almworks.structure.gantt")

    /**
     * Written by event-handler threads and read by request threads, hence volatile; null before
     * onStart and whenever the key is not found.
     */
    @Volatile
    private var structurePlugin: Plugin? = null

    fun checkStructure(): GanttStructureCheckerResponse {
        // Non-admins always get a valid response without any checks being run.
        if (!isAdmin()) {
            return createValidResponse()
        }

        val i18nHelper = jiraAuthContext.i18nHelper

        // A local copy keeps the later checks on one snapshot even if an event replaces the field
        // in the meantime.
        val structurePlugin = structurePlugin ?: run {
            return createInvalidResponse(i18nHelper.getText("s.gantt.checker.structure.not-installed"))
        }

        if (structurePlugin.pluginState != PluginState.ENABLED) {
            return createInvalidResponse(i18nHelper.getText("s.gantt.checker.structure.not-enabled"))
        }

        // The plugin is enabled by this point, so the outcome rests on the version comparison.
        return if (isValidStructurePlugin(structurePlugin)) {
            val version = this.structurePlugin?.pluginInformation?.version
            createValidResponse(version)
        } else {
            val structureVersion = structurePlugin.pluginInformation?.version
            // A null version is reported as not installed; otherwise the message is filled with
            // this plugin's version, the minimum and the version found.
            val message = if (structureVersion == null) {
                i18nHelper.getText("s.gantt.checker.structure.not-installed")
            } else {
                i18nHelper.getText(
                    "s.gantt.checker.structure.unsupported-version",
                    ganttPlugin.pluginInformation.version,
                    minSupportedVersion,
                    structureVersion
                )
            }
            createInvalidResponse(message, structureVersion)
        }
    }

    /**
     * Returns false when no plugin is cached.
     */
    fun isValidStructurePlugin(): Boolean =
        structurePlugin?.let { isValidStructurePlugin(it) } ?: false

    /**
     * Example: version "8.1.0-rc1" against a minimum of "8.0.0" compares "8.1.0" with "8.0.0",
     * which gives a result of at least 0, so the plugin is valid.
     */
    private fun isValidStructurePlugin(structurePlugin: Plugin): Boolean =
        structurePlugin.pluginState != PluginState.UNINSTALLED &&
        versionComparator.compare(structurePlugin.pluginInformation.version, minSupportedVersion) >= 0

    private fun isAdmin(): Boolean =
        globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, jiraAuthContext.loggedInUser)

    override fun onStart() {
        // Registering before the lookup means a plugin change that lands during startup still
        // triggers another refresh.
        eventManager.register(this)
        updateState()
    }

    override fun onStop() {
        eventManager.unregister(this)
    }

    private fun updateState() {
        // Any failure is logged at debug level and swallowed, so an event handler never throws.
        try {
            structurePlugin = pluginAccessor.getPlugin("com.almworks.jira.structure")
            updateGanttModulesState()
        } catch (e: Exception) {
            logger.debug(
                "Failed to load a details about Structure Plugin. Structure.Gantt Checker might not work correctly.",
                e
            )
        }
    }

    private fun updateGanttModulesState() {
        val ganttPlugin = pluginAccessor.getPlugin("com.almworks.structure.gantt")
        if (ganttPlugin == null) {
            logger.error("Could not find our own plugin: com.almworks.structure.gantt")
            return
        }
        // A missing plugin counts as not enabled, so every dependent module gets disabled.
        val structureEnabled = structurePlugin?.pluginState == PluginState.ENABLED
        // A missing module descriptor is logged and skipped, and the remaining keys are still
        // processed.
        MODULES_DEPENDENT_ON_STRUCTURE.forEach { moduleKey ->
            val moduleDescriptor = ganttPlugin.getModuleDescriptor(moduleKey)
            if (moduleDescriptor != null) {
                updateModuleState(moduleDescriptor, structureEnabled)
            } else {
                logger.error("Could not find module: {} in plugin: {}", moduleKey, "com.almworks.structure.gantt")
            }
        }
    }

    /**
     * Acts only when the module state and the plugin state disagree, so repeated events are
     * harmless. Exceptions are caught for each module, so one failing module does not stop the
     * others.
     */
    private fun updateModuleState(moduleDescriptor: ModuleDescriptor<*>, structureEnabled: Boolean) {
        val moduleEnabled = moduleDescriptor.isEnabled
        try {
            when {
                structureEnabled && !moduleEnabled -> {
                    logger.info("Enabling module: {}", moduleDescriptor.key)
                    pluginController.enablePluginModule(moduleDescriptor.completeKey)
                }

                !structureEnabled && moduleEnabled -> {
                    logger.info("Disabling module: {}", moduleDescriptor.key)
                    pluginController.disablePluginModule(moduleDescriptor.completeKey)
                }

                else -> {
                    logger.debug("No state change needed for module: {}", moduleDescriptor.key)
                }
            }
        } catch (e: Exception) {
            logger.error("Error updating state for module: ${moduleDescriptor.key}", e)
        }
    }

    /**
     * Every listener ignores its event and reruns the full refresh, so a change to any plugin
     * triggers a recheck.
     */
    @PluginEventListener
    fun onPluginRefreshedEvent(event: PluginRefreshedEvent?) {
        updateState()
    }

    @PluginEventListener
    fun onPluginInstalledEvent(event: PluginInstalledEvent?) {
        updateState()
    }

    @PluginEventListener
    fun onPluginUninstalledEvent(event: PluginUninstalledEvent?) {
        updateState()
    }

    @PluginEventListener
    fun onPluginUpgradedEvent(event: PluginUpgradedEvent?) {
        updateState()
    }

    @PluginEventListener
    fun onPluginEnabledEvent(event: PluginEnabledEvent?) {
        updateState()
    }

    @PluginEventListener
    fun onPluginDisabledEvent(event: PluginDisabledEvent?) {
        updateState()
    }

    companion object {
        /**
         * Used as the minimum when the properties file or the key cannot be read.
         */
        private const val DEFAULT_VALUE = "0.0.1"
        private val logger = LoggerFactory.getLogger(GanttStructureCheckerService::class.java)
        private val versionComponentComparator = VersionStringComparator()

        // Keeps only the part of the version before the first '-'
        private fun extractNumericPart(ver: String): String = ver.split("-")[0]

        /**
         * Strips the part after the first '-' from both sides before comparing. Nulls are passed
         * through unchanged. Also exposed as a static getter for Java callers.
         */
        @JvmStatic
        val versionComparator = Comparator { v1: String?, v2: String? ->
            versionComponentComparator.compare(v1?.let { extractNumericPart(it) }, v2?.let { extractNumericPart(it) })
        }

        /**
         * Evaluated once, when the companion object is initialised.
         */
        private val minSupportedVersion = run {
            var minSupportedVersion = DEFAULT_VALUE
            try {
                // A missing resource makes the load fail, and the catch below then leaves the
                // default in place.
                minSupportedVersion = GanttStructureCheckerService::class.java.classLoader
                    .getResourceAsStream("application.properties")
                    .use { input ->
                        val properties = Properties()
                        properties.load(input)
                        properties.getProperty(STRUCTURE_VERSION_PROPERTY, DEFAULT_VALUE)
                    }
                // Identity holds only when getProperty returned the default instance itself, which
                // means the key was absent.
                if (minSupportedVersion === DEFAULT_VALUE) {
                    logger.debug("Could not find a Structure min supported version. Structure.Gantt checker might not work correctly.")
                }
            } catch (e: Exception) {
                logger.debug("Failed to load a properties. Structure.Gantt checker might not work correctly.", e)
            }
            minSupportedVersion
        }
    }
}
