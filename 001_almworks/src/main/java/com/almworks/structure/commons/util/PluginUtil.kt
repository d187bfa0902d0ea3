package com.almworks.structure.commons.util

import com.atlassian.plugin.Plugin
import com.atlassian.plugin.descriptors.RequiresRestart

object PluginUtil {
    private const val ATLASSIAN_DEV_MODE = "atlassian.dev.mode"

    /**
     * @return true if the plugin contains module descriptors having @RequiresRestart annotations,
     * and the current instance is not running in an Atlassian dev mode
     */
    @JvmStatic
    fun doesPluginRequireRestart(plugin: Plugin): Boolean {
        // With the atlassian.dev.mode system property set to "true", restart is never reported as
        // required.
        if (isAtlassianDevMode()) {
            return false
        }

        // Only the descriptor class itself is checked for @RequiresRestart; one descriptor
        // carrying it is enough.
        return plugin.moduleDescriptors.any { it.javaClass.getAnnotation(RequiresRestart::class.java) != null }
    }

    private fun isAtlassianDevMode(): Boolean {
        return java.lang.Boolean.getBoolean(ATLASSIAN_DEV_MODE)
    }
}
