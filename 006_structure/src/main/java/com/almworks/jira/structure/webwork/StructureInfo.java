package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.structure.Structure;
import com.atlassian.jira.user.ApplicationUser;

/**
 * A structure as the structure management pages show it; what depends on the viewer (access level, admin rights,
 * product logos) the action answers for a given info.
 */
public class StructureInfo {
  private final Structure myStructure;

  /**
   * The getters read the structure on every call, so they show its current state; with a null
   * structure every getter but getStructure throws.
   */
  public StructureInfo(Structure structure) {
    myStructure = structure;
  }

  public Structure getStructure() {
    return myStructure;
  }

  public long getId() {
    return myStructure.getId();
  }

  public String getName() {
    return myStructure.getName();
  }

  public boolean isArchived() {
    return myStructure.isArchived();
  }

  public String getDescription() {
    return myStructure.getDescription();
  }

  public ApplicationUser getOwner() {
    return myStructure.getOwner();
  }
}
