package com.almworks.jira.structure.api.event;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * Published on the host's event bus after an item in a structure has been converted into another
 * item (for example, a folder into an issue).
 */
public class StructureItemConvertedEvent {
  private final long myStructureId;
  @NotNull
  private final ItemIdentity mySourceItemId;
  @NotNull
  private final ItemIdentity myTargetItemId;

  /**
   * Both identities are required: the source is the item before conversion, the target the item it
   * became.
   */
  public StructureItemConvertedEvent(long structureId, @NotNull ItemIdentity sourceItemId, @NotNull ItemIdentity targetItemId) {
    myStructureId = structureId;
    mySourceItemId = sourceItemId;
    myTargetItemId = targetItemId;
  }

  public long getStructureId() {
    return myStructureId;
  }

  @NotNull
  public ItemIdentity getSourceItemId() {
    return mySourceItemId;
  }

  @NotNull
  public ItemIdentity getTargetItemId() {
    return myTargetItemId;
  }

  @Override
  public String toString() {
    return "StructureItemConvertedEvent(" + myStructureId + ": " + mySourceItemId + " -> " + myTargetItemId + ")";
  }
}
