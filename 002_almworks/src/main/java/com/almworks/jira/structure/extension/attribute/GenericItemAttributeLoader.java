package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import org.jetbrains.annotations.NotNull;

/**
 * A loader of the items of the generic item types (memos, planning tasks...): the item types that the plug-ins'
 * item type modules offer as {@link GenericItemType}s; the value is computed from the generic item.
 */
public abstract class GenericItemAttributeLoader<V> extends ItemTypeAttributeLoader<V> {
  private final ExtensionService myExtensionService;

  protected GenericItemAttributeLoader(ExtensionService extensionService, AttributeSpec<V> spec) {
    super(spec);
    myExtensionService = extensionService;
  }

  @Override
  public boolean isItemTypeSupported(@NotNull String itemType) {
    // An item type that the service does not know, or one that is not a GenericItemType, is not
    // supported.
    return myExtensionService.getStructureItemTypes().getItemType(itemType) instanceof GenericItemType;
  }

  @Override
  public AttributeValue<V> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    GenericItem item = context.getItem(GenericItem.class);
    // An item that is not loaded as a GenericItem is undefined rather than an error, so getValue
    // never gets null.
    return item == null ? AttributeValue.undefined() : getValue(item, context);
  }

  protected abstract AttributeValue<V> getValue(@NotNull GenericItem item, ItemAttributeContext context);
}
