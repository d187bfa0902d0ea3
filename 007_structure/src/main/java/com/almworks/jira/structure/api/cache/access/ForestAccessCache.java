package com.almworks.jira.structure.api.cache.access;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers which rows each user may not see. Its members are added as callers come to need them.
 */
public interface ForestAccessCache {
  /**
   * @return those of the rows that the user may not see
   */
  @NotNull
  LongSet getInvisibleRows(@NotNull LongList rows, @Nullable ApplicationUser user);
}
