/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.converters;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

/** Number text in the user's locale, both ways. */
public interface DoubleConverter {
    String getString(Double value);
    Double getDouble(String text) throws FieldValidationException;
}
