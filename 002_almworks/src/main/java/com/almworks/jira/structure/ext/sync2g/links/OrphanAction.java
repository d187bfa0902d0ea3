/*
 * Lists the two orphan actions, each pairing the code kept in parameter maps with the i18n key
 * used in descriptions. fromCode maps a stored code back to its constant, case-sensitively, and
 * throws IllegalArgumentException for null or any other string; parse returns null for those.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum OrphanAction {
  REMOVE("remove", "s.sync.links.orphan-action.remove"),
  MOVE_UP("moveUp", "s.sync.links.orphan-action.move-up");
  private final String myCode;
  private final String myI18nKey;

  OrphanAction(String code, String i18nKey) {
    myCode = code;
    myI18nKey = i18nKey;
  }

  @NotNull
  public static OrphanAction fromCode(@Nullable String code) {
    final OrphanAction value = parse(code);
    if (value == null) {
      throw new IllegalArgumentException("Unknown code for OrphanAction " + code);
    }
    return value;
  }

  @Nullable
  private static OrphanAction parse(@Nullable String code) {
    if (code == null) {
      return null;
    }
    switch (code) {
      case "remove":
        return REMOVE;
      case "moveUp":
        return MOVE_UP;
      default:
        return null;
    }
  }

  public String getCode() {
    return myCode;
  }

  public String getI18nKey() {
    return myI18nKey;
  }

}
