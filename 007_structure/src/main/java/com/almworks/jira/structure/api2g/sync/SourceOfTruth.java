package com.almworks.jira.structure.api2g.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which side wins when a synchronizer finds the structure and the host disagree. The code is the
 * stored form.
 */
public enum SourceOfTruth {
  /**
   * The codes are stored. Renaming one makes fromCode return null for values saved under the old
   * code.
   */
  JIRA("jira"),
  STRUCTURE("structure");

  private final String myCode;

  SourceOfTruth(String code) {
    myCode = code;
  }

  @NotNull
  public String getCode() {
    return myCode;
  }

  /**
   * @return the value with this code, or null for null or an unknown code
   */
  @Nullable
  public static SourceOfTruth fromCode(@Nullable String code) {
    // Unknown and null codes both give null, so callers must handle a missing value.
    if (code == null) return null;
    for (SourceOfTruth value : values()) {
      if (value.myCode.equals(code)) return value;
    }
    return null;
  }
}
