package com.almworks.jira.structure.extension.generator.sorter.manual;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The parent path under which a manual sorter keeps one ordering: the serialized items of the rows above the sorted
 * siblings, from the top, generators left out. A groups path (siblings placed under groups by a grouper) marks the
 * group rows among them and is kept apart from the plain path of the same rows, so that orderings made inside
 * groups and without them do not mix.
 */
public class OrderingPath {
  /**
   * Keeps a groups path key apart from the plain key of the same rows: "g:a,b" against "a,b".
   */
  private static final String GROUPS_PREFIX = "g:";
  /**
   * Items are joined with this delimiter, so the key is the whole identity of an ordering.
   */
  private static final String DELIMITER = ",";

  private final List<String> myItems;
  /**
   * Runs parallel to myItems: the flag at index i belongs to the item at index i.
   */
  private final List<Boolean> myGroups;
  private final boolean myGroupsPath;

  OrderingPath(boolean groupsPath) {
    this(new ArrayList<>(), new ArrayList<>(), groupsPath);
  }

  private OrderingPath(List<String> items, List<Boolean> groups, boolean groupsPath) {
    myItems = items;
    myGroups = groups;
    myGroupsPath = groupsPath;
  }

  void add(@NotNull String serializedItem, boolean group) {
    myItems.add(serializedItem);
    myGroups.add(group);
  }

  public boolean isGroupsPath() {
    return myGroupsPath;
  }

  /** Drops the innermost group row from the path; false when there is none. */
  public boolean removeLastGroup() {
    // Items are added from the top, so the last group row is the innermost one.
    int last = myGroups.lastIndexOf(Boolean.TRUE);
    if (last < 0) {
      return false;
    }
    myItems.remove(last);
    myGroups.remove(last);
    return true;
  }

  /** The same rows without the group rows, as a plain path. */
  @NotNull
  public OrderingPath nonGroupsCopy() {
    // The copy is a plain path, so its key has no groups prefix even though this path may have
    // one.
    OrderingPath copy = new OrderingPath(false);
    for (int i = 0; i < myItems.size(); i++) {
      if (!myGroups.get(i)) {
        copy.add(myItems.get(i), false);
      }
    }
    return copy;
  }

  @NotNull
  public String getKey() {
    // An empty path gives an empty key, or just the prefix for a groups path.
    String items = String.join(DELIMITER, myItems);
    return myGroupsPath ? GROUPS_PREFIX + items : items;
  }

  @Override
  public String toString() {
    return getKey();
  }
}
