package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An item type whose items can be edited from a structure.
 */
public interface UpdatableItemType {
  /**
   * In GenericItemType, wrong values go into errors and service exceptions are rethrown.
   */
  void updateItem(@NotNull ItemIdentity itemId, @NotNull Map<String, Object> values, @NotNull ErrorCollection errors) throws StructureException;
}
