package com.almworks.structure.gantt.util

import com.atlassian.jira.component.ComponentAccessor
import com.atlassian.plugin.PluginState

const val STRUCTURE_API_CLASS = "com.almworks.jira.structure.api.StructurePluginHelper"
const val STRUCTURE_PLUGIN_KEY = "com.almworks.jira.structure"

/**
 * Check if structure plugin is installed: its API class can be loaded
 */
fun isStructureAvailable() = try {
    Class.forName(STRUCTURE_API_CLASS)
    true
} catch(e: Exception) {
    false
} catch (e: LinkageError) {
    false
}

/**
 * Check if structure plugin is disabled in JIRA
 * In case if the plugin doesn't installed in JIRA it also considering like 'disabled' state
 */
fun isStructureDisabled(): Boolean {
    val pluginState = try {
        val pluginAccessor = ComponentAccessor.getPluginAccessor()
        // A plugin that is not installed gives a null state, which counts as disabled below.
        pluginAccessor.getPlugin(STRUCTURE_PLUGIN_KEY)?.pluginState
    } catch (e: IllegalArgumentException) {
        null
    }
    return pluginState == null || pluginState == PluginState.DISABLED
}
