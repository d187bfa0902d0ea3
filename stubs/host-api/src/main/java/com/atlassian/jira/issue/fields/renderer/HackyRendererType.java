/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.renderer;

/** Renderers that fields name by key. */
public enum HackyRendererType {
    SELECT_LIST("select-list-renderer"),
    FROTHER_CONTROL("frother-control-renderer");

    private final String myKey;

    HackyRendererType(String key) {
        myKey = key;
    }

    public String getKey() {
        return myKey;
    }
}
