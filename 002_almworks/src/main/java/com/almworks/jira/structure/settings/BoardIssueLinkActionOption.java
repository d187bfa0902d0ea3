/*
 * Works out what happens when a user follows an issue link on the board, storing the choice as one
 * of three strings. Reading falls back in order: the user's own preference, then the instance-wide
 * value from the helper, then SHOW_DETAILS. Writing checks the string before it stores it under
 * the same preference key. fromAction is the one parser for reads, writes and fromSystemProperty;
 * it logs unknown strings and returns null for them instead of failing.
 */
package com.almworks.jira.structure.settings;

import com.almworks.jira.structure.StructurePluginHelperInternal;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum BoardIssueLinkActionOption {
  SHOW_DETAILS("showDetails"),
  OPEN_ISSUE_PAGE("openIssuePage"),
  DO_NOTHING("doNothing");

  /**
   * The same key names both the per-user extended preference and the dark-feature property read by
   * fromSystemProperty.
   */
  private static final String PROPERTY = "structure.board.issueLinkAction";
  private static final Logger log = LoggerFactory.getLogger(BoardIssueLinkActionOption.class);

  private final String myAction;

  BoardIssueLinkActionOption(String action) {
    myAction = action;
  }

  public String getAction() {
    return myAction;
  }

  @NotNull
  public static BoardIssueLinkActionOption getOptionForUser(@Nullable ApplicationUser user,
      StructurePluginHelper helper) {
    // Anonymous users skip the preference lookup, and a stored string that matches no constant
    // also falls through, because fromAction returns null for it.
    if (user != null) {
      BoardIssueLinkActionOption userPref = fromAction(
          helper.getUserPreferencesManager().getExtendedPreferences(user).getString(PROPERTY));
      if (userPref != null) {
        return userPref;
      }
    }
    // The cast requires the helper to be a StructurePluginHelperInternal; any other implementation
    // fails here with ClassCastException.
    BoardIssueLinkActionOption instanceDefault =
        ((StructurePluginHelperInternal) helper).getBoardIssueLinkActionSystemPropertyValue();
    if (instanceDefault != null) {
      return instanceDefault;
    }
    return BoardIssueLinkActionOption.SHOW_DETAILS;
  }

  public static void setOptionForUser(@Nullable ApplicationUser user, StructurePluginHelper helper, String action)
          throws AtlassianCoreException, StructureException
  {
    // Parsing before storing means only the three canonical strings are ever written; matching is
    // case-sensitive, so "openIssuePage" is accepted but "OPEN_ISSUE_PAGE" is rejected with
    // INVALID_PARAMETER.
    BoardIssueLinkActionOption option = fromAction(action);
    if (option == null) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Invalid Structure Board link action '" + action + "'");
    }
    helper.getUserPreferencesManager().getExtendedPreferences(user).setString(PROPERTY, option.myAction);
  }

  @Nullable
  public static BoardIssueLinkActionOption fromSystemProperty() {
    return fromAction(DarkFeatures.getProperty(PROPERTY));
  }

  @Nullable
  private static BoardIssueLinkActionOption fromAction(@Nullable String action) {
    if (action == null) {
      return null;
    }
    // Linear scan over the constants with exact equals; the first match wins, and null input has
    // already returned null above.
    for (BoardIssueLinkActionOption option : values()) {
      if (option.myAction.equals(action)) {
        return option;
      }
    }
    log.warn("Unknown option '{}'", action);
    return null;
  }
}
