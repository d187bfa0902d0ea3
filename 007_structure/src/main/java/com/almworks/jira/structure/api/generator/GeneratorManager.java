package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.error.StructureException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, stores and finds generator instances. Persistent generators belong to a structure;
 * transient ones live in memory only.
 */
public interface GeneratorManager {
  /**
   * Returns the id of the new generator; the owner and parameters may be null.
   */
  long createGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure)
    throws StructureException;

  /**
   * Like createGenerator, but kept in memory only, with no owning structure.
   */
  long createTransientGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters)
    throws StructureException;

  /**
   * Replaces the module key, parameters and owner of an existing generator.
   */
  void updateGenerator(long id, @NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure)
    throws StructureException;

  void deleteGenerator(long id) throws StructureException;

  @NotNull
  GeneratorSpec getGenerator(long id) throws StructureException;
}
