/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

/** A text field type whose value is set only by code. */
public interface ReadOnlyCFType extends GenericTextCFType {
}
