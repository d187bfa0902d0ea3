package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.structure.commons.db.StorageSubsystemException;

import javax.annotation.Nonnull;

/**
 * API for managing registered item types.
 */
public interface ItemTypeRegistry {
  /**
   * Lookup type key for given numeric item type
   *
   * @param type Numeric item type
   * @return Type key for given type
   */
  @Nonnull
  String getTypeKey(int type) throws ItemTypeNotFoundException, StorageSubsystemException;

  /**
   * Return numeric item type for given type key. If item type is not registered yet, it will be added.
   *
   * @param typeKey Type key for which we request an ID.
   * @return Numeric item type for given type
   */
  int getOrCreateTypeId(@Nonnull String typeKey) throws StorageSubsystemException;
}
