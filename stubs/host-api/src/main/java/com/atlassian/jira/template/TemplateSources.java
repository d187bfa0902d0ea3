/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.template;

public class TemplateSources {
    public static TemplateSource fragment(String content) { return new TemplateSource.Fragment(content); }
    public static TemplateSource file(String path) { return new TemplateSource.File(path); }
}
