/*
 * Routes response headers written further down the chain so that Content-Security-Policy and
 * X-Frame-Options values go to a SecurityInterceptorEnhancer instead of reaching the response
 * directly. For HTTP request/response pairs, doFilter passes on an anonymous wrapper whose
 * setHeader uses the request URL to choose, on each call, which enhancer method gets the value.
 * All other headers, and all non-HTTP pairs, pass through unchanged. The wrapper keeps the request
 * and the original response, so the enhancer writes to the unwrapped response.
 */
package com.almworks.structure.confluence.helper.security;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(SecurityFilter.class);

    /**
     * Set once in the constructor and shared by every request this filter handles.
     */
    private final SecurityInterceptorEnhancer myEnhancer;

    public SecurityFilter(SecurityInterceptorEnhancer enhancer) {
        this.myEnhancer = enhancer;
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain filterChain)
        throws IOException, ServletException {

        try {
            // The URL checks need an HttpServletRequest, so any other pair goes down the chain
            // unwrapped.
            if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
                final HttpServletResponse httpResponse = (HttpServletResponse) response;
                // Route security-related headers through the enhancer instead of setting them directly
                filterChain.doFilter(request, new HttpServletResponseWrapper(httpResponse) {

                    // Only setHeader is overridden, so headers written through other response
                    // methods reach the response unchanged.
                    @Override
                    public void setHeader(String name, String value) {
                        // A Content-Security-Policy header goes to the enhancer's CSP setter; so does
                        // X-Frame-Options on CSP-enforced URLs, which other URLs send to the
                        // X-Frame-Options branch.
                        if (StringUtils.equalsIgnoreCase(name, "Content-Security-Policy")
                                || (StringUtils.equalsIgnoreCase(name, "X-Frame-Options") && shouldEnforceCSPHeader((HttpServletRequest) request))) {
                            myEnhancer.setContentSecurityPolicy(httpResponse, value);
                        } else if (StringUtils.equalsIgnoreCase(name, "X-Frame-Options")) {
                            myEnhancer.setXFrameOptions((HttpServletRequest) request, httpResponse, value);
                        } else {
                            super.setHeader(name, value);
                        }
                    }
                });
            } else {
                filterChain.doFilter(request, response);
            }
        } catch (Exception e) {
            // Any exception from the chain is logged here and passed on to the container.
            logger.error("Unexpected exception in servlet filter", e);
            // The exception is rethrown after logging, so the container still sees the failure.
            throw e;
        }
    }

    /**
     * A null request URL gives false. For example, a URL ending in "/plugins/servlet/gadgets/ifr"
     * gives true, and its X-Frame-Options value goes to the CSP setter.
     */
    private boolean shouldEnforceCSPHeader(HttpServletRequest request) {
        Optional<String> url = Optional.ofNullable(request.getRequestURL()).map(StringBuffer::toString);
        return url.isPresent() &&
            (isMacroBrowserIframe(url.get()) || isGadgetPluginRequest(url.get()));
    }

    private boolean isGadgetPluginRequest(String url) {
        // This is a plain substring test, so the text can match anywhere in the URL, including the
        // host.
        return url.contains("/plugins/servlet/gadgets");
    }

    private boolean isMacroBrowserIframe(String url) {
        return url.contains("blank.html");
    }

    public void destroy() {
        // The filter holds no resources of its own, so it only logs here.
        logger.warn(this + " stopping");
    }

}
