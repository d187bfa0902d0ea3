package com.almworks.jira.structure.history;

/**
 * The type of a history entry describes how the underlying structure changed at this history entry.
 */
public enum HistoryEntryType {
  ADD("add"),
  MOVE("move"),
  REMOVE("remove");

  private final String myExternalName;

  HistoryEntryType(String externalName) {
    myExternalName = externalName;
  }

  public String getExternalName() {
    return myExternalName;
  }

  /**
   * Returns null for an unknown or null name rather than throwing, so callers must check.
   */
  public static HistoryEntryType forExternalName(String externalName) {
    for (HistoryEntryType type : values())
      if (type.myExternalName.equals(externalName))
        return type;
    return null;
  }
}
