/*
 * Routes the Content-Security-Policy and X-Frame-Options headers of HTTP responses through a
 * SecurityInterceptorEnhancer instead of writing them directly. For each HTTP request, a response
 * wrapper intercepts setHeader for those two names. Values already on the response are pushed
 * through that wrapper before the chain continues. Non-HTTP traffic passes untouched, and destroy
 * releases the enhancer.
 */
package com.almworks.structure.gantt.web.servlet

import com.almworks.structure.commons.security.SecurityInterceptorEnhancer
import com.almworks.structure.compat.bridge.JavaxServletBridges
import com.almworks.structure.gantt.log.logger
import com.atlassian.annotations.security.UnrestrictedAccess
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService
import com.atlassian.cache.CacheManager
import com.atlassian.event.api.EventPublisher
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpServletResponseWrapper

@UnrestrictedAccess
class ExternalGadgetSecurityFilter(linkService: ReadOnlyApplicationLinkService, cacheManager: CacheManager, eventPublisher: EventPublisher) : Filter {
    private val logger by logger()
    /**
     * One enhancer per filter instance, shared by every request until destroy is called.
     */
    private val myEnhancer = SecurityInterceptorEnhancer("com.almworks.structure.gantt", linkService, cacheManager, eventPublisher)

    override fun init(filterConfig: FilterConfig?) {
    }

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        try {
            if (request is HttpServletRequest && response is HttpServletResponse) {
                // Security headers set on this wrapper are routed through the enhancer
                val responseWrapper = object : HttpServletResponseWrapper(response) {

                    // Header names match ignoring case, so "x-frame-options" is intercepted too.
                    override fun setHeader(name: String, value: String?) {
                        if (name.equals("Content-Security-Policy", ignoreCase = true)) {
                            // The bridge wraps the original response, not this wrapper, so
                            // anything the enhancer writes does not re-enter this override.
                            myEnhancer.setContentSecurityPolicy(JavaxServletBridges().forResponse(response), value)
                        } else if (name.equals("X-Frame-Options", ignoreCase = true)) {
                            // Unlike the CSP branch, the enhancer also receives the request here.
                            myEnhancer.setXFrameOptions(JavaxServletBridges().forRequest(request), JavaxServletBridges().forResponse(response), value)
                        } else {
                            super.setHeader(name, value)
                        }
                    }
                }
                // Re-apply headers already present on the response through the enhancer
                for (header in listOf("Content-Security-Policy", "X-Frame-Options")) {
                    // If the header is absent, getHeader gives null, and that null is still handed
                    // to the enhancer.
                    val value = response.getHeader(header)
                    responseWrapper.setHeader(header, value)
                }
                // Downstream code gets the wrapper, so headers it sets later are intercepted as
                // well.
                chain.doFilter(request, responseWrapper)
            } else {
                chain.doFilter(request, response)
            }
        } catch (e: Exception) {
            // Any exception from the chain is logged and rethrown, so it reaches the container's
            // error handling.
            logger.error("Unexpected exception in servlet filter", e)
            // Rethrowing the caught exception preserves its original type.
            throw e
        }
    }

    override fun destroy() {
        // Logged at warn level so shutdown is visible in logs.
        logger.warn("{} stopping", this)
        myEnhancer.destroy()
    }
}
