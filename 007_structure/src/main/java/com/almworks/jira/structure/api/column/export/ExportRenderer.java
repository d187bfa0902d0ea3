package com.almworks.jira.structure.api.column.export;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;

import org.jetbrains.annotations.NotNull;

/**
 * Renders one exported column: configures it once, then fills its cell in every row.
 */
public interface ExportRenderer<C extends ExportCell, M extends ExportColumn<C>> {
  /**
   * Called once all renderers of the export are made, before any rendering: a renderer asks here for what it will
   * need (aggregates, attributes).
   */
  default void prepare(@NotNull ColumnRequestContext context) {
  }

  /**
   * Runs once per column after prepare, so the aggregates asked for there can be read from the
   * context.
   */
  void configureColumn(@NotNull M column, @NotNull ColumnRenderContext context);

  /**
   * The row's issue may be null when it cannot be loaded.
   */
  void renderCell(@NotNull C cell, @NotNull IssueRow row, @NotNull ColumnRenderContext context);
}
