package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether changes of the given items make a generated forest out of date.
 */
public interface ItemChangeFilter {
  /**
   * Called with the changed items; the context can resolve them to item objects.
   */
  boolean accept(@NotNull Iterable<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context);
}
