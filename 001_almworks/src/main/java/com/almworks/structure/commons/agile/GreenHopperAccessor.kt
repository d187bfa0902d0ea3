/*
 * Looks up GreenHopper's epic issue type, epic link type, and epic name, epic link and sprint
 * custom fields, and copes with that plugin being absent or broken. Each public getter fetches an
 * OSGi service through getComponent and runs it through withOptionalService, which yields null
 * when no service is available. If the service is present, its result goes to getOutcomeValue
 * along with a callback that sends error text to logError. getGhPluginModule separately walks the
 * plugin accessor to a named module. Failures at each step are logged and become null rather than
 * being thrown.
 */
package com.almworks.structure.commons.agile

import com.almworks.jira.structure.api.util.JiraComponents
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService
import com.atlassian.greenhopper.api.issuelink.ManagedIssueLinkTypesService
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.issue.link.IssueLinkType
import com.atlassian.plugin.ModuleDescriptor
import com.atlassian.plugin.Plugin
import kotlin.jvm.JvmStatic
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object GreenHopperAccessor {
    private val logger: Logger = LoggerFactory.getLogger(GreenHopperAccessor::class.java)

    @JvmStatic
    fun getEpicIssueType(): IssueType? =
        withOptionalService(this::getManagedIssueTypesService, { null }, {
            // The callback names the getter, so the warning says which lookup returned errors.
            getOutcomeValue(it.epicIssueType, { logError("getEpicIssueType()", it) })
        })

    @JvmStatic
    fun getEpicLinkType(): IssueLinkType? =
        withOptionalService(this::getManagedIssueLinkTypesService, { null }, {
            getOutcomeValue(it.epicLinkIssueLinkType, { logError("getEpicLinkIssueLinkType()", it) })
        })

    @JvmStatic
    fun getEpicNameCustomField(): CustomField? =
        withOptionalService(this::getManagedCustomFieldsService, { null }, {
            getOutcomeValue(it.epicNameCustomField, { logError("getEpicNameCustomField()", it) })
        })

    @JvmStatic
    fun getEpicLinkCustomField(): CustomField? =
        withOptionalService(this::getManagedCustomFieldsService, { null }, {
            getOutcomeValue(it.epicLinkCustomField, { logError("getEpicLinkCustomField()", it) })
        })

    @JvmStatic
    fun getSprintCustomField(): CustomField? =
        withOptionalService(this::getManagedCustomFieldsService, { null }, {
            getOutcomeValue(it.sprintCustomField, { logError("getSprintCustomField()", it) })
        })

    /**
     * These suppliers return null when getComponent cannot load the class, and withOptionalService
     * then falls back to its default of null.
     */
    private fun getManagedIssueTypesService(): ManagedIssueTypesService? = GreenHopperAccessor.getComponent(ManagedIssueTypesService::class.java)
    private fun getManagedIssueLinkTypesService(): ManagedIssueLinkTypesService? = getComponent(ManagedIssueLinkTypesService::class.java)
    private fun getManagedCustomFieldsService(): ManagedCustomFieldsService? = getComponent(ManagedCustomFieldsService::class.java)


    /**
     * Obtain an OSGi component of type [componentClass] or null if it cannot be loaded
     */
    fun <T> getComponent(componentClass: Class<T>): T? =
        try {
            JiraComponents.getOSGiComponentInstanceOfType(componentClass)
        } catch (e: Exception) {
            logger.info("Cannot load a GreenHopper component: ${e.message}")
            null
        } catch (e: LinkageError) {
            logger.info("Cannot load a GreenHopper component: ${e.message}")
            null
        }

    /**
     * Get data using optional service
     *
     * @param [S] type parameter of an optional service
     * @param [R] type parameter of the returned value
     * @param serviceSupplier used to obtain the service object
     * @param onUnavailableService what to do if the supplier fails or returns no service,
     * generally returning some reasonable default
     * @param action what to do with the service if it is available
     */
    fun <S, R> withOptionalService(serviceSupplier: () -> S?, onUnavailableService: () -> R, action: (S) -> R): R {
        // A failing supplier exits through an early return inside the try expression, so action
        // never runs. A null service takes the same fallback. Exceptions thrown by action itself
        // are not caught here.
        val service = try {
            serviceSupplier()
        } catch (e: Exception) {
            logger.info("Cannot load a GreenHopper service: ${e.message}")
            return onUnavailableService()
        } catch (e: LinkageError) {
            logger.info("Cannot load a GreenHopper service: ${e.message}")
            return onUnavailableService()
        }
        // For example, when getComponent returns null, getEpicIssueType gets null from its { null
        // } fallback.
        return if (service == null) onUnavailableService() else action(service)
    }

    /**
     * Finds the module with [moduleKey] in the GreenHopper plugin, or null if it is unavailable
     */
    fun getGhPluginModule(moduleKey: String): Any? {
        try {
            // The plugin key is fixed. A missing plugin, descriptor or module each returns null,
            // and the warning names which stage failed.
            val ghPlugin: Plugin? = JiraComponents.getPluginAccessor().getPlugin("com.pyxis.greenhopper.jira")
            if (ghPlugin == null) {
                logger.warn("Can't get GreenHopper plugin")
                return null
            }
            var moduleDescriptor: ModuleDescriptor<*>? = ghPlugin.getModuleDescriptor(moduleKey)
            if (moduleDescriptor == null) {
                logger.warn("Null ModuleDescriptor for the $moduleKey key")
                return null
            }
            var module: Any? = moduleDescriptor.module
            if (module == null) {
                logger.warn("Null $moduleKey returned by ModuleDescriptor")
                return null
            }
            return module
        } catch (e: Exception) {
            // Only the key is logged, not the exception, so the cause of the failure is not
            // recorded.
            logger.warn("Failed to obtain '$moduleKey' module")
            return null
        } catch (e: LinkageError) {
            logger.warn("Failed to obtain '$moduleKey' module")
            return null
        }
    }

    internal fun logError(callName: String, errors: String) {
        // Logs at warn level, while failures to load services are logged at info.
        logger.warn("$callName returned errors: $errors")
    }

}
