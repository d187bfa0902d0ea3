/*
 * Wraps servlet responses so that the Secure, SameSite=None and Partitioned cookie attributes are
 * appended at a chosen point in the response. For the authenticate REST endpoint the wrapper hooks
 * setHeader and is used only when s_partitioned is "true". For every other URI it hooks
 * sendRedirect. Both wrappers pass the wrapped response through a servlet bridge to
 * CookieAttributeAppender before delegating.
 */
package com.almworks.structure.commons.web;

import com.almworks.structure.commons.security.CookieAttributeAppender;
import com.almworks.structure.compat.bridge.JavaxServletBridges;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.jetbrains.annotations.NotNull;

public class PartitionedCookieResponseFactory {
    private static final CookieAttributeAppender.CookieAttribute[] COOKIE_ATTRIBUTES =
            new CookieAttributeAppender.CookieAttribute[] {
                    CookieAttributeAppender.CookieAttribute.SECURE,
                    CookieAttributeAppender.CookieAttribute.SAME_SITE_NONE,
                    CookieAttributeAppender.CookieAttribute.PARTITIONED
            };

    private PartitionedCookieResponseFactory() {}

    public static HttpServletResponse create(HttpServletRequest request, HttpServletResponse response) {
        // Matching with endsWith lets the check work under any context path prefix.
        if (request.getRequestURI().endsWith("/rest/tsv/1.0/authenticate")) {
            // Any other parameter value, or none at all, returns the response unwrapped.
            return "true".equals(request.getParameter("s_partitioned")) ? new SetHeaderWrapper(response) : response;
        } else {
            return new RedirectWrapper(response);
        }
    }

    private static class SetHeaderWrapper extends HttpServletResponseWrapper {
        @NotNull
        private final HttpServletResponse myResponse;

        public SetHeaderWrapper(@NotNull HttpServletResponse response) {
            super(response);
            myResponse = response;
        }

        @Override
        public void setHeader(String name, String value) {
            // This runs before every setHeader call, whatever the header name, so the attributes
            // are appended again on each call.
            CookieAttributeAppender.appendCookieAttributes(new JavaxServletBridges().forResponse(myResponse), COOKIE_ATTRIBUTES);
            super.setHeader(name, value);
        }
    }

    private static class RedirectWrapper extends HttpServletResponseWrapper {

        @NotNull
        private final HttpServletResponse myResponse;

        public RedirectWrapper(@NotNull HttpServletResponse response) {
            super(response);
            myResponse = response;
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            // The attributes are appended before delegating, because sendRedirect commits the
            // response and later header changes would have no effect.
            CookieAttributeAppender.appendCookieAttributes(new JavaxServletBridges().forResponse(myResponse), COOKIE_ATTRIBUTES);
            super.sendRedirect(location);
        }
    }
}
