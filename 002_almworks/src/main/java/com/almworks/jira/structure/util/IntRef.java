/*
 * Holds one int in a public field that callers read and write directly.
 */
package com.almworks.jira.structure.util;

/**
 * Mutable int holder
 */
public class IntRef {
  public int value;

  public IntRef() {
  }

  public IntRef(int value) {
    this.value = value;
  }
}
