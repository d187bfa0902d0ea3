package com.almworks.jira.structure.api.darkfeature;

import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.annotations.Internal;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.config.properties.ApplicationProperties;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Reads configuration values for dark features. A non-empty Jira application property
 * takes precedence; otherwise the system property with the same name is used.
 */
@PublicApi
public class DarkFeatures {
  /**
   * Considerate logger so that repeated lookup failures do not flood the log.
   */
  private static final ConsiderateLogger logger = new ConsiderateLogger(LoggerFactory.getLogger(DarkFeatures.class));

  /**
   * Returns long configuration value or default if it is missing.
   */
  public static long getLong(@NotNull String propertyName, long def) {
    String jiraPropertyValue = getApplicationProperty(propertyName);
    // An empty application property counts as unset, so setting it to "" does not override a
    // system property.
    if (StringUtils.isNotEmpty(jiraPropertyValue)) {
      // An unparseable application value gives def; the system property is not consulted in that
      // case.
      return StructureUtil.lv(jiraPropertyValue, def);
    }
    return Long.getLong(propertyName, def);
  }

  /**
   * Returns integer configuration value or default if it is missing.
   */
  public static int getInteger(@NotNull String propertyName, int def) {
    String jiraPropertyValue = getApplicationProperty(propertyName);
    if (StringUtils.isNotEmpty(jiraPropertyValue)) {
      return StructureUtil.iv(jiraPropertyValue, def);
    }
    return Integer.getInteger(propertyName, def);
  }

  /**
   * Returns boolean configuration value or <code>false</code> if it is missing.
   */
  public static boolean getBoolean(@NotNull String propertyName) {
    return getBoolean(propertyName, false);
  }

  /**
   * Returns boolean configuration value or default if it is missing.
   */
  public static boolean getBoolean(@NotNull String propertyName, boolean def) {
    String jiraPropertyValue = getApplicationProperty(propertyName);
    if (StringUtils.isNotEmpty(jiraPropertyValue)) {
      // Any value other than "true" (case-insensitive) gives false, not def.
      return Boolean.parseBoolean(jiraPropertyValue);
    }
    return StructureUtil.getBooleanSystemProperty(propertyName, def);
  }

  /**
   * Returns string configuration value or <code>null</code> if it is missing.
   */
  @Nullable
  public static String getProperty(@NotNull String propertyName) {
    return getProperty(propertyName, null);
  }

  /**
   * Returns string configuration value or default if it is missing.
   */
  @Contract("_, !null -> !null")
  public static String getProperty(@NotNull String propertyName, @Nullable String def) {
    String jiraPropertyValue = getApplicationProperty(propertyName);
    if (StringUtils.isNotEmpty(jiraPropertyValue)) {
      return jiraPropertyValue;
    }
    // Returns def only when the system property is absent; an empty system property string is
    // returned as is.
    return System.getProperty(propertyName, def);
  }

  @Nullable
  @Internal
  public static String getApplicationProperty(@NotNull String propertyName) {
    // LinkageError is caught as well as Exception, so a missing or incompatible Jira class on the
    // path yields null and a warning instead of failing the caller.
    try {
      ApplicationProperties jiraProperties = JiraComponents.getApplicationProperties();
      // Null properties component is treated as an absent value, so callers fall back to system
      // properties.
      return jiraProperties == null ? null : jiraProperties.getString(propertyName);
    } catch (LinkageError | Exception e) {
      logger.warn("DarkFeatures:", "failed to get feature value from application properties", e);
      return null;
    }
  }
}
