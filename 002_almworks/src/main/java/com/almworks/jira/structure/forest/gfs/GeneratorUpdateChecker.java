/*
 * Immutable holder that pairs an UpdateChecker with the generator row id and the generator id it
 * belongs to; all fields are public and final.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.UpdateChecker;

class GeneratorUpdateChecker {
  public final long generatorRowId;
  public final long generatorId;
  public final UpdateChecker checker;

  public GeneratorUpdateChecker(long generatorRowId, long generatorId, UpdateChecker checker) {
    this.generatorRowId = generatorRowId;
    this.generatorId = generatorId;
    this.checker = checker;
  }
}
