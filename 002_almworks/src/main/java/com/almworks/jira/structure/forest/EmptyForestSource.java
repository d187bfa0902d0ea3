/*
 * A single shared ForestSource that always reports the empty forest at version zero, never has an
 * update, and rejects every action.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A forest source that is always empty and rejects all actions.
 */
public final class EmptyForestSource implements ForestSource {
  public static final EmptyForestSource EMPTY = new EmptyForestSource();
  /**
   * One incremental update, holding the empty forest and no changes, is shared and returned for
   * every fromVersion.
   */
  private static final VersionedForestUpdate.Incremental UPDATE =
    new VersionedForestUpdate.Incremental(VersionedForest.EMPTY, Collections.emptyList());

  /**
   * The constructor is private, so EMPTY is the only instance.
   */
  private EmptyForestSource() {
  }

  @NotNull
  @Override
  public VersionedForest getLatest() {
    return VersionedForest.EMPTY;
  }

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // Always false, so a caller polling this source never sees a change.
    return false;
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    return DataVersion.ZERO;
  }

  @NotNull
  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion fromVersion) {
    return UPDATE;
  }

  @NotNull
  @Override
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Every action fails with UNSUPPORTED_FOREST_SOURCE_OPERATION, whatever its kind or
    // parameters.
    throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("defunct forest source");
  }
}
