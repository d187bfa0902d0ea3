/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.model;

public interface SimpleLink {
    String getId();
    String getLabel();
    String getUrl();

    String getStyleClass();
}
