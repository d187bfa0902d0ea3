package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api2g.structure.Structure;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The structures a user opened last, most recent first.
 */
public interface StructureRecentsManager {
  /**
   * Does nothing for a null user.
   */
  void markStructureRecent(@Nullable ApplicationUser user, @NotNull Long structureId);

  /**
   * Most recent first; never null, so a user with nothing to show gets an empty list.
   */
  @NotNull List<Structure> getRecentStructures(@Nullable ApplicationUser user);

  /**
   * Returns null when no recent structure is visible to the user.
   */
  @Nullable Long getMostRecentAccessibleStructureId(@Nullable ApplicationUser user);
}
