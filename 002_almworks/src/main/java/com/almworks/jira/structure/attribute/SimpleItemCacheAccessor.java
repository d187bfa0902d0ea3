package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.process.AttributeProcess;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Item values of the shared item cache, as validated for one load.
 */
class SimpleItemCacheAccessor extends AbstractCacheAccessor<ItemIdentity, ItemValueCache> implements ItemCacheAccessor {
  /**
   * Fixed at creation, so values read through this accessor are judged against the validation made
   * for this load, not a later one.
   */
  private final ItemValidationMeta myMeta;

  SimpleItemCacheAccessor(ItemValueCache cache, AttributeProcess attributeProcess,
    Collection<AttributeLoaderInfo<?>> attributes, ItemValidationMeta meta, AttributeKeyProvider keyProvider)
  {
    super(cache, attributeProcess, attributes, keyProvider);
    myMeta = meta;
  }

  @NotNull
  @Override
  public ItemValidationMeta getValidationMeta() {
    return myMeta;
  }
}
