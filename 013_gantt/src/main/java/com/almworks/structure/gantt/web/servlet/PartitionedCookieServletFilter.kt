/*
 * Gives HTTPS POST requests handled by HTTP servlets a response wrapper from
 * PartitionedCookieResponseFactory before continuing the chain. All other requests continue with
 * the original response.
 */
package com.almworks.structure.gantt.web.servlet

import com.almworks.structure.commons.web.PartitionedCookieResponseFactory
import com.atlassian.annotations.security.UnrestrictedAccess
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

@UnrestrictedAccess
class PartitionedCookieServletFilter(): Filter {
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        // Scheme and method compare case-insensitively, so "HTTPS" with "post" qualifies. A plain
        // http POST or an HTTPS GET takes the else branch.
        if(
            "https".equals(request.scheme, true)
            // check in runtime if these are HTTP Servlet only
            && request is HttpServletRequest
            && response is HttpServletResponse
            && "POST".equals(request.method, true)
        ) {
            val partitionedCookieWrapper: HttpServletResponse = PartitionedCookieResponseFactory.create(request, response)
            chain.doFilter(request, partitionedCookieWrapper)
        } else {
            chain.doFilter(request, response)
        }
    }
}
