package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Access of one load to the values of item attributes, validated against a version of the items.
 */
public interface ItemCacheAccessor extends CacheAccessor<ItemIdentity> {
  @NotNull
  ItemValidationMeta getValidationMeta();

  @NotNull
  default DataVersion getItemsVersion() {
    // A shortcut to the items version of the validation meta.
    return getValidationMeta().getItemsVersion();
  }
}
