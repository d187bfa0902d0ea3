/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Locale;

public interface I18nHelper {
  Locale getLocale();
  String getText(String key);
  String getText(String key, Object... parameters);

  interface BeanFactory {
    I18nHelper getInstance(Locale locale);
    I18nHelper getInstance(com.atlassian.jira.user.ApplicationUser user);
  }
    String getText(String key, String value1, String value2);
    String getUnescapedText(String key);
    java.util.Set<String> getKeysForPrefix(String prefix);

    /** Whether the bundles have a text for the key. */
    default boolean isKeyDefined(String key) {
    String text = getText(key);
    return text != null && !text.equals(key);
    }
}
