package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link ItemChangeFilter} that accepts changes of the items recorded in it, typically the
 * items a generator looked at while generating.
 */
public interface RecordingItemChangeFilter extends ItemChangeFilter {
  /**
   * Makes the filter accept later changes of this item.
   */
  void recordItem(@NotNull ItemIdentity itemId);

  /**
   * Same as the identity form, but records the item of the given row.
   */
  void recordItem(@NotNull StructureRow row);
}
