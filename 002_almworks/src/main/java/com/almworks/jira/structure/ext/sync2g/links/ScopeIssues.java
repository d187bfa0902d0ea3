/*
 * Holds parent and child ids both as the given arrays and as sorted sets built from them, so each
 * array must already be sorted and free of duplicates.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongSortedSet;

public class ScopeIssues {
  final LongSortedSet parents, children;
  final LongArray parentsArray, childrenArray;

  public ScopeIssues(LongArray parentsArray, LongArray childrenArray) {
    this.parents = LongListSet.setFromSortedUniqueList(parentsArray);
    this.children = LongListSet.setFromSortedUniqueList(childrenArray);
    this.parentsArray = parentsArray;
    this.childrenArray = childrenArray;
  }
}
