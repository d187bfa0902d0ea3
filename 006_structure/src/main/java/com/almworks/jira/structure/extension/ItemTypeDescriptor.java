package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;

/**
 * The descriptor of an item type module: how items of the type are shown and offered for creation.
 */
public interface ItemTypeDescriptor extends ModuleDescriptorBridge<StructureItemType<?>> {
  /**
   * The CSS class of the icon shown next to items of this type.
   */
  String getIconSpanClass();

  /** The type's name with the parameters put in. */
  String getDisplayableText(String... params);

  /** The type's title, as offered to users. */
  String getTitle();

  /**
   * The title offered for creating a new item of this type.
   */
  String getNewItemTitle();

  /** The order of the type among others, null when not given. */
  Integer getWeight();

  /** Whether the type is left out of the lists offered to users, null when not given. */
  Boolean isHidden();
}
