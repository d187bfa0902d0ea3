package com.almworks.jira.structure.api.settings;

import org.jetbrains.annotations.NotNull;

/**
 * How strictly values of attributes that may disclose hidden data are protected, from the least
 * to the most strict. The code is the stored form.
 */
public enum AttributeSensitivityMode {
  /**
   * Codes are the stored form, so they must stay fixed and distinct when modes are renamed or
   * reordered.
   */
  PERMISSIVE(0),
  STANDARD(1),
  STRICT(2);

  private final int myCode;

  AttributeSensitivityMode(int code) {
    myCode = code;
  }

  public int getCode() {
    return myCode;
  }

  /**
   * @throws IllegalArgumentException if no mode has this code
   */
  @NotNull
  public static AttributeSensitivityMode valueOf(int code) {
    // Linear scan over the modes; the first mode with a matching code wins.
    for (AttributeSensitivityMode mode : values()) {
      if (mode.myCode == code) return mode;
    }
    throw new IllegalArgumentException("no attribute sensitivity mode with code " + code);
  }
}
