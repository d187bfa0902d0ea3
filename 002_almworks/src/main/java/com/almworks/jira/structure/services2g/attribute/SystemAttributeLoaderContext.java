/*
 * Declares one check for whether an item identity is unique in the forest.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.jira.structure.api2g.item.ItemIdentity;

public interface SystemAttributeLoaderContext {
  boolean isUniqueInForest(ItemIdentity itemId);
}
