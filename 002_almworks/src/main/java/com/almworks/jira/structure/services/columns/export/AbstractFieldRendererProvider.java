package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Export provider for plain "field" columns in a single export format; columns with an aggregate
 * parameter are left to other providers.
 */
public abstract class AbstractFieldRendererProvider implements ExportRendererProvider {
  private final TableLayoutUtils myLayoutUtils;
  private final ExportFormat myExportFormat;

  protected AbstractFieldRendererProvider(TableLayoutUtils layoutUtils, ExportFormat exportFormat) {
    myLayoutUtils = layoutUtils;
    myExportFormat = exportFormat;
  }

  @Override
  @Nullable
  public final ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ColumnRequestContext context) throws StructureColumnException {
    // Providers are asked for every format, so a mismatch returns null rather than failing,
    // letting another provider answer.
    if (exportFormat != myExportFormat)
      return null;
    String colKey = columnSpec.getKey();
    if (!"field".equals(colKey))
      return null;
    Map<String, Object> params = columnSpec.getParameters();
    String aggrId = StructureUtil.getSingleParameter(params, "aggregate");
    // A non-empty aggregate parameter marks a sum column, which this provider declines so the
    // aggregate provider can handle it.
    if (StringUtils.isNotEmpty(aggrId))
      return null;
    String fieldId = StructureUtil.getSingleParameter(params, "field");
    // Once the column is known to be a plain field column, a missing field id is a broken spec,
    // not a case to pass on.
    if (StringUtils.isEmpty(fieldId))
      throw new StructureColumnException("field parameter is required");
    // Looked up for the requesting user, so a field that user cannot see yields null and the
    // column gets no renderer.
    final ColumnLayoutItem layoutItem = ColumnUtils.getColumnLayoutItem(myLayoutUtils, fieldId, context.getUser());
    if (layoutItem == null)
      return null;
    final NavigableField field = layoutItem.getNavigableField();
    if (field == null)
      return null;
    return getColumnRenderer(RendererFeature.General.name(columnSpec, field), layoutItem);
  }

  /**
   * Subclasses build the format-specific renderer; name and layoutItem are never null here.
   */
  protected abstract ExportRenderer getColumnRenderer(RendererFeature name, ColumnLayoutItem layoutItem);
}
