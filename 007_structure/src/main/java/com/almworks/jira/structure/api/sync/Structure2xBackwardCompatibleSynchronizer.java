package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.error.StructureException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A synchronizer that can read the parameters stored by its predecessor in the 2.x data.
 */
public interface Structure2xBackwardCompatibleSynchronizer extends StructureSynchronizer {
  /**
   * @return the parameters (as for {@link StructureSynchronizer#buildParametersFromForm}) from the
   * serialized 2.x form, or null if they cannot be read
   */
  @Nullable
  Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException;
}
