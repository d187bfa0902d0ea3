/*
 * Turns a list of issue ids into a non-null project id list.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

public interface BulkIssueProjectResolver {
  @NotNull
  LongList getUniqueProjectIdList(LongList issues);
}
