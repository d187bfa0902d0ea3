package com.almworks.jira.structure.api.export;

import org.jetbrains.annotations.NotNull;

/**
 * Renders one column of an export: asks for the attributes it needs, sets up the column, fills each cell.
 */
public interface ExportRenderer<C extends ExportCell, R extends ExportColumn<C>> {
  /** Called before the values are loaded; require the attributes here. */
  default void prepare(@NotNull ExportRequestContext context) {
  }

  /**
   * Runs after prepare and before the cells, so the column is set up once.
   */
  void configureColumn(@NotNull R column, @NotNull ExportRenderContext context);

  /**
   * Values required in prepare are read from the row here.
   */
  void renderCell(@NotNull C cell, @NotNull ExportRow row, @NotNull ExportRenderContext context);
}
