/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;

public interface OptionsManager {
  Option findByOptionId(Long optionId);

    java.util.List<Option> getAllOptions();

    default java.util.List<com.atlassian.jira.issue.customfields.option.Option> findByOptionValue(String value) {
    return java.util.Collections.emptyList();
    }

    /**
     * Gives null in this stub; Jira returns the configuration's options.
     */
    default com.atlassian.jira.issue.customfields.option.Options getOptions(com.atlassian.jira.issue.fields.config.FieldConfig fieldConfig) {
    return null;
    }
}
