/*
 * Holds the parent and child issue IDs of a sync scope, both as sorted sets for lookup and as the
 * arrays they were built from. The constructor wraps each array with setFromSortedUniqueList
 * without sorting it, so callers pass arrays already in that shape.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongSortedSet;

public class ScopeIssues {
  final LongSortedSet parents;
  final LongSortedSet children;
  final LongArray parentsArray;
  final LongArray childrenArray;

  public ScopeIssues(LongArray parentsArray, LongArray childrenArray) {
    parents = LongListSet.setFromSortedUniqueList(parentsArray);
    children = LongListSet.setFromSortedUniqueList(childrenArray);
    this.parentsArray = parentsArray;
    this.childrenArray = childrenArray;
  }
}
