/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.IssueConstant;
import java.util.Locale;

/** Names and descriptions of issue constants in other languages. */
public interface TranslationManager {
    /** The custom field's name in the locale; the host keeps no translations, so its own name. */
    default String getCustomFieldNameTranslation(com.atlassian.jira.issue.fields.CustomField customField, java.util.Locale locale) {
        return customField.getUntranslatedName();
    }
}
