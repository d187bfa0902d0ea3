package com.almworks.jira.structure.structure2x.history;

/** How a 2.x structure changed at a history entry, with the name the backup writes. */
public enum Structure2xHistoryEntryType {
  ADD("add"),
  MOVE("move"),
  REMOVE("remove");

  /**
   * The backup writes this string, so a constant may be renamed without changing written data, but
   * changing the string changes it.
   */
  private final String myExternalName;

  Structure2xHistoryEntryType(String externalName) {
    myExternalName = externalName;
  }

  public String getExternalName() {
    return myExternalName;
  }
}
