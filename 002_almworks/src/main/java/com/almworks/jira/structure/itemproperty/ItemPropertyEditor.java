package com.almworks.jira.structure.itemproperty;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.util.ErrorCollection;

import org.jetbrains.annotations.NotNull;

/**
 * Writes one property of an item in a structure (such as a note), from the value a user entered; problems go to the
 * errors.
 */
public interface ItemPropertyEditor {
  /**
   * The value is never null here, so removal cannot be expressed through this call.
   */
  void updateProperty(@NotNull ForestSpec forestSpec, @NotNull ItemIdentity itemId, @NotNull String value, @NotNull ErrorCollection errors);
}
