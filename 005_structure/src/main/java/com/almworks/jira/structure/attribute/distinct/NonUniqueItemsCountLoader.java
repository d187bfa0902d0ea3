/*
 * Aggregates, for each row, a map from each item that is not unique in the forest to its number of
 * occurrences in the row's subtree. Each row contributes {item: 1} only when its item is
 * non-unique, and child maps are combined by summing counts per item. In the two-B, two-C example
 * from the spec helper, row A is unique and contributes nothing, while each B row yields {B:1,
 * C:1}, so A gets {B:2, C:2}.
 */
package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.reduce.ReducingAggregateLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NonUniqueItemsCountLoader extends ReducingAggregateLoader<Map<ItemIdentity, Integer>> {
  NonUniqueItemsCountLoader(AttributeSpec<Map<ItemIdentity, Integer>> spec) {
    super(spec);
  }

  @NotNull
  @Override
  protected AttributeValue<Map<ItemIdentity, Integer>> getSelfValue(AggregateAttributeContext context) {
    ItemIdentity itemId = context.getRow().getItemId();
    // Needs the context to be a SystemAttributeLoaderContext; unique items contribute an undefined
    // value, so they never appear in any map.
    if (((SystemAttributeLoaderContext) context).isUniqueInForest(itemId)) {
      return AttributeValue.undefined();
    } else {
      return AttributeValue.of(Collections.singletonMap(itemId, 1));
    }
  }

  @Nullable
  @Override
  public Map<ItemIdentity, Integer> reduce(@NotNull List<Map<ItemIdentity, Integer>> list) {
    // Skips leading nulls and starts from the first non-null map; a list holding only nulls yields
    // null.
    Iterator<Map<ItemIdentity, Integer>> mapsIterator = list.iterator();
    while (mapsIterator.hasNext()) {
      Map<ItemIdentity, Integer> currentMap = mapsIterator.next();
      if (currentMap != null) {
        return mergeCountValues(currentMap, mapsIterator);
      }
    }
    return null;
  }

  @Nullable
  @Override
  public Map<ItemIdentity, Integer> merge(
    @NotNull Supplier<Map<ItemIdentity, Integer>> self, @NotNull Supplier<Map<ItemIdentity, Integer>> reduced)
  {
    // Only the list form of merge is supported; this supplier-pair form always throws.
    throw new UnsupportedOperationException("NonUniqueItemsCountLoader don't support STRICT reduction!");
  }

  @Nullable
  @Override
  public Map<ItemIdentity, Integer> merge(Supplier<Map<ItemIdentity, Integer>> self, List<Map<ItemIdentity, Integer>> list) {
    // A null supplier or a null self value falls back to reducing the list, and a null list
    // returns the self value unchanged.
    Map<ItemIdentity, Integer> selfValue = self != null ? self.get() : null;
    if (list == null) return selfValue;
    if (selfValue == null) return reduce(list);

    return mergeCountValues(selfValue, list.iterator());
  }

  private static Map<ItemIdentity, Integer> mergeCountValues(
    @NotNull Map<ItemIdentity, Integer> firstMap,
    @NotNull Iterator<Map<ItemIdentity, Integer>> mapIterator)
  {
    // The first map is copied once, on the first real merge, and later maps are summed into that
    // copy, so input maps are never changed. When no other non-null map follows, the first map
    // itself is returned and shared with the caller.
    Map<ItemIdentity, Integer> currentMap, mergedMap = firstMap;
    while (mapIterator.hasNext()) {
      if ((currentMap = mapIterator.next()) != null) {
        if (mergedMap == firstMap) {
          mergedMap = mergeCountValues(mergedMap, currentMap);
        } else {
          mergeCountValuesIntoFirst(mergedMap, currentMap);
        }
      }
    }
    return mergedMap;
  }

  private static Map<ItemIdentity, Integer> mergeCountValues(
    @NotNull Map<ItemIdentity, Integer> firstMap, @NotNull Map<ItemIdentity, Integer> secondMap)
  {
    Map<ItemIdentity, Integer> mutableFirstMap = new HashMap<>(firstMap);
    mergeCountValuesIntoFirst(mutableFirstMap, secondMap);
    return mutableFirstMap;
  }

  private static void mergeCountValuesIntoFirst(
    @NotNull Map<ItemIdentity, Integer> firstMap, @NotNull Map<ItemIdentity, Integer> secondMap)
  {
    // Counts for the same item add up; for example, {B:1} merged with {B:1, C:1} gives {B:2, C:1}.
    secondMap.forEach((key, value) -> firstMap.merge(key, value, Integer::sum));
  }
}
