/*
 * Picks a Jira-version-specific helper class by reflection and routes plugin restart checks
 * through it. The Jira build version becomes a numeric signature, which selects the class. The
 * looked-up method is wrapped in a lambda held by a lazy reference, so the class is resolved on
 * first use.
 */
package com.almworks.structure.commons.compat

import com.almworks.structure.commons.VersionUtil
import com.almworks.structure.commons.util.StrongLazyReference
import com.atlassian.jira.component.ComponentAccessor
import com.atlassian.jira.util.BuildUtilsInfo
import com.atlassian.plugin.Plugin
import org.slf4j.LoggerFactory

object PluginUtilsBridge {
    private val logger = LoggerFactory.getLogger(PluginUtilsBridge::class.java)
    /**
     * Signature 100000 is 10.0.0, so 9.17.2 (91702) picks J9 and 10.0.1 (100001) picks J10.
     */
    private val pluginRequireRestartCheckRef = StrongLazyReference.create {
        val version = jiraVersionSignature
        // Jira versions below 10.0 and from 10.0 on use separate implementations
        val className = if (version < 100000) "PluginUtilsBridgeJ9" else "PluginUtilsBridgeJ10"
        val notStatelessClass = Class.forName("com.almworks.structure.compat.plugin.utils.$className")
        val method = notStatelessClass.getMethod("doesPluginRequireRestart", Plugin::class.java);
        { plugin: Plugin ->
            try {
                // A null receiver means the target method must be static.
                method.invoke(null, plugin) as Boolean
            } catch (e: Exception) {
                throw IllegalStateException("Failed to check if restart required for app: " + plugin.key, e)
            }
        }
    }

    @JvmStatic
    fun doesPluginRequireRestart(plugin: Plugin): Boolean {
        return pluginRequireRestartCheckRef.get().invoke(plugin)
    }

    /**
     * A missing component or any lookup failure is logged and rethrown, so no fallback version is
     * used.
     */
    private val jiraVersionSignature: Int
        get() {
            try {
                val bui = ComponentAccessor.getComponentOfType(BuildUtilsInfo::class.java)
                return VersionUtil.getVersionSignature(bui!!.version)
            } catch (e: Exception) {
                logger.warn("cannot retrieve JIRA version", e)
                throw IllegalStateException("Cannot retrieve JIRA version", e)
            }

        }
}
