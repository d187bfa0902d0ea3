/*
 * A servlet filter that, for each request it sees, asks Jira to include the checker web resource
 * when the logged-in user holds global ADMINISTER permission. It then always passes the request
 * on. Failures in the permission check or the resource request are only logged and never block the
 * request.
 */
package com.almworks.structure.gantt.checker

import com.almworks.structure.gantt.log.logger
import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager
import com.atlassian.jira.security.GlobalPermissionManager
import com.atlassian.jira.security.JiraAuthenticationContext

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse

import org.slf4j.Logger

class GanttCheckerFilter(
    private val webResourceManager: JiraWebResourceManager,
    private val permissionManager: GlobalPermissionManager,
    private val authenticationContext: JiraAuthenticationContext
) : Filter {

    override fun doFilter(
        request: ServletRequest?,
        response: ServletResponse?,
        chain: FilterChain?
    ) {
        // Runs before the rest of the chain so the resource is requested before the response is
        // produced downstream.
        includeGanttCheckerResource()
        // A null chain is skipped silently instead of throwing.
        chain?.doFilter(request, response)
    }

    private fun includeGanttCheckerResource() {
        // Any exception is caught, so a failing permission lookup or resource call cannot break
        // the page.
        try {
            if (permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.loggedInUser)) {
                webResourceManager.requireResource(GANTT_CHECKER_RESOURCE_KEY)
            }
        } catch (e: Exception) {
            logger.debug("Unable to load gantt-structure-checker resource", e)
        }
    }

    /**
     * The filter keeps no state, so init and destroy have nothing to do.
     */
    override fun init(filterConfig: FilterConfig?) {}

    override fun destroy() {}

    companion object {
        val logger: Logger by logger()
    }
}
