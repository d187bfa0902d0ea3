/*
 * Routes Content-Security-Policy and X-Frame-Options headers set on javax HTTP responses through a
 * SecurityInterceptorEnhancer instead of the plain response. doFilter wraps each HTTP response in
 * an anonymous wrapper. Its setHeader sends each header to setContentSecurityPolicy, to
 * setXFrameOptions, or to the normal response, with shouldEnforceCSPHeader and two URL substring
 * tests choosing the route for X-Frame-Options. A single enhancer per filter serves all requests
 * and is released in destroy.
 */
package com.almworks.structure.confluence.helper.servlet.javax;

import com.almworks.structure.commons.security.SecurityInterceptorEnhancer;
import com.almworks.structure.compat.bridge.HttpRequestBridge;
import com.almworks.structure.compat.bridge.HttpResponseBridge;
import com.almworks.structure.compat.bridge.ServletBridges;
import com.atlassian.annotations.VisibleForTesting;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;

import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter which hands Content-Security-Policy and X-Frame-Options headers over to the security enhancer.
 */
public class SecurityFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SecurityFilter.class);
    /**
     * Plugin key passed to the SecurityInterceptorEnhancer constructor.
     */
    private static final String CONFLUENCE_HELPER_PLUGIN_KEY = "com.almworks.structure.confluence.helper";
    private final SecurityInterceptorEnhancer myEnhancer;
    private final ServletBridges myServletBridges;

    /**
     * Accepts a prepared enhancer so tests can inject one instead of building it from Confluence
     * services.
     */
    @VisibleForTesting
    SecurityFilter(SecurityInterceptorEnhancer enhancer, ServletBridges servletBridges) {
        myEnhancer = enhancer;
        myServletBridges = servletBridges;
    }

    /**
     * Production constructor, which builds the enhancer from the application link service, cache
     * manager and event publisher.
     */
    public SecurityFilter(ReadOnlyApplicationLinkService readOnlyApplicationLinkService, CacheManager cacheManager,
                          EventPublisher eventPublisher, ServletBridges servletBridges)
    {
        myEnhancer = new SecurityInterceptorEnhancer(CONFLUENCE_HELPER_PLUGIN_KEY, readOnlyApplicationLinkService,
                cacheManager, eventPublisher);
        myServletBridges = servletBridges;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        try {
            // Non-HTTP requests bypass the wrapper. Only setHeader is overridden, so headers
            // written through addHeader or other methods go through untouched.
            if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
                // Wrapping response object in order to intercept each setHeader call
                chain.doFilter(request, new HttpServletResponseWrapper(((HttpServletResponse) response)) {
                    @Override
                    public void setHeader(String name, String value) {
                        // On requests that shouldEnforceCSPHeader matches, X-Frame-Options also
                        // goes through this branch, and its value is passed to the enhancer as the CSP.
                        if (StringUtils.equalsIgnoreCase(name, "Content-Security-Policy")
                                || (StringUtils.equalsIgnoreCase(name, "X-Frame-Options") && shouldEnforceCSPHeader((HttpServletRequest) request))) {
                            // The bridges are built on the original response, not this wrapper, so
                            // the enhancer's own header writes do not come back into this
                            // setHeader.
                            HttpResponseBridge responseBridge = myServletBridges.forResponse(response);
                            myEnhancer.setContentSecurityPolicy(responseBridge, value);
                            // Returning prevents super.setHeader from also writing the raw value.
                            return;
                        }

                        if (StringUtils.equalsIgnoreCase(name, "X-Frame-Options")) {
                            HttpRequestBridge requestBridge = myServletBridges.forRequest(request);
                            HttpResponseBridge responseBridge = myServletBridges.forResponse(response);
                            myEnhancer.setXFrameOptions(requestBridge, responseBridge, value);
                            return;
                        }

                        // Any other header name goes to the response as given.
                        super.setHeader(name, value);
                    }
                });
            } else {
                chain.doFilter(request, response);
            }
        } catch (Exception e) {
            // Every exception, checked ones from the chain included, is logged and wrapped in a
            // RuntimeException, because this doFilter declares no checked exceptions.
            logger.error("Unexpected exception in servlet filter", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Enforces CSP on certain requests.
     * These requests are:
     * 1) Iframes inside macro browser.
     * 2) Renderings of gadgets.
     */
    private boolean shouldEnforceCSPHeader(HttpServletRequest request) {
        Optional<String> url = Optional.ofNullable(request.getRequestURL()).map(StringBuffer::toString);
        return url.isPresent() && (isMacroBrowserIframe(url.get()) || isGadgetPluginRequest(url.get()));
    }

    private boolean isGadgetPluginRequest(String url) {
        return url.contains("/plugins/servlet/gadgets");
    }

    private boolean isMacroBrowserIframe(String url) {
        return url.contains("blank.html");
    }

    @Override
    public void destroy() {
        // The enhancer's lifetime ends with the filter's, so it is destroyed here.
        logger.warn("{} stopping",  this);
        myEnhancer.destroy();
    }

    @Override
    public void init(FilterConfig filterConfig) {

    }
}
