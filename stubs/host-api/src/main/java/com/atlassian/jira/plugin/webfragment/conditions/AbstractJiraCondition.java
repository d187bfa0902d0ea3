/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

/** A web-fragment condition asked with the user and a helper of the context. */
public abstract class AbstractJiraCondition extends AbstractWebCondition {
}
