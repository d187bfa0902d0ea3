/*
 * Accumulates, row by row during a scan, a map from each item that is not unique in the forest to
 * the number of passing rows carrying it; rows whose item is unique leave the value unchanged.
 */
package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractScanningLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Counts occurrences of items that are not unique in the forest
 */
class NonUniqueItemsCountScanningLoader extends AbstractScanningLoader<Map<ItemIdentity, Integer>> {
  NonUniqueItemsCountScanningLoader(AttributeSpec<Map<ItemIdentity, Integer>> attributeSpec) {
    super(attributeSpec);
  }

  @Nullable
  @Override
  protected Map<ItemIdentity, Integer> loadValueForPassingRow(@Nullable Map<ItemIdentity, Integer> current, ScanningAttributeContext context) {
    ItemIdentity itemId = context.getRow().getItemId();
    if (((SystemAttributeLoaderContext) context).isUniqueInForest(itemId))
      return current;
    Map<ItemIdentity, Integer> result;
    // The first non-unique row starts the map with a count of one.
    if (current == null)
      result = ImmutableMap.of(itemId, 1);
    else {
      // Copies instead of updating in place, because the incoming map is unmodifiable. For
      // example, {A=1} with item A gives {A=2}, and with item B gives {A=1, B=1}.
      result = new HashMap<>(current.size() + 1);
      result.putAll(current);
      result.compute(itemId, (k, v) -> v == null ? 1 : v + 1);
      result = Collections.unmodifiableMap(result);
    }
    return result;
  }
}
