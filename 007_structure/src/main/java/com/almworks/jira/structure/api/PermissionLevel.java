package com.almworks.jira.structure.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access level to a structure. Each level includes the levels below it; the serial number is what is stored.
 */
public enum PermissionLevel {
  NONE(0),
  VIEW(1),
  EDIT(2),
  EDIT_GENERATORS(3),
  ADMIN(4);

  private final int mySerial;

  PermissionLevel(int serial) {
    mySerial = serial;
  }

  public int getSerial() {
    return mySerial;
  }

  public boolean includes(@Nullable PermissionLevel level) {
    // Null is no requirement at all, so every level, NONE included, includes it.
    return level == null || mySerial >= level.mySerial;
  }

  /**
   * @return the level with this serial number, or NONE for unknown numbers
   */
  @NotNull
  public static PermissionLevel fromSerial(int serial) {
    for (PermissionLevel level : values()) {
      if (level.mySerial == serial) return level;
    }
    // An unknown stored number gives the lowest level rather than an error.
    return NONE;
  }
}
