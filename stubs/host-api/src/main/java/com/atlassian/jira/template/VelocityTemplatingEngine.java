/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.template;

public interface VelocityTemplatingEngine {
    RenderRequest render(TemplateSource source);
    interface RenderRequest {
        RenderRequest applying(java.util.Map<String, Object> params);
        String asHtml();
        String asPlainText();
    }
}
