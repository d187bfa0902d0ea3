/*
 * Two flags set once at construction, will-copy and cannot-copy; nothing here ties one to the
 * other.
 */
package com.almworks.jira.structure.copy;

public class PermissionStatus {
  private final boolean myWillCopy;
  private final boolean myCannotCopy;

  public PermissionStatus(boolean willCopy, boolean cannotCopy) {
    myWillCopy = willCopy;
    myCannotCopy = cannotCopy;
  }

  public boolean willCopy() {
    return myWillCopy;
  }

  public boolean cannotCopy() {
    return myCannotCopy;
  }
}
