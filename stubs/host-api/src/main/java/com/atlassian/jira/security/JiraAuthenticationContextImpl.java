/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

public class JiraAuthenticationContextImpl {
    private static final ThreadLocal<java.util.Map<String, Object>> REQUEST_CACHE = ThreadLocal.withInitial(java.util.HashMap::new);
    public static java.util.Map<String, Object> getRequestCache() { return REQUEST_CACHE.get(); }

    /** Forgets what was cached for the current request. */
    public static void clearRequestCache() {
        REQUEST_CACHE.get().clear();
    }
}
