package com.almworks.jira.structure.api.event;

/**
 * Published on the host's event bus after a structure has been deleted.
 */
public class StructureDeletedEvent {
  private final long myStructureId;

  /**
   * Only the id is kept, because the structure is already gone when this is published.
   */
  public StructureDeletedEvent(long structureId) {
    myStructureId = structureId;
  }

  public long getStructureId() {
    return myStructureId;
  }

  @Override
  public String toString() {
    return "StructureDeletedEvent(" + myStructureId + ")";
  }
}
