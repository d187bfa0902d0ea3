/*
 * Callback that gets a forest, one issue and that issue's children list, and returns a boolean.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.LongList;

public interface ForestParentChildrenVisitor {
  boolean visit(Forest forest, long issue, LongList children);
}
