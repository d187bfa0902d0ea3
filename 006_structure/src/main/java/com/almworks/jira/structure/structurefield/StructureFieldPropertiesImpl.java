package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;

/**
 * Properties that a field takes from the host's field layout, kept as JSON with the field: its renderer type.
 */
public class StructureFieldPropertiesImpl implements StructureFieldProperties {
  /**
   * This is a public field so the JSON mapping can fill it. Null means the default renderer.
   */
  public String rendererType;

  @Override
  public String getRendererType() {
    return rendererType;
  }

  @Override
  public String toString() {
    return "StructureFieldPropertiesImpl{rendererType='" + rendererType + "'}";
  }
}
