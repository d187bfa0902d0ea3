package com.almworks.structure.gantt;

import org.jetbrains.annotations.Nullable;

/**
 * Kind of a bar on the chart. Stored (bar attributes, configuration "type") by its name.
 */
public enum BarType {
  TASK,
  GROUP,
  MILESTONE,
  NONE;

  /**
   * The type stored under this name, or null when the name is not a bar type.
   */
  @Nullable
  public static BarType getTypeOf(@Nullable String name) {
    // A null name gives null, the same as an unknown one.
    if (name == null) return null;
    for (BarType type : values()) {
      // Matching ignores case: "milestone" and "MILESTONE" both give MILESTONE.
      if (type.name().equalsIgnoreCase(name)) return type;
    }
    return null;
  }

  /**
   * False for null or unknown names.
   */
  public static boolean isMilestone(@Nullable String name) {
    return getTypeOf(name) == MILESTONE;
  }
}
