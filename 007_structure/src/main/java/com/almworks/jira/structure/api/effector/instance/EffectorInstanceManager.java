package com.almworks.jira.structure.api.effector.instance;

import com.almworks.jira.structure.api.error.StructureException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores effector instances.
 */
public interface EffectorInstanceManager {
  /**
   * Returns the id of the new instance; null parameters are allowed.
   */
  long createEffectorInstance(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure)
    throws StructureException;

  /**
   * Never returns null; a problem is reported by throwing.
   */
  @NotNull
  EffectorInstance getEffectorInstance(long id) throws StructureException;

  void updateEffectorInstance(long id, @NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException;

  void deleteEffectorInstance(long id);
}
