package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import org.jetbrains.annotations.NotNull;

public interface GenericItemService {
  GenericItemResult getItem(@NotNull ItemIdentity itemId);

  UpdateValidationResult validateUpdate(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem);

  @NotNull
  GenericItemResult update(@NotNull UpdateValidationResult validation);

  @NotNull
  DeleteValidationResult validateDelete(@NotNull ItemIdentity itemId);

  GenericItemResult delete(@NotNull DeleteValidationResult validation);
}
