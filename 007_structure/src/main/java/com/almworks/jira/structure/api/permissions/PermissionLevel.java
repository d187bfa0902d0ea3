package com.almworks.jira.structure.api.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access level to a structure, from none to full control. Each level includes all levels below it;
 * the serial number is the level's stored form.
 */
public enum PermissionLevel {
  NONE(0),
  VIEW(1),
  EDIT(2),
  AUTOMATE(3),
  ADMIN(4);

  private final int mySerial;

  PermissionLevel(int serial) {
    mySerial = serial;
  }

  public int getSerial() {
    return mySerial;
  }

  /**
   * @return true if this level gives everything that {@code level} gives
   */
  public boolean includes(@Nullable PermissionLevel level) {
    return level == null || mySerial >= level.mySerial;
  }

  /**
   * @throws IllegalArgumentException if no level has this serial number
   */
  @NotNull
  public static PermissionLevel fromSerial(int serial) {
    for (PermissionLevel level : values()) {
      if (level.mySerial == serial) return level;
    }
    throw new IllegalArgumentException("no permission level with serial " + serial);
  }
}
