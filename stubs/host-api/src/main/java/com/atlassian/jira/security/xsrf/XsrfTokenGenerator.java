/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}
