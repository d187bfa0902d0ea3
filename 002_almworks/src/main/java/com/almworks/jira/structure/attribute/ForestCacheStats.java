/*
 * Records which attribute specs have been cached for a forest, as a set with no removal; isCached
 * reports whether a spec was ever added.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.HashSet;
import java.util.Set;

public class ForestCacheStats {
  private final Set<AttributeSpec<?>> myCachedAttributes = new HashSet<AttributeSpec<?>>();

  public boolean isCached(AttributeSpec<?> attributeSpec) {
    return myCachedAttributes.contains(attributeSpec);
  }

  public void addCachedAttribute(AttributeSpec<?> key) {
    myCachedAttributes.add(key);
  }
}
