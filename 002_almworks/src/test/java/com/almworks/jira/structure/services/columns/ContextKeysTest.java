package com.almworks.jira.structure.services.columns;

import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Context keys as columns see them: exporter keys cannot be put, others can be set and cleared.
 */
class ContextKeysTest {
  @Test
  void exporterKeysAreReadOnlyForColumnsAndBaseUrlLosesTrailingSlash() {
    // Answers the trailing-slash base URL for jira.baseurl and null for every other property.
    ApplicationProperties properties = (ApplicationProperties) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {ApplicationProperties.class}, (proxy, method, args) -> "jira.baseurl".equals(args[0]) ? "http://localhost:8080/" : null);
    AbstractContext context = new AbstractContext(auth(), properties) {};
    assertEquals("http://localhost:8080", context.getBaseUrl());
    // Keys the exporters own are refused with IllegalArgumentException, not ignored.
    assertThrows(IllegalArgumentException.class, () -> context.putObject(ColumnContextKeys.Excel.POI_CELL, new Object()));
    assertThrows(IllegalArgumentException.class, () -> context.putObject(ColumnContextKeys.Export.VIEW_SPECIFICATION, "v"));
    context.putObject("format", "x");
    assertEquals("x", context.<String>getObject("format"));
    // Putting null clears the value.
    context.putObject("format", null);
    assertNull(context.getObject("format"));
  }

  /**
   * An anonymous user with English locale and no I18nHelper.
   */
  private static JiraAuthenticationContext auth() {
    return new JiraAuthenticationContext() {
      public ApplicationUser getUser() { return null; }
      public boolean isLoggedInUser() { return false; }
      public Locale getLocale() { return Locale.ENGLISH; }
      public I18nHelper getI18nHelper() { return null; }
      public void setLoggedInUser(ApplicationUser user) { }
    };
  }
}
