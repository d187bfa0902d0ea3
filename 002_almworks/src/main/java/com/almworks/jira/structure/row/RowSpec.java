package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * What a row is made of: the item it shows and its semantics; for a transient row also the generator row that
 * created it and the row it stands for (0 if none).
 */
final class RowSpec {
  @NotNull
  final ItemIdentity itemId;
  final long semantics;
  final long creatorId;
  final long originalId;

  /**
   * Persistent rows have neither a creator nor an original, so both are 0, which is never a row
   * id.
   */
  RowSpec(@NotNull ItemIdentity itemId, long semantics) {
    this(itemId, semantics, 0, 0);
  }

  RowSpec(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
    this.itemId = itemId;
    this.semantics = semantics;
    this.creatorId = creatorId;
    this.originalId = originalId;
  }

  @Override
  public String toString() {
    return "RowSpec[" + itemId + "," + semantics + "," + creatorId + "," + originalId + "]";
  }
}
