package com.almworks.jira.structure.api.backup;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * How the ids of a migrated backup map to the ids created on this instance.
 */
public interface MigrationMapping {
  @NotNull
  Map<Long, Long> getStructureIds();

  @NotNull
  Map<ItemIdentity, ItemIdentity> getItemIds();
}
