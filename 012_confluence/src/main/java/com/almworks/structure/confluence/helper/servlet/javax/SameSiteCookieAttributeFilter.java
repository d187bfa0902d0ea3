/*
 * Chooses for each javax servlet request whether to replace the response with
 * SameSiteCookieWrapper, and the wrapper only changes behaviour in sendRedirect(String). Requests
 * that fail the check, and all other response methods, go to the chain unchanged. The filter keeps
 * no per-request state. Its ServletBridges, given at construction, adapts javax requests and
 * responses to the bridge types used by SecurityInterceptorEnhancer and CookieAttributeAppender.
 */
package com.almworks.structure.confluence.helper.servlet.javax;

import com.almworks.structure.commons.security.CookieAttributeAppender;
import com.almworks.structure.commons.security.SecurityInterceptorEnhancer;
import com.almworks.structure.compat.bridge.HttpResponseBridge;
import com.almworks.structure.compat.bridge.ServletBridges;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that appends SameSite and Secure cookie attributes on redirects of HTTPS requests
 * that carry our auth cookie.
 */
public class SameSiteCookieAttributeFilter implements Filter {
    private final Logger logger = LoggerFactory.getLogger(SameSiteCookieAttributeFilter.class);
    private final ServletBridges myServletBridges;

    public SameSiteCookieAttributeFilter(ServletBridges servletBridges) {
        this.myServletBridges = servletBridges;
    }

    /**
     * Nothing to configure or release, so both lifecycle methods are empty.
     */
    @Override
    public void init(@NotNull final FilterConfig filterConfig) {}

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // Case-insensitive, so "HTTPS" also matches. Plain HTTP requests are never wrapped.
        final boolean isSecure = "https".equalsIgnoreCase(req.getScheme());

        // Short-circuit evaluation keeps the type checks ahead of forRequest and of the cast
        // below, and skips the cookie lookup for non-secure requests.
        final boolean hasAuthCookie = (isSecure
                && (resp instanceof HttpServletResponse)
                && (req instanceof HttpServletRequest)
                && SecurityInterceptorEnhancer.hasOurCookie(myServletBridges.forRequest(req)));
        if (hasAuthCookie) {
            final SameSiteCookieWrapper responseWrapper = new SameSiteCookieWrapper(((HttpServletResponse) resp));
            chain.doFilter(req, responseWrapper);
        } else {
            chain.doFilter(req, resp);
        }
    }

    /**
     * An inner (non-static) class, so it can reach the outer filter's myServletBridges and logger.
     */
    private class SameSiteCookieWrapper extends HttpServletResponseWrapper {
        @NotNull
        private final HttpResponseBridge myResponseBridge;

        public SameSiteCookieWrapper(@NotNull final HttpServletResponse response) {
            super(response);
            myResponseBridge = myServletBridges.forResponse(response);
        }

        /**
         * Appends cookie attributes before the redirect is sent.
         */
        @Override
        public void sendRedirect(String location) throws IOException {
            logger.debug("sendRedirect(String) called");
            // The attributes are appended first, because sendRedirect commits the response and
            // later header changes would be lost.
            CookieAttributeAppender.appendCookieAttributes(
                    myResponseBridge, new CookieAttributeAppender.CookieAttribute[]{
                            CookieAttributeAppender.CookieAttribute.SAME_SITE_NONE,
                            CookieAttributeAppender.CookieAttribute.SECURE});
            super.sendRedirect(location);
        }
    }
}
