/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface IssueConstant extends com.atlassian.jira.util.Named {
  String getId();
  String getName();
  String getNameTranslation();

    /** The name in the language of the given texts; the stand-in's constants have one name. */
    default String getNameTranslation(com.atlassian.jira.util.I18nHelper i18n) {
    return getNameTranslation();
    }
    Long getSequence();

    default String getCompleteIconUrl() {
    return null;
    }

    default String getDescTranslation() {
    return null;
    }

    default String getIconUrl() {
    return null;
    }

    default String getIconUrlHtml() {
    return null;
    }
}
