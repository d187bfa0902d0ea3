package com.almworks.jira.structure.api.column.export;

import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.view.ViewSpecification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plug-in module that makes export renderers for the columns of a view it knows. Returns null for columns or
 * formats it does not serve, so that the next provider is asked.
 */
public interface ExportRendererProvider<C extends ExportCell, M extends ExportColumn<C>> {
  /**
   * Return null, not an exception, for a column or format this provider does not serve; throw only
   * for a column it serves but cannot build.
   */
  @Nullable
  ExportRenderer<C, M> getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ColumnRequestContext context) throws StructureColumnException;
}
