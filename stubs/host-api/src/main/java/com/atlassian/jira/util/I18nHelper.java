/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key);
    String getText(String key, String value1);
    String getText(String key, String value1, String value2);
    String getText(String key, Object... parameters);
    String getUnescapedText(String key);
    java.util.Set<String> getKeysForPrefix(String prefix);
    java.util.Locale getLocale();
    interface BeanFactory {
        I18nHelper getInstance(java.util.Locale locale);
        I18nHelper getInstance(com.atlassian.jira.user.ApplicationUser user);
    }
}
