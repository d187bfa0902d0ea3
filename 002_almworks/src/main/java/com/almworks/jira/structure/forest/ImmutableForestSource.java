/*
 * Serves one fixed forest version through the ForestSource interface, so callers need no
 * synchronization. The latest forest and current version never change. Every update request gets
 * one of two objects built once in the constructor: a full update when the caller's version
 * differs, or an empty incremental one when it matches. Actions are not supported.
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
 * This ForestSource implementation holds the same version of forest without needing any synchronization
 */
public class ImmutableForestSource implements ForestSource {
  @NotNull
  private final VersionedForest myVersionedForest;

  private final VersionedForestUpdate myFullUpdate;
  private final VersionedForestUpdate myEmptyUpdate;

  public ImmutableForestSource(@NotNull VersionedForest versionedForest) {
    myVersionedForest = versionedForest;
    myFullUpdate = new VersionedForestUpdate.Full(versionedForest);
    myEmptyUpdate = new VersionedForestUpdate.Incremental(versionedForest, Collections.emptyList());
  }

  /**
   * Creates immutable copy of provided forest source
   * @param copyFrom latest forest of this source will be treated as immutable forest
   */
  public ImmutableForestSource(@NotNull ForestSource copyFrom) {
    // Only the snapshot taken here is kept, so later changes to copyFrom are not reflected.
    this(copyFrom.getLatest());
  }

  @NotNull
  @Override
  public VersionedForest getLatest() {
    return myVersionedForest;
  }

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // Any version that is not equal, older or unrelated, counts as having an update.
    return !sinceVersion.equals(getCurrentVersion());
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    return myVersionedForest.getVersion();
  }

  @NotNull
  @Override
  public VersionedForestUpdate getUpdate(@NotNull DataVersion fromVersion) {
    // A caller already at this version gets no changes, any other caller gets the whole forest
    // again.
    return hasUpdate(fromVersion) ? myFullUpdate : myEmptyUpdate;
  }

  @NotNull
  @Override
  public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Always throws, matching isActionable returning false.
    throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withMessage("Forest source does not support actions");
  }

  @Override
  public boolean isActionable() {
    return false;
  }
}
