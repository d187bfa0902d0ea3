package com.almworks.jira.structure.api.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the structure panel on a host page opens when the page is shown: nothing (it stays as it
 * was), the default structure, or a structure that contains the issue. The string code is the
 * stored and transferred form.
 */
public enum AutoSwitchStrategy {
  /**
   * String codes are stored and transferred, so they must stay unchanged and distinct.
   */
  AUTOSWITCH_OFF("off"),
  DEFAULT_STRUCTURE("default"),
  STRUCTURE_WITH_ISSUE("issue");

  /**
   * Used where neither the user nor the administrator has chosen a strategy.
   */
  public static final AutoSwitchStrategy PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY = STRUCTURE_WITH_ISSUE;

  private final String myStringCode;

  AutoSwitchStrategy(String stringCode) {
    myStringCode = stringCode;
  }

  @NotNull
  public String getStringCode() {
    return myStringCode;
  }

  /**
   * @return the strategy with this code, or null for null or an unknown code
   */
  @Nullable
  public static AutoSwitchStrategy fromStringCode(@Nullable String code) {
    // Matching is exact and case-sensitive, so "Off" gives null.
    if (code == null) return null;
    for (AutoSwitchStrategy strategy : values()) {
      if (strategy.myStringCode.equals(code)) return strategy;
    }
    return null;
  }
}
