/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.velocity;

import javax.servlet.http.HttpServletRequest;

/** Keeps the base URL and request of the request being served on this thread. */
public class DefaultVelocityRequestContextFactory {
    private static final ThreadLocal<VelocityRequestContext> CONTEXT = new ThreadLocal<>();

    public static void cacheVelocityRequestContext(String baseUrl, HttpServletRequest request) {
        // Ignores the request and returns baseUrl as the canonical URL too, unlike the host, which
        // takes the canonical URL from its settings.
        CONTEXT.set(new VelocityRequestContext() {
            public String getBaseUrl() { return baseUrl; }
            public String getCanonicalBaseUrl() { return baseUrl; }
        });
    }

}
