/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.model;

public class JiraHelper {
    private final javax.servlet.http.HttpServletRequest myRequest;
    private final com.atlassian.jira.project.Project myProject;
    private final java.util.Map<String, Object> myParams;
    public JiraHelper() { this(null, null, new java.util.HashMap<>()); }
    public JiraHelper(javax.servlet.http.HttpServletRequest request) { this(request, null, new java.util.HashMap<>()); }
    public JiraHelper(javax.servlet.http.HttpServletRequest request, com.atlassian.jira.project.Project project, java.util.Map<String, Object> params) {
        myRequest = request; myProject = project; myParams = params;
    }
    public javax.servlet.http.HttpServletRequest getRequest() { return myRequest; }
    public com.atlassian.jira.project.Project getProject() { return myProject; }
    public java.util.Map<String, Object> getContextParams() { return myParams; }

    public com.atlassian.jira.project.Project getProjectObject() { return myProject; }
}
