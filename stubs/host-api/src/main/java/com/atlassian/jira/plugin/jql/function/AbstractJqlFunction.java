/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.jql.function;

/** Base of query-language functions. */
public abstract class AbstractJqlFunction implements JqlFunction {
    public boolean isList() {
        return true;
    }
}
