package com.almworks.jira.structure.api.i18n;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Localized texts for one locale.
 */
public interface I18n {
  /**
   * @return the text for the key with the arguments put in its placeholders ({0}, {1}...)
   */
  @NotNull
  String getText(@NotNull String key, Object... arguments);

  /**
   * The locale of the texts that getText returns.
   */
  @NotNull
  Locale getLocale();
}
