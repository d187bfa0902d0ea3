/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.option;

public interface Option {
  Long getOptionId();
  String getValue();
  Long getSequence();

    /**
     * Empty unless overridden; in Jira this lists the option's children.
     */
    default java.util.List<Option> getChildOptions() {
    return java.util.Collections.emptyList();
    }

    default Boolean getDisabled() {
    return Boolean.FALSE;
    }

    default Option getParentOption() {
    return null;
    }

    default com.atlassian.jira.issue.fields.config.FieldConfig getRelatedCustomField() {
    return null;
    }
}
