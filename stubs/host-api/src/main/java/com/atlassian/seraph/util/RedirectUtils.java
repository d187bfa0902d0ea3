/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.seraph.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;

public final class RedirectUtils {
    private RedirectUtils() {
    }

    /** The login page, asked to come back to the request's own URL afterwards. */
    public static String getLoginUrl(HttpServletRequest request) {
        String destination = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo())
                + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        // The path is fixed here, while Seraph uses its configured login URL.
        return request.getContextPath() + "/login.jsp?os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8);
    }
}
