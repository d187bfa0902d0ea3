/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.security.login;

public interface LoginService {
    LoginProperties getLoginProperties(com.atlassian.jira.user.ApplicationUser remoteUser, javax.servlet.http.HttpServletRequest request);
}
