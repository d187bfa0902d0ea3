/*
 * Turns a query forest spec plus an optional user string into a ForestSource, reporting failure as
 * StructureException.
 */
package com.almworks.jira.structure.api2g.v2;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.ForestSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SQueryParser {
  @NotNull
  ForestSource parseQuery(@NotNull ForestSpec.SQuery spec, @Nullable String user) throws StructureException;
}
