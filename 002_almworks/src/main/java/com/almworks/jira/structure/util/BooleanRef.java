package com.almworks.jira.structure.util;

/**
 * Mutable boolean holder
 */
public class BooleanRef {
  /**
   * Lets a lambda or callee hand back a boolean through this field.
   */
  public boolean value;

  /**
   * Starts as false, the default of a boolean field.
   */
  public BooleanRef() {
  }

  public BooleanRef(boolean value) {
    this.value = value;
  }
}
