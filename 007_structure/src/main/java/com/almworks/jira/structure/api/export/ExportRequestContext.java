package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.forest.ForestSpec;

import org.jetbrains.annotations.NotNull;

/**
 * What renderers know while an export is prepared, and how they ask for attribute values.
 */
public interface ExportRequestContext extends AttributeContext {
  /**
   * The forest whose rows are exported.
   */
  @NotNull
  ForestSpec getForestSpec();

  long getBaseStructureId();

  /** The attribute's values will be loaded for the rows that are exported. */
  void requireAttribute(@NotNull AttributeSpec<?> attribute);

  /**
   * @param afterFiltering true to load the values for the rows left after the view's filters; a context that does
   * not tell the two apart loads them for all exported rows
   */
  default void requireAttribute(@NotNull AttributeSpec<?> attribute, boolean afterFiltering) {
    // Falls back to one set of values, so asking for filtered values loads them for all exported
    // rows.
    requireAttribute(attribute);
  }
}
