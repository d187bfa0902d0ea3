/*
 * Contract for mapping item type ids to keys: lookup by id fails for unknown ids, while lookup by
 * key creates an id on first use.
 */
package com.almworks.jira.structure.services2g.typereg;

import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.structure.commons.db.StorageSubsystemException;

import javax.annotation.Nonnull;

public interface ItemTypeRegistry {
  @Nonnull
  String getTypeKey(int id) throws ItemTypeNotFoundException, StorageSubsystemException;

  int getOrCreateTypeId(@Nonnull String key) throws StorageSubsystemException;
}
