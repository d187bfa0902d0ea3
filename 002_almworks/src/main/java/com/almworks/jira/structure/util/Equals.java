package com.almworks.jira.structure.util;

import java.util.Objects;

/**
 * Null-safe equality for equals() methods that compare field by field.
 */
public class Equals {
  /**
   * Only static helpers; no instance is created.
   */
  private Equals() {
  }

  /**
   * @return true if both are null, or both are non-null and equal
   */
  public static boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }
}
