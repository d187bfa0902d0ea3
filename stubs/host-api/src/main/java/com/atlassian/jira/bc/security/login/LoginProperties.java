/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.security.login;

public interface LoginProperties {
    boolean isElevatedSecurityCheckShown();
    boolean isPublicMode();
    boolean isExternalUserManagement();
    boolean isExternalPasswordManagement();
    boolean isAllowCookies();
    boolean isLoginSucceeded();
    boolean isCommunicationError();
    boolean isLoginError();
    boolean getLoginFailedByPermissions();
    String getContactAdminLink();
}
