package com.almworks.jira.structure.ext.sync2g.filter;

import com.almworks.jira.structure.util.MapObject;

import java.util.Map;

/**
 * Read-only view of filter synchronizer settings kept in a plain map. The key constants are
 * package-private and are shared with FilterSyncParamsBuilder.
 */
public class FilterSyncParams {
  static final String FILTER_ID = "filterId";
  static final String JQL = "jql";
  static final String ADD = "add";
  static final String REMOVE = "remove";
  static final String ADD_ROOT_ISSUE = "addRootIssue";
  static final String REMOVE_ONLY_FROM_UNDER_ADD_ROOT_ISSUE = "removeOnlyFromUnderAddRootIssue";
  static final String RECHECK_SUBTREE_WHEN_PARENT_CAN_BE_REMOVED = "recheckSubtreeWhenParentCanBeRemoved";
  static final String MOVE_FROM_UNDER_ANOTHER_ROOT = "moveFromUnderAnotherRoot";

  private final Map<String, Object> myMap;
  private final MapObject myMapObject;

  /**
   * The given map is kept as is, not copied, so later changes to it show through the getters and
   * toMap.
   */
  public FilterSyncParams(Map<String, Object> map) {
    myMap = map;
    myMapObject = new MapObject(map);
  }

  /**
   * @return filter id
   */
  public long getFilterId() {
    // What a missing or non-numeric value yields depends on MapObject.
    return myMapObject.getLong(FILTER_ID);
  }

  /**
   * @return jql
   */
  public String getJql() {
    return myMapObject.getString(JQL);
  }

  /**
   * @return whether we need to add issues
   */
  public boolean isAdd() {
    return myMapObject.getBoolean(ADD);
  }

  /**
   * @return whether we need to remove issues
   */
  public boolean isRemove() {
    return myMapObject.getBoolean(REMOVE);
  }

  /**
   * @return id of issue under which we'll add all the issues that aren't in the structure
   */
  public long getAddRootIssue() {
    return myMapObject.getLong(ADD_ROOT_ISSUE);
  }

  /**
   * @return whether removing only from under given {@link #getAddRootIssue()} root issue or not
   */
  public boolean isRemoveOnlyFromUnderAddRootIssue() {
    return myMapObject.getBoolean(REMOVE_ONLY_FROM_UNDER_ADD_ROOT_ISSUE);
  }

  /**
   * @return whether to check all subtree for match against job jql / filterId
   * when parent can be removed
   */
  public boolean isRecheckSubtreeWhenParentCanBeRemoved() {
    return myMapObject.getBoolean(RECHECK_SUBTREE_WHEN_PARENT_CAN_BE_REMOVED);
  }

  /**
   * @return whether to move issues from under other roots or not
   */
  public boolean isMoveFromUnderAnotherRoot() {
    return myMapObject.getBoolean(MOVE_FROM_UNDER_ANOTHER_ROOT);
  }

  /**
   * Returns the backing map itself; writes to it change this object.
   */
  public Map<String, Object> toMap() {
    return myMap;
  }

  @Override
  public String toString() {
    return myMapObject.toString();
  }
}
