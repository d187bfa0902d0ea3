/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira;

import java.util.Collection;

/** The kind of values a field or function gives. */
public interface JiraDataType {
    Collection<String> asStrings();
    boolean matches(JiraDataType other);
}
