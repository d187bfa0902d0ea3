/*
 * Declares a single operation, advance, which reports its outcome as a boolean.
 */
package com.almworks.jira.structure.util;

public interface Generator {
  boolean advance();
}
