package com.almworks.jira.structure.api.query;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;

/**
 * Turns query text into a StructureQuery; malformed text causes a StructureException to be thrown.
 */
public interface StructureQueryParser {
  /**
   * Never returns null: malformed text throws StructureException instead.
   */
  @NotNull
  StructureQuery parse(@NotNull String queryText) throws StructureException;
}
