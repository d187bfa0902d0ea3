/*
 * Declares how the structures a user opened recently are recorded and read back: marking one as
 * recent, listing them, and finding the newest one the user can still view.
 */
package com.almworks.jira.structure.structure.recent;

import com.almworks.jira.structure.api.structure.Structure;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureRecentsManager {
  void markStructureRecent(@Nullable ApplicationUser user, @NotNull Long structureId);

  @NotNull List<Structure> getRecentStructures(@Nullable ApplicationUser user);

  @Nullable Long getMostRecentAccessibleStructureId(@Nullable ApplicationUser user);
}
