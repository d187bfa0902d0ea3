/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.layout.column;

import java.util.List;

/** The columns of an issue table. */
public interface ColumnLayout {
    List<ColumnLayoutItem> getColumnLayoutItems();
}
