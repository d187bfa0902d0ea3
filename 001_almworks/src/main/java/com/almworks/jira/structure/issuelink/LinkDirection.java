/*
 * Names which side of an issue link to follow, outward, inward or both, with inverse swapping the
 * two sides.
 */
package com.almworks.jira.structure.issuelink;

public enum LinkDirection {
  OUTWARD, INWARD, ANY;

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
   * @return <code>ANY</code> if this is <code>ANY</code>;
   *         <code>OUTWARD</code> if this is <code>INWARD</code>;
   *         <code>INWARD</code> if this is <code>OUTWARD</code>
   */
  public LinkDirection inverse() {
    switch (this) {
    case OUTWARD:
      return INWARD;
    case INWARD:
      return OUTWARD;
    case ANY:
    default:
      return ANY;
    }
  }

  /**
   * Matches only the exact lowercase strings; any other text, including "OUTWARD", or a null name
   * gives null, so callers must handle a null result.
   */
  public static LinkDirection forName(String name) {
    if (name != null) {
      switch (name) {
      case "outward":
        return OUTWARD;
      case "inward":
        return INWARD;
      case "any":
        return ANY;
      }
    }
    return null;
  }
}
