/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config.properties;

import java.util.Locale;

public interface ApplicationProperties {
    String getString(String key);

    void setString(String key, String value);
  String getText(String key);
  void setText(String key, String value);
  boolean getOption(String key);
  Locale getDefaultLocale();
    String getDefaultBackedString(String key);

  /** The keys of the properties set (an implementation that cannot list them answers none). */
  default java.util.Collection<String> getKeys() { return java.util.Collections.emptyList(); }
}
