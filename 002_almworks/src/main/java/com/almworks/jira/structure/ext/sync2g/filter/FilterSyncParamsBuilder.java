/*
 * Collects filter-synchronizer settings into a string-keyed map, with one chainable setter per
 * key, and hands that map to FilterSyncParams in build. A key exists only if its setter was
 * called, and calling a setter twice keeps the last value.
 */
package com.almworks.jira.structure.ext.sync2g.filter;

import java.util.HashMap;
import java.util.Map;

public class FilterSyncParamsBuilder {
  private final Map<String,Object> myMap;

  public FilterSyncParamsBuilder() {
    myMap = new HashMap<String, Object>(4, 1.0f);
  }

  public FilterSyncParamsBuilder setFilterId(long filterId) {
    myMap.put(FilterSyncParams.FILTER_ID, filterId);
    return this;
  }

  public FilterSyncParamsBuilder setJql(String jql) {
    myMap.put(FilterSyncParams.JQL, jql);
    return this;
  }

  public FilterSyncParamsBuilder setAdd(boolean add) {
    myMap.put(FilterSyncParams.ADD, add);
    return this;
  }

  public FilterSyncParamsBuilder setRemove(boolean remove) {
    myMap.put(FilterSyncParams.REMOVE, remove);
    return this;
  }

  public FilterSyncParamsBuilder setAddRootIssue(long addRootIssue) {
    myMap.put(FilterSyncParams.ADD_ROOT_ISSUE, addRootIssue);
    return this;
  }

  public FilterSyncParamsBuilder setRemoveOnlyFromUnderAddRootIssue(boolean removeOnlyFromUnderAddRootIssue) {
    myMap.put(FilterSyncParams.REMOVE_ONLY_FROM_UNDER_ADD_ROOT_ISSUE, removeOnlyFromUnderAddRootIssue);
    return this;
  }

  public FilterSyncParamsBuilder setRecheckSubtreeWhenParentCanBeRemoved(boolean recheckSubtreeWhenParentCanBeRemoved) {
    myMap.put(FilterSyncParams.RECHECK_SUBTREE_WHEN_PARENT_CAN_BE_REMOVED, recheckSubtreeWhenParentCanBeRemoved);
    return this;
  }

  public FilterSyncParamsBuilder setMoveFromUnderAnotherRoot(boolean moveFromUnderAnotherRoot) {
    myMap.put(FilterSyncParams.MOVE_FROM_UNDER_ANOTHER_ROOT, moveFromUnderAnotherRoot);
    return this;
  }

  public FilterSyncParams build() {
    // Passes this builder's own map rather than a copy. Setters called after build change what the
    // built object's toMap returns, and a second build shares the same map.
    return new FilterSyncParams(myMap);
  }
}
