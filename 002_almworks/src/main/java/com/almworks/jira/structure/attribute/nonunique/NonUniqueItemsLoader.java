/*
 * Builds, for each row, a map from item identity to how many times it occurs in the row and its
 * subtree, counting only items that the forest context reports as not unique. Rows with no such
 * items get an undefined value. A lone child map is returned as is, and it is copied before any
 * merge.
 */
package com.almworks.jira.structure.attribute.nonunique;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Loads values for non-unique items Map
 */
public class NonUniqueItemsLoader extends AbstractAggregateLoader<Map<ItemIdentity, Integer>> {
  public NonUniqueItemsLoader(AttributeSpec<Map<ItemIdentity, Integer>> attributeSpec) {
    super(attributeSpec);
  }

  @Override
  public AttributeValue<Map<ItemIdentity, Integer>> loadValue(List<AttributeValue<Map<ItemIdentity, Integer>>> childrenValues,
      AttributeLoader.AggregateContext<Map<ItemIdentity, Integer>> context)
  {
    Map<ItemIdentity, Integer> result = null;
    // True while result is either null or a child's own map, which must be copied before it is
    // written to.
    boolean delayedWrite = true;
    ItemIdentity itemId = context.getRow().getItemId();
    // The cast throws ClassCastException unless the context is a SystemAttributeLoaderContext.
    SystemAttributeLoaderContext loaderContext = (SystemAttributeLoaderContext) context;
    if (!loaderContext.isUniqueInForest(itemId)) {
      result = new HashMap<>();
      result.put(itemId, 1);
      delayedWrite = false;
    }
    for (AttributeValue<Map<ItemIdentity, Integer>> childValue : childrenValues) {
      if (!childValue.isDefined()) /* several childrenValues can be not defined */ {
        continue;
      }

      if (result == null) {
        // this will effectively return the child value
        result = childValue.getValue();
        continue;
      }

      if (delayedWrite) {
          // because we must not modify result, which may already be an effective value of some of the children
          // (it would be a bug, since cached values may be modified)
        result = new HashMap<>(result);
        delayedWrite = false;
      }
      for (Map.Entry<ItemIdentity, Integer> itemCountEntry : childValue.getValue().entrySet()) {
        ItemIdentity key = itemCountEntry.getKey();
        if (result.containsKey(key)) {
          // Counts add up: children {x:1} and {x:2} give {x:3}.
          result.put(key, result.get(key) + itemCountEntry.getValue());
        } else {
          result.put(key, itemCountEntry.getValue());
        }
      }
    }
    // A null or empty map becomes undefined. The read-only wrapper matters because a parent may
    // reuse this map as its own result.
    return result == null || result.size() == 0 ? AttributeValue.<Map<ItemIdentity, Integer>>undefined() : AttributeValue.of(Collections.unmodifiableMap(result));
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    // Values come only from the children and the forest context.
    return Collections.emptySet();
  }
}
