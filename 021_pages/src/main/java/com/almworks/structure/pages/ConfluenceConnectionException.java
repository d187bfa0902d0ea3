package com.almworks.structure.pages;

import com.almworks.jira.structure.api.util.StructureUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Designated to be thrown by Confluence connection-related operations. This exception can carry textual {@link #getDisplayMessage() display message} suitable
 * for showing to users (e.g. in the UI). This message is usually a bit more user-friendly than those contained in general exceptions.
 */
public class ConfluenceConnectionException extends Exception {

  /**
   * Never null. It is empty when no user-facing message was given.
   */
  @NotNull
  private final String myDisplayMessage;

  /**
   * @param logMessage     message to be used for logging or {@link #getMessage() getting} from the exception, may not be suitable to show to users
   * @param displayMessage message suitable for showing to end-users
   * @param cause          optional cause of the exception
   */
  private ConfluenceConnectionException(@NotNull String logMessage, @NotNull String displayMessage, @Nullable Throwable cause) {
    super(logMessage, cause);
    myDisplayMessage = displayMessage;
  }

  public ConfluenceConnectionException(@NotNull String logMessage) {
    // The display message is empty, so only the log message describes the failure.
    this(logMessage, "", null);
  }

  public ConfluenceConnectionException(@NotNull String logMessage, @Nullable Throwable cause) {
    this(logMessage, "", cause);
  }

  @Override
  public String getLocalizedMessage() {
    return getDisplayMessage();
  }

  @NotNull
  public String getDisplayMessage() {
    return myDisplayMessage;
  }

  @Override
  public String toString() {
    String s = getClass().getName();
    // Prefers the display message and falls back to the log message. If both are empty, only the
    // class name is returned, with no ": ".
    String message = StringUtils.isNotEmpty(myDisplayMessage) ? myDisplayMessage : getMessage();
    return StringUtils.isNotEmpty(message) ? (s + ": " + message) : s;
  }

  public static ConfluenceConnectionException withDisplayMessage(String displayMessage) {
    // The same text serves as both the log message and the display message.
    return new ConfluenceConnectionException(displayMessage, displayMessage, null);
  }

  /**
   * Creates a ConfluenceConnectionException with a user-friendly localized message taken from i18n bundle.
   *
   * @param i18nKey the key of the i18n message carried by the exception
   * @param parameters optional parameters of the message
   * @return an exception with a user-friendly localized message taken from i18n bundle
   */
  public static ConfluenceConnectionException withI18nDisplayMessage(String i18nKey, Object... parameters) {
    return withDisplayMessage(StructureUtil.getTextInCurrentUserLocale(i18nKey, parameters));
  }

  /**
   * Creates a ConfluenceConnectionException without specific user-friendly message to be shown to end-users.
   *
   * @return an exception that does not carry a user-friendly message
   */
  public static ConfluenceConnectionException withNoDisplayMessage() {
    // Both messages are empty.
    return new ConfluenceConnectionException("");
  }

  public static ConfluenceConnectionException settingsNotFound(int confluenceId) {
    return new ConfluenceConnectionException("Cannot find settings by id: " + confluenceId);
  }
}
