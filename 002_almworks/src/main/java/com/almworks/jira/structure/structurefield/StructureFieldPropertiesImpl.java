package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Properties of a field that has any; written to and read from JSON with the field's definition.
 */
public class StructureFieldPropertiesImpl implements StructureFieldProperties {
  /**
   * Public and mutable so JSON binding can set it; null means no renderer type.
   */
  public String rendererType;

  @Nullable
  @Override
  public String getRendererType() {
    return rendererType;
  }
}
