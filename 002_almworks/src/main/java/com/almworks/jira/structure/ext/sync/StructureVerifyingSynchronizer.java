package com.almworks.jira.structure.ext.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.ErrorCollection;
import org.jetbrains.annotations.NotNull;

/**
 * A synchronizer that can check its own setup before running; problems are added to the supplied
 * error collection, not thrown.
 */
public interface StructureVerifyingSynchronizer extends StructureSynchronizer {
  /**
   * Check if everything is correctly configured, so that synchronization would work. For example,
   * if synchronizer uses custom field, check that it exists and used in the screen.
   */
  void verifyInstance(@NotNull SyncInstance instance, @NotNull User user, @NotNull ErrorCollection errors);
}
