/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import java.util.Map;

/** A custom field type holding a parent option and a child option of it: the value maps PARENT_KEY and CHILD_KEY to them. */
public interface CascadingSelectCFType extends CustomFieldType<Map<String, Option>, Option> {
    String PARENT_KEY = null;
    String CHILD_KEY = "1";
}
