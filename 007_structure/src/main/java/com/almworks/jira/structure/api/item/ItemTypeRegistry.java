package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import javax.annotation.Nonnull;
import org.jetbrains.annotations.NotNull;

public interface ItemTypeRegistry {
  /**
   * Declares ItemTypeNotFoundException for an ID with no registered type, besides
   * StructureRuntimeException.
   */
  String getTypeKey(int id) throws ItemTypeNotFoundException, StructureRuntimeException;

  int getOrCreateTypeId(@NotNull String key);

}
