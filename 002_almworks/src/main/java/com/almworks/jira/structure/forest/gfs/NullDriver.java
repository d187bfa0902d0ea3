/*
 * Provides a generator driver built on the inserter that refuses to generate, so code can always
 * hold a non-null driver bound to a row.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.StructureGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NullDriver extends GeneratorDriver<StructureGenerator> {
  public NullDriver() {
    super(NullInserter.INSTANCE);
  }

  @NotNull
  public static GeneratorDriver wrap(@Nullable GeneratorDriver driver, long rowId) {
    if (driver == null) {
      driver = new NullDriver();
      driver.setRowId(rowId);
    }
    return driver;
  }
}
