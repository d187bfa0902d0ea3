/*
 * Wraps a structure id as a config context, holding the unsecured form of that structure's
 * ForestSpec, built once in the constructor and returned unchanged.
 */
package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.api.forest.ForestSpec;

public class StructureConfigContext implements ConfigContext
{
  private final ForestSpec myForestSpec;

  public StructureConfigContext(long structureId)
  {
    this.myForestSpec = ForestSpec.structure(structureId).getUnsecured();
  }

  public ForestSpec getForestSpec() {
    return myForestSpec;
  }
}
