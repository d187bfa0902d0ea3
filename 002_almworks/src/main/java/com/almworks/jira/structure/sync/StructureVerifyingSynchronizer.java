package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import org.jetbrains.annotations.NotNull;

/**
 * A synchronizer that can check its own setup before running; problems are added to the supplied
 * error collection, not thrown.
 */
public interface StructureVerifyingSynchronizer extends StructureSynchronizer {
  /**
   * Checks that everything is configured so that synchronization would work, e.g. that a custom field that the
   * synchronizer uses exists.
   */
  void verifyInstance(@NotNull SyncInstance instance, @NotNull ApplicationUser owner, @NotNull ErrorCollection errors);
}
