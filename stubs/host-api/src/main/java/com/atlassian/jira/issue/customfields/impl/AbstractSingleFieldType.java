/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** A custom field type holding one value. */
public interface AbstractSingleFieldType<T> extends CustomFieldType<T, T> {
}
