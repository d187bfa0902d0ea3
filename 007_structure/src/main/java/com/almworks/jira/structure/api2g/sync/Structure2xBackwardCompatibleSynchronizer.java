package com.almworks.jira.structure.api2g.sync;

import com.almworks.jira.structure.api.StructureException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A synchronizer that can read the parameters stored by its predecessor in the 2.x data.
 */
public interface Structure2xBackwardCompatibleSynchronizer extends StructureSynchronizer {
  /**
   * @return the parameters from the serialized 2.x form, or null if they cannot be read
   */
  @Nullable
  Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException;
}
