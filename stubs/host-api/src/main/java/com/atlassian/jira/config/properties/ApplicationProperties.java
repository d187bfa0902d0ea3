/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config.properties;
import java.util.Locale;

public interface ApplicationProperties {
    String getString(String key);

    void setString(String key, String value);
  default String getText(String key) { throw new UnsupportedOperationException(); }
  default void setText(String key, String value) { throw new UnsupportedOperationException(); }
  default boolean getOption(String key) { throw new UnsupportedOperationException(); }
  default Locale getDefaultLocale() { throw new UnsupportedOperationException(); }
    default String getDefaultBackedString(String key) { throw new UnsupportedOperationException(); }
}
