package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.view.ViewSpecification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives renderers for the columns it knows.
 *
 * @param <C> the cells that its renderers fill
 * @param <R> the columns that its renderers set up
 */
public interface ExportRendererProvider<C extends ExportCell, R extends ExportColumn<C>> {
  /**
   * @return the renderer, or null if the provider does not render this column in this format
   */
  @Nullable
  ExportRenderer<C, R> getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ExportRequestContext context) throws StructureProviderException;
}
