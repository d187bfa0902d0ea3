/*
 * Asks the ScriptRunner plugin which fields of an issue its behaviour validators mark as
 * read-only, reaching into the plugin through reflection and its Spring application context.
 * getValidators finds the plugin by key and checks that it is enabled. It then fetches the
 * behaviour manager bean, resolves the mapping-type class through a chain of loaders, and calls
 * runInitialiser with the PROJECT mapping value and the issue id. Any missing piece or exception
 * gives an empty map, so callers see no read-only fields instead of an error. Failures are logged
 * under the "scriptrunner-error" key along with the plugin version.
 */
package com.almworks.jira.structure.integration.scriptrunner

import com.almworks.jira.structure.api.util.ConsiderateLogger
import com.almworks.structure.commons.util.CommonHacks
import com.almworks.structure.commons.util.IntegrationUtils
import com.almworks.structure.commons.util.OsgiHacks
import com.atlassian.plugin.Plugin
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugin.PluginState
import org.osgi.framework.Bundle
import org.osgi.framework.BundleContext
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.NoSuchBeanDefinitionException
import org.springframework.context.ApplicationContext
import java.lang.reflect.InvocationTargetException

open class ScriptRunnerIntegration(private val pluginAccessor: PluginAccessor, private val bundleContext: BundleContext) {

    /**
     * True only when the field id is among the read-only ids, so any ScriptRunner failure reports
     * false.
     */
    fun isFieldReadonly(issueId: Long, fieldId: String): Boolean {
        return getReadonlyFieldIds(issueId).contains(fieldId)
    }

    fun getReadonlyFieldIds(issueId: Long): List<String> {
        val validators = getValidators(issueId)
        if (validators.isEmpty()) return emptyList()
        // Keeps entries whose "readonly" value is true, and a missing value casts to null and is
        // dropped; for example {summary={readonly=true}, labels={}} gives [summary].
        return validators.filter { it.value["readonly"] as Boolean? == true }.map { it.key }
    }

    /**
     * Returns each field id mapped to its settings map, as cast from what runInitialiser returns.
     */
    private fun getValidators(issueId: Long): Map<String, Map<String, Any>> {
        val srPlugin = getScriptRunnerPlugin() ?: return emptyMap<String, Map<String, Any>>()
        if (!isScriptRunnerAvailable(srPlugin)) return emptyMap<String, Map<String, Any>>() // sr plugin is disabled (or whatever), nothing to do here
        val behaviourManager = getBehaviourManagerObject(srPlugin)
            ?: return emptyMap<String, Map<String, Any>>() // script runner not working properly probably
        val behaviourMappingTypeClass =
            getBehaviourMappingTypeClass(srPlugin) ?: return emptyMap() // script runner not working properly probably
        try {
            // Arguments go in as type and value pairs: the mapping-type class with its PROJECT
            // constant, then Map with the issue id under "id". getProjectMappingType runs inside
            // this try, so its reflective exceptions also end in the empty map below.
            val o = CommonHacks.callMethod(
                behaviourManager,
                "runInitialiser",
                behaviourMappingTypeClass,
                getProjectMappingType(srPlugin),
                Map::class.java,
                mapOf<String?, Long>("id" to issueId)
            )
            // The cast is unchecked, so a result of the wrong shape fails only when callers read
            // its entries.
            @Suppress("UNCHECKED_CAST")
            return o as Map<String, Map<String, Any>>
        } catch (e: Exception) {
            considerateLogger.warn("scriptrunner-error", "Error getting validators ${getScriptRunnerVersion(srPlugin)}", e)
        }
        return emptyMap() // script runner exception?
    }

    private fun getScriptRunnerPlugin(): Plugin? {
        return pluginAccessor.getPlugin(SR_PLUGIN_KEY)
    }

    private fun getScriptRunnerVersion(srPlugin: Plugin): String {
        return IntegrationUtils.getVersion(srPlugin)
    }

    private fun isScriptRunnerAvailable(srPlugin: Plugin): Boolean {
        return srPlugin.pluginState == PluginState.ENABLED
    }

    /**
     * Only a missing bean definition becomes null; other exceptions reach the catch in
     * getBehaviourManagerObject.
     */
    private fun getBean(applicationContext: ApplicationContext, bundle: Bundle): Any? {
        try {
            return applicationContext.getBean(BEHAVIOUR_MANAGER)
        } catch (e: NoSuchBeanDefinitionException) {
            return null
        }
    }

    private fun getBehaviourManagerObject(srPlugin: Plugin): Any? {
        try {
            return OsgiHacks.withApplicationContext(
                bundleContext,
                SR_PLUGIN_KEY,
                { applicationContext: ApplicationContext, bundle: Bundle -> getBean(applicationContext, bundle) }
            )
        } catch (e: Exception) {
            considerateLogger.warn("scriptrunner-error", "Can't obtain BehaviourManager ${getScriptRunnerVersion(srPlugin)}", e)
            return null
        }
    }

    private fun getBehaviourMappingTypeClass(srPlugin: Plugin): Class<*>? {
        // Loaders are tried in array order. The first one that returns a class wins, and a
        // ClassNotFoundException moves on to the next.
        for (mappingTypeLoader in behaviourMappingTypeLoaders) {
            try {
                return mappingTypeLoader(srPlugin.classLoader!!)
            } catch (e: ClassNotFoundException) {
                // try the next loader
            }
        }
        // Reached only when every loader has thrown ClassNotFoundException.
        return null
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun getProjectMappingType(srPlugin: Plugin): Any? {
        val behaviourMappingTypeClass: Class<*>? = getBehaviourMappingTypeClass(srPlugin)
        if (behaviourMappingTypeClass == null) return null
        val valueOfMethod = behaviourMappingTypeClass.getMethod("valueOf", String::class.java)
        if (valueOfMethod == null) return null
        // Calls the static valueOf(String) with PROJECT, so the receiver passed to invoke plays no
        // part.
        return valueOfMethod.invoke(behaviourMappingTypeClass, ScriptRunnerIntegration.PROJECT)
    }

    companion object {
        const val SR_PLUGIN_KEY: String = "com.onresolve.jira.groovy.groovyrunner"
        const val BEHAVIOUR_MANAGER: String = "behaviourManagerImpl"
        const val PROJECT: String = "PROJECT"

        /**
         * Loads the mapping type directly by its class name.
         */
        private fun loadBehaviourMappingType7x(classLoader: ClassLoader): Class<*> {
            val c = classLoader.loadClass("com.onresolve.jira.behaviours.BehaviourMappingType")
            return c;
        }

        /**
         * Takes the first nested class of the service class. If there is none, it throws
         * ClassNotFoundException so the loop can try the next loader or give up.
         */
        private fun loadBehaviourMappingType6x(classLoader: ClassLoader): Class<*> {
            val behaviorMappingService = classLoader.loadClass("com.onresolve.jira.behaviours.BehaviourMappingsService")
            if (behaviorMappingService.classes.isNotEmpty()) {
                val c = behaviorMappingService.classes[0]
                return c;
            }
            throw ClassNotFoundException()
        }

        /**
         * The direct class load is tried before the nested-class lookup.
         */
        val behaviourMappingTypeLoaders = arrayOf(
            ::loadBehaviourMappingType7x, ::loadBehaviourMappingType6x
        )

        /**
         * Lives in the companion object, so all instances share it.
         */
        val considerateLogger = ConsiderateLogger(LoggerFactory.getLogger(ScriptRunnerIntegration::class.java))
    }
}
