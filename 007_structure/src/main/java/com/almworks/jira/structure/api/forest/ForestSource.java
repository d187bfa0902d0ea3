package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.pull.DataVersion;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

public interface ForestSource {
  /** Applies the action with no parameters. */
  default ActionResult apply(ForestAction action) throws StructureException {
    // Passes an empty, immutable map, so an implementation must not write into its parameters.
    return apply(action, java.util.Collections.emptyMap());
  }

  VersionedForest getLatest();

  boolean hasUpdate(@NotNull DataVersion sinceVersion);

  DataVersion getCurrentVersion();

  /**
   * The result is either Incremental (the changes since fromVersion) or Full (the whole latest
   * forest).
   */
  VersionedForestUpdate getUpdate(@NotNull DataVersion fromVersion);

  ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException;

  /** True if the source takes actions ({@link #apply}); sources that cannot override this. */
  /** How well the forest was made (generation stopped, generators' times and limits); healthy if nothing is generated. */
  @NotNull
  default ForestSourceHealthStatus getHealth() {
    return ForestSourceHealthStatus.HEALTHY;
  }

  default boolean isActionable() {
    return true;
  }
}
