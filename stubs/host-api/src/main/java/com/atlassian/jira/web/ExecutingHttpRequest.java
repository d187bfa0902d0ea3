/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web;

public class ExecutingHttpRequest {
    private static final ThreadLocal<javax.servlet.http.HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<javax.servlet.http.HttpServletResponse> RESPONSE = new ThreadLocal<>();
    public static javax.servlet.http.HttpServletRequest get() { return REQUEST.get(); }
    public static javax.servlet.http.HttpServletResponse getResponse() { return RESPONSE.get(); }
    public static void set(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) { REQUEST.set(request); RESPONSE.set(response); }
    public static void clear() { REQUEST.remove(); RESPONSE.remove(); }
}
