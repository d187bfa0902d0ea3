package com.almworks.jira.structure.api.generator;

import org.jetbrains.annotations.Nullable;

/**
 * A generator cannot work now; the localized message says why, for the user.
 */
public class GeneratorUnavailableException extends Exception {
  private final String myLocalizedMessage;

  public GeneratorUnavailableException(String message, @Nullable String localizedMessage) {
    super(message);
    myLocalizedMessage = localizedMessage;
  }

  @Override
  public String getLocalizedMessage() {
    // Falls back to the plain message when no localized one was given.
    return myLocalizedMessage != null ? myLocalizedMessage : getMessage();
  }
}
