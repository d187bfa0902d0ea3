/*
 * Chooses a renderer for a plain, non-aggregated "field" column when exporting in one fixed
 * format. getColumnRenderer filters the request in order: a wrong format, another column key, an
 * aggregate parameter or an unresolvable field each yield null, while a missing field id throws.
 * Only when every check passes does it build a display name from the column spec and field and
 * pass both to the subclass hook, which creates the format-specific renderer.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFieldRendererProvider implements ExportRendererProvider {
  private final FieldManager myFieldManager;
  private final ExportFormat myExportFormat;

  protected AbstractFieldRendererProvider(FieldManager fieldManager, ExportFormat exportFormat) {
    myFieldManager = fieldManager;
    myExportFormat = exportFormat;
  }

  @Override
  @Nullable
  public final ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ExportRequestContext context) throws StructureProviderException {
    // Reference comparison: only the very format instance given to the constructor is accepted.
    if (exportFormat != myExportFormat)
      return null;
    String colKey = columnSpec.getKey();
    if (!"field".equals(colKey))
      return null;
    Map<String, Object> params = columnSpec.getParameters();
    String aggrId = StructureUtil.getSingleParameter(params, "aggregate");
    // A non-empty aggregate parameter marks a summed column, which this provider declines.
    if (StringUtils.isNotEmpty(aggrId))
      return null;
    String fieldId = StructureUtil.getSingleParameter(params, "field");
    if (StringUtils.isEmpty(fieldId))
      throw new StructureProviderException("field parameter is required");
    final NavigableField field = JiraFieldUtils.getNavigableField(fieldId, context, myFieldManager);
    // An id that names no navigable field for this request yields null rather than an error,
    // unlike a missing id above.
    if (field == null)
      return null;
    return getColumnRenderer(RendererFeature.General.name(columnSpec, field), field);
  }

  /**
   * Subclasses build the format-specific renderer; name and field are never null here.
   */
  protected abstract ExportRenderer getColumnRenderer(RendererFeature name, NavigableField field);
}
