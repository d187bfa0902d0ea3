/*
 * Scanning form of the non-unique value map, used for type "preceding". It walks the rows in order
 * and carries forward a map from non-unique items seen so far to their dependency values. A row
 * adds its item only when the item is not unique in the forest and not already in the map;
 * otherwise the preceding map passes through unchanged. Changes go into a new map, so a map
 * already returned for one row is not altered by later rows.
 */
package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractScanningLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NonUniqueItemsValueScanningLoader<D> extends AbstractScanningLoader<Map<ItemIdentity, D>> {
  private final AttributeSpec<D> myDependency;

  public NonUniqueItemsValueScanningLoader(AttributeSpec<Map<ItemIdentity, D>> spec, AttributeSpec<D> dependentSpec) {
    super(spec);
    myDependency = dependentSpec;
  }

  @NotNull
  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    // No count dependency is needed, because the scan does not stop early at a target size.
    return Collections.singleton(myDependency);
  }

  @Nullable
  @Override
  protected Map<ItemIdentity, D> loadValueForPassingRow(@Nullable Map<ItemIdentity, D> precedingValue, ScanningAttributeContext context) {
    ItemIdentity itemId = context.getRow().getItemId();
    if (((SystemAttributeLoaderContext) context).isUniqueInForest(itemId)) {
      // A unique item leaves the accumulated map as it is, which stays null until the first
      // non-unique item.
      return precedingValue;
    }
    D value = context.getDependencyValue(myDependency);
    Map<ItemIdentity, D> r;
    if (precedingValue == null) {
      r = Collections.singletonMap(itemId, value);
    } else if (!precedingValue.containsKey(itemId)) {
      // The capacity is size + 1 because exactly one entry is added.
      r = new HashMap<>(precedingValue.size() + 1);
      r.putAll(precedingValue);
      r.put(itemId, value);
      r = Collections.unmodifiableMap(r);
    } else {
      // An item already present keeps the value from its first occurrence; later occurrences are
      // not stored.
      r = precedingValue;
    }
    return r;
  }
}
