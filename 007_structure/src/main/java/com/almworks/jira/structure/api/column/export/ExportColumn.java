package com.almworks.jira.structure.api.column.export;

import org.jetbrains.annotations.NotNull;

/**
 * A column of an exported table, which a renderer configures before its cells are rendered.
 */
public interface ExportColumn<C extends ExportCell> {
  /**
   * The header cell takes the same setters as the body cells, with the same handling of null.
   */
  @NotNull
  C getHeaderCell();
}
