/*
 * Lists the three primacy settings, each pairing the code kept in parameter maps with the i18n key
 * used in descriptions. fromCode accepts exactly those codes, case-sensitively, and throws
 * IllegalArgumentException for null or any other string, relying on parse, which returns null
 * instead.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Primacy {
  LINKS("links", "s.sync.links.primacy.links"),
  STRUCTURE("structure", "s.sync.links.primacy.structure"),
  NONE("none", "s.sync.links.primacy.none");

  private final String myCode;
  private final String myI18nKey;

  Primacy(String code, String i18nKey) {
    myCode = code;
    myI18nKey = i18nKey;
  }

  @NotNull
  public static Primacy fromCode(@Nullable String code) {
    final Primacy value = parse(code);
    if (value == null) {
      throw new IllegalArgumentException("Unknown code for Primacy " + code);
    }
    return value;
  }

  @Nullable
  private static Primacy parse(@Nullable String code) {
    if (code == null) {
      return null;
    }
    switch (code) {
      case "links":
        return LINKS;
      case "structure":
        return STRUCTURE;
      case "none":
        return NONE;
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
