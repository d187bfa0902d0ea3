/*
 * Builds the same item-to-occurrence-count map as the aggregate counter, but by scanning rows in
 * order. Each row receives the map from the preceding row, extended by one occurrence of its own
 * item if that item is not unique in the forest.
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

class NonUniqueItemsCountScanningLoader extends AbstractScanningLoader<Map<ItemIdentity, Integer>> {
  NonUniqueItemsCountScanningLoader(AttributeSpec<Map<ItemIdentity, Integer>> spec) {
    super(spec);
  }

  @Nullable
  @Override
  protected Map<ItemIdentity, Integer> loadValueForPassingRow(
    @Nullable Map<ItemIdentity, Integer> precedingValue, ScanningAttributeContext context)
  {
    ItemIdentity itemId = context.getRow().getItemId();
    Map<ItemIdentity, Integer> result;
    // Unique items pass the preceding map through, which may be null if nothing has been counted
    // yet.
    if (((SystemAttributeLoaderContext) context).isUniqueInForest(itemId)) {
      result = precedingValue;
    } else {
      if (precedingValue == null) {
        result = ImmutableMap.of(itemId, 1);
      } else {
        // Builds a fresh unmodifiable copy so the preceding row's map stays intact; for example,
        // {C:1} followed by non-unique C gives {C:2}.
        Map<ItemIdentity, Integer> copy = new HashMap<>(precedingValue.size() + 1);
        copy.putAll(precedingValue);
        copy.compute(itemId, (k, v) -> v == null ? 1 : v + 1);
        result = Collections.unmodifiableMap(copy);
      }
    }
    return result;
  }
}
