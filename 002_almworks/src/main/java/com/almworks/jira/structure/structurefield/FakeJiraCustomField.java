/*
 * Copies the id and name of a StructureField once, at construction. It reports an empty
 * description and a renderable flag given by the caller.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureField;

public class FakeJiraCustomField {
  private final String myId;
  private final String myName;
  private final boolean myRenderable;

  public FakeJiraCustomField(StructureField<?> field, boolean renderable) {
    myId = field.getId();
    myName = field.getName();
    myRenderable = renderable;
  }

  public String getId() { return myId; }
  public String getName() { return myName; }
  public String getDescription() { return ""; }
  public boolean isRenderable() { return myRenderable; }
}
