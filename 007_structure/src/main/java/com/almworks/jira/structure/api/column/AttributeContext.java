package com.almworks.jira.structure.api.column;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a column, attribute loader or export renderer of the older column API is given while it works: the user,
 * locale and base URL of the request, and a map of objects that the parts of one request share by key.
 */
public interface AttributeContext {
  @Nullable
  ApplicationUser getUser();

  @NotNull
  I18nHelper getI18nHelper();

  @NotNull
  Locale getLocale();

  /** The host's base URL, without a trailing slash. */
  @NotNull
  String getBaseUrl();

  /**
   * Stores an object for the rest of the request; a null value removes the key. The keys of {@link ColumnContextKeys}
   * are set by the exporter only.
   */
  void putObject(@NotNull Object key, @Nullable Object value);

  /**
   * The value is cast to the caller's T without a check, so a wrong type fails with a
   * ClassCastException where the value is used, not here.
   */
  @Nullable
  <T> T getObject(@NotNull Object key);
}
