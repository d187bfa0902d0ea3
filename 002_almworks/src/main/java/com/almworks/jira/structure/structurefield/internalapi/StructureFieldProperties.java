package com.almworks.jira.structure.structurefield.internalapi;

import org.jetbrains.annotations.Nullable;

/**
 * How a field is set up beyond its type. A field without properties renders its values plainly.
 */
public interface StructureFieldProperties {
  /**
   * The host renderer that shows and edits the field's values (e.g. the wiki renderer), or null.
   */
  @Nullable
  default String getRendererType() {
    // The default lets implementations with no renderer skip the override; null means plain
    // rendering.
    return null;
  }
}
