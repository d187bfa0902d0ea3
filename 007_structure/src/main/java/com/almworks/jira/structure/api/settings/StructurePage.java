package com.almworks.jira.structure.api.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Host pages where the structure widget is shown; each has a string id used by the client.
 */
public enum StructurePage {
  ISSUE_VIEW("issue"),
  PROJECT_TAB("project"),
  VERSION_TAB("version"),
  COMPONENT_TAB("component"),
  GREENHOPPER_TAB("greenhopper"),
  STRUCTURE_BOARD("board"),
  GADGET("gadget");

  private final String myId;

  StructurePage(String id) {
    myId = id;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  /**
   * @return the page with this id, or null for null or an unknown id
   */
  @Nullable
  public static StructurePage forId(@Nullable String id) {
    if (id == null) return null;
    // Ids are matched exactly and case-sensitively, and the first match wins, so the ids must stay
    // unique. Null and unknown ids both give null.
    for (StructurePage page : values()) {
      if (page.myId.equals(id)) return page;
    }
    return null;
  }
}
