/*
 * Enumerates the three ways a board can react when an issue link is clicked, each paired with the
 * string code that is stored and parsed. getOptionForUser picks a user's choice by trying the
 * per-user preference string, then the instance-wide value from the helper, and finally
 * SHOW_DETAILS. setOptionForUser validates a string before storing it. fromAction is the shared
 * parser that turns a code into a constant or null.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.services.StructurePluginHelper;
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
   * One key serves both the per-user extended preference and the JVM system property read by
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
  public static BoardIssueLinkActionOption getOptionForUser(@Nullable ApplicationUser user, StructurePluginHelper helper) {
    if (user != null) {
      // An absent or unknown stored string comes back from fromAction as null, so it falls through
      // to the instance default. A stored "openIssuePage", for example, yields OPEN_ISSUE_PAGE.
      final BoardIssueLinkActionOption userPref = fromAction(helper.getUserPreferencesManager().getExtendedPreferences(user).getString(PROPERTY));
      if (userPref != null) {
        return userPref;
      }
    }
    final BoardIssueLinkActionOption instanceDefault = helper.getBoardIssueLinkActionSystemPropertyValue();
    if (instanceDefault != null) {
      return instanceDefault;
    }
    return SHOW_DETAILS;
  }

  public static void setOptionForUser(@Nullable ApplicationUser user, StructurePluginHelper helper, String action) throws AtlassianCoreException, StructureException {
    final BoardIssueLinkActionOption option = fromAction(action);
    if (option == null) {
      // An invalid code is rejected before anything is written, so the preference only receives
      // the canonical code of a real constant.
      throw StructureError.GENERIC_ERROR.withMessage("Invalid Structure Board link action '" + action + "'");
    }
    helper.getUserPreferencesManager().getExtendedPreferences(user).setString(PROPERTY, option.myAction);
  }

  @Nullable
  public static BoardIssueLinkActionOption fromSystemProperty() {
    // Yields null when the property is unset or holds an unknown code.
    return fromAction(System.getProperty(PROPERTY));
  }

  @Nullable
  private static BoardIssueLinkActionOption fromAction(@Nullable String action) {
    if (action == null) {
      return null;
    }
    for (BoardIssueLinkActionOption option : values()) {
      // The match is exact and case-sensitive: "OpenIssuePage" matches nothing, is logged as
      // unknown and yields null.
      if (option.myAction.equals(action)) {
        return option;
      }
    }
    log.warn("Unknown option '{}'", action);
    return null;
  }
}
