/*
 * Orientation of a link relative to the current issue; includesOutward and includesInward both
 * treat ANY as covering that side.
 */
package com.almworks.structure.commons.issuelink;

public enum LinkDirection {
  /**
   * <li>source - current node, destination - linked node</li>
   */
  OUTWARD,
  /**
   * <li>destination - current node, source - linked node</li>
   */
  INWARD,
  ANY;

  public boolean includesOutward() {
    return this == OUTWARD || this == ANY;
  }

  public boolean includesInward() {
    return this == INWARD || this == ANY;
  }

  public boolean isAny() {
    return this == ANY;
  }

  public boolean isOutward() {
    return this == OUTWARD;
  }

  public boolean isInward() {
    return this == INWARD;
  }

  /**
   * ANY is its own inverse.
   */
  public LinkDirection inverse() {
    switch (this) {
      case OUTWARD:
        return INWARD;
      case INWARD:
        return OUTWARD;
      default:
        return ANY;
    }
  }

  /**
   * Matching is exact and case-sensitive: "Outward", any unknown name and null all return null.
   */
  public static LinkDirection forName(String direction) {
    if (direction == null) return null;
    switch (direction) {
      case "outward":
        return OUTWARD;
      case "inward":
        return INWARD;
      case "any":
        return ANY;
    }
    return null;
  }
}
