/*
 * Web action behind the external Gantt gadget page. Each request runs checks in a fixed order: the
 * Structure plugin can be loaded and is enabled, the current user may use Structure, and that user
 * can view the structure named by the structureId request parameter. A failed check adds an error
 * message and returns the disabled result, except that an anonymous user without Structure access
 * gets the gadget login result. If a needed Structure component can't be obtained, a
 * ResultException carrying the disabled result ends the request. The gadget's web resources are
 * required only after every check passes.
 */
package com.almworks.structure.gantt.web

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.web.LoginPageRenderer
import com.almworks.structure.compat.webresource.WebResourceManagerBridge
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.util.isStructureAvailable
import com.almworks.structure.gantt.util.isStructureDisabled
import com.atlassian.annotations.security.UnrestrictedAccess
import com.atlassian.jira.component.ComponentAccessor
import com.atlassian.jira.security.request.RequestMethod
import com.atlassian.jira.security.request.SupportedMethods
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.velocity.htmlsafe.HtmlSafe
import webwork.action.ResultException
import java.util.ResourceBundle

@UnrestrictedAccess
@SupportedMethods(RequestMethod.GET, RequestMethod.POST)
class GanttExternalGadget(
        private val webResourceManager: WebResourceManagerBridge,
        private val loginPageRenderer: LoginPageRenderer
) : KotlinActionSupport() {

    override fun doExecute(): String {
        //check state of structure plugin: installed and enabled
        if (!isStructureAvailable()) {
            return disabled(getText("s.gantt.checker.structure.not-installed"))
        }
        if (isStructureDisabled()) {
            return disabled(getText("s.gantt.checker.structure.not-enabled"))
        }

        val user = getLoggedInUser()
        if (!isStructureAvailableToUser(user)) {
            //a logged in user gets an error, an anonymous one gets the login page
            return if (user != null) {
                disabled(getText("s.gantt.gadget.option.structureNotAvailable"))
            } else LOGIN
        }
        // A missing or non-numeric value becomes null (for example "abc" gives null), and null is
        // still passed to the view-access check.
        val structureId = httpRequest.getParameter("structureId")?.toLongOrNull()

        //the user needs view access to the structure of the gadget
        if (!hasViewAccessToStructure(structureId)) {
            return disabled(getText("s.gantt.gadget.error.unavailable-gantt", structureId))
        }

        webResourceManager.requireResource("com.almworks.structure.gantt:external-gadget-resources")
        return SUCCESS
    }

    /**
     * The recorded message is what the errorMessage getter later renders.
     */
    private fun disabled(message: String): String {
        addErrorMessage(message)
        return DISABLED
    }

    private fun isStructureAvailableToUser(user: ApplicationUser?): Boolean {
        // A missing helper is a server error, not a lack of access, so it aborts with the disabled
        // result instead of returning false.
        val structurePluginHelper =
                ComponentAccessor.getOSGiComponentInstanceOfType(StructurePluginHelper::class.java) ?: run {
                    logger.warn("Fail to access StructurePluginHelper")
                    throw ResultException(
                            DISABLED, getText(
                            "s.gantt.external.gadget.disabled.serverError",
                            "Failed to check user access to Structure app"
                    )
                    )
                }

        return structurePluginHelper.isStructureAvailableToUser(user)
    }

    private fun hasViewAccessToStructure(structureId: Long?): Boolean {
        // Same lookup-or-abort pattern as the helper lookup above, with its own message.
        val sm = ComponentAccessor.getOSGiComponentInstanceOfType(StructureManager::class.java)
                ?: run {
                    logger.warn("Fail to access StructureManager")
                    throw ResultException(
                            DISABLED, getText(
                            "s.gantt.external.gadget.disabled.serverError",
                            "Failed to check user access to structure"
                    )
                    )
                }
        return sm.isAccessible(structureId, PermissionLevel.VIEW)
    }

    override fun getTexts(bundleName: String): ResourceBundle {
        // A request for the GanttActionSupport bundle is redirected to the Gantt messages bundle,
        // and any other name loads as given.
        val actualBundle = if (GanttActionSupport::class.java.name == bundleName) {
            I18N_CLASS
        } else bundleName
        return ResourceBundle.getBundle(actualBundle, locale, javaClass.classLoader)
    }

    /**
     * Marked HTML-safe, so the template does not escape it. It joins all errors with newlines, so
     * two errors "a" and "b" give "a\nb", and no errors give "Unknown error".
     */
    @get:HtmlSafe
    val errorMessage: String
        get() =
            errorMessages.joinToString("\n").ifEmpty { "Unknown error" }

    fun renderLoginPage(): String = loginPageRenderer.renderFullLoginPage(
            getLoggedInUser(), httpRequest, this
    )

    companion object {
        // These result names are returned by doExecute alongside SUCCESS.
        private const val DISABLED = "disabled"
        private const val LOGIN = "gadgetlogin"
        private const val I18N_CLASS = "i18n.GanttMessages"
        private val logger by logger()
    }


}
