/*
 * Hands out per-item field readers and writers for generic items. A read resolves the item through
 * the generic item manager and looks up its field configuration for the item type. It then wraps
 * both, together with the known fields, the field manager and the agile integration, into a
 * GenericItemFieldAccessor. A write gets a fresh GenericItemFieldUpdateBuilder that holds only the
 * item identity and the same services, so the item itself is loaded later, when the builder
 * validates or applies its changes.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.structure.commons.agile.GreenHopperIntegration;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemFieldAccessorManager {

  private final GenericItemManager myGenericItemManager;
  private final KnownStructureFields myKnownStructureFields;
  private final GenericItemFieldConfigService myFieldConfigService;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemService myGenericItemService;
  private final GreenHopperIntegration myGreenHopperIntegration;

  public GenericItemFieldAccessorManager(GenericItemManager genericItemManager, KnownStructureFields knownStructureFields,
      GenericItemFieldConfigService fieldConfigService, StructureFieldManager structureFieldManager, GenericItemService genericItemService, GreenHopperIntegration greenHopperIntegration) {
    myGenericItemManager = genericItemManager;
    myKnownStructureFields = knownStructureFields;
    myFieldConfigService = fieldConfigService;
    myStructureFieldManager = structureFieldManager;
    myGenericItemService = genericItemService;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  /**
   * @return field accessor for a given generic item or null if the item could not be found
   */
  @Nullable
  public GenericItemFieldAccessor getFieldAccessor(ItemIdentity itemId) {
    // A missing item yields null rather than an error, and the batch method below relies on this
    // to drop unknown ids.
    GenericItem item = myGenericItemManager.getItem(itemId);
    if (item == null) {
      return null;
    }
    return getFieldAccessor(itemId.getItemType(), item);
  }

  @NotNull
  public GenericItemFieldAccessor getFieldAccessor(String itemType, GenericItem item) {
    // The config is looked up on each call from both the item type and the item itself, so each
    // accessor reflects the configuration at the moment it was created.
    StructureFieldConfig config = myFieldConfigService.getConfig(itemType, item);
    return new GenericItemFieldAccessor(item, config, myKnownStructureFields, myStructureFieldManager, myGreenHopperIntegration);
  }

  @NotNull
  public List<GenericItemFieldAccessor> getFieldAccessors(@NotNull Collection<ItemIdentity> itemIds) {
    // Unknown ids are filtered out, so the list can be shorter than the input and positions need
    // not line up. For ids A, B and C with B missing, the result holds two accessors, for A and C,
    // in that order.
    return itemIds.stream()
        .map(this::getFieldAccessor)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @NotNull
  public GenericItemFieldUpdateBuilder getFieldUpdateBuilder(ItemIdentity itemId) {
    // No lookup happens here, and each call returns a new builder with its own empty set of
    // pending updates.
    return new GenericItemFieldUpdateBuilder(itemId, myFieldConfigService, myKnownStructureFields, myStructureFieldManager, myGenericItemService, myGreenHopperIntegration);
  }
}
