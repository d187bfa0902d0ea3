/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;

public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);

    JiraRendererModuleDescriptor getDescriptor();
}
