package com.almworks.jira.structure.structurefield.internalapi;

import org.jetbrains.annotations.Nullable;

/**
 * Per-field settings that a field type stores with the field (see the field type's serializeProperties).
 */
public interface StructureFieldProperties {
  /**
   * The host renderer that shows the field's text (e.g. "atlassian-wiki-renderer"); null for the default one.
   */
  @Nullable
  default String getRendererType() {
    // The default lets types with no renderer setting implement nothing.
    return null;
  }
}
