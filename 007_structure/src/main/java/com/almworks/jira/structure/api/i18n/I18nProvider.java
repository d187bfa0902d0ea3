package com.almworks.jira.structure.api.i18n;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the localized texts for the user on whose behalf the code runs.
 */
public interface I18nProvider {
  /**
   * The texts for the locale of whoever is the current user at the time of the call.
   */
  @NotNull
  I18n forCurrentUser();
}
