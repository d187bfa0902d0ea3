/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/** The options of a field configuration. */
public interface Options extends List<Option> {
}
