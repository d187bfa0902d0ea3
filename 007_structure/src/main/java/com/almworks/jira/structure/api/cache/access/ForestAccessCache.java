package com.almworks.jira.structure.api.cache.access;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Rows are reported as invisible to a user; the String-user overloads throw UserLookupException
 * when the user cannot be resolved.
 */
public interface ForestAccessCache {
  void clear();

  void clear(String userKey);

  @NotNull
  LongSet getInvisibleRows(LongIterable rowList, String user) throws UserLookupException;

  @NotNull
  LongSet getInvisibleRows(LongIterable rowList, ApplicationUser user);

  /**
   * Results are added to the caller's collector rather than returned, so one collector can gather
   * rows across several calls.
   */
  void collectInvisibleRows(ItemForest forest, String user, LongCollector result) throws UserLookupException;

  void collectInvisibleRows(ItemForest forest, ApplicationUser user, LongCollector result);

  void collectInvisibleIssues(LongIterable itemList, ApplicationUser user, boolean verifyAll, LongCollector result);

  /** The items of the set that the user may not see (the set is taken as it is if it is an item identity set). */
  @NotNull
  ItemIdentitySet getInvisibleItems(Set<ItemIdentity> items, ApplicationUser user);

  class UserLookupException extends Exception {}
}
