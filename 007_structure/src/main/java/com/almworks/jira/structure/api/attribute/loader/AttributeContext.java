package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a loader may know of the loading it takes part in: the user and their locale and time zone, and a
 * place to keep objects shared by the loaders of one loading.
 */
public interface AttributeContext {
  @Nullable
  ApplicationUser getUser();

  @NotNull
  I18nHelper getI18nHelper();

  /** The texts of the context's user and locale, through {@link #getI18nHelper()}. */
  @NotNull
  default I18n getI18n() {
    // Builds a new JiraI18n on every call. Keep the result rather than calling this in a loop.
    return new JiraI18n(getI18nHelper());
  }

  @NotNull
  Locale getLocale();

  @NotNull
  TimeZone getTimeZone();

  /** When the loading started. */
  long getLoadTimeMillis();

  long getLoadTimeNanos();

  @NotNull
  String getBaseUrl();

  /**
   * Objects put here are shared by all loaders of one loading. The service puts its own entries
   * under AttributeContextKeys.
   */
  void putObject(@NotNull Object key, @Nullable Object value);

  /**
   * The caller's T is not checked against the stored object. A wrong type fails where the caller
   * uses the result.
   */
  @Nullable
  <T> T getObject(@NotNull Object key);
}
