/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContextFactory {
    VelocityRequestContext getJiraVelocityRequestContext();

    void setVelocityRequestContext(String baseUrl, javax.servlet.http.HttpServletRequest request);

    void setVelocityRequestContext(VelocityRequestContext context);

    void clearVelocityRequestContext();

    java.util.Map<String, Object> getDefaultVelocityParams(java.util.Map<String, Object> startingParams, com.atlassian.jira.security.JiraAuthenticationContext authenticationContext);
}
