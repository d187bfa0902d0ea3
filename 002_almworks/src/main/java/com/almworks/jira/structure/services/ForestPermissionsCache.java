/*
 * Declares lookups of the rows or issues a given user cannot see, plus clear operations, each
 * lookup offered for a user key or an ApplicationUser. Results come back either as a returned
 * LongSet or through a caller-supplied LongCollector. Only the user-key overloads declare
 * UserLookupException.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

public interface ForestPermissionsCache {
  void clear();

  void clear(ApplicationUser user);

  @NotNull
  LongSet getInvisibleRows(LongList rows, final String userKey) throws UserLookupException;

  @NotNull
  LongSet getInvisibleRows(LongList rows, ApplicationUser user);

  void collectInvisibleRows(ItemForest forest, String userKey, LongCollector invisibleRows) throws UserLookupException;

  void collectInvisibleRows(ItemForest forest, ApplicationUser user, LongCollector invisibleRows);

  void collectInvisibleIssues(LongIterable issues, ApplicationUser user, boolean useCache, LongCollector invisibleIssues);

  void collectOutOfScopeIssues(LongIterable issues, LongCollector inScopeIssues);

  /**
   * Checked exception with no fields or message, so callers can tell only that the lookup failed.
   */
  class UserLookupException extends Exception {
  }
}
