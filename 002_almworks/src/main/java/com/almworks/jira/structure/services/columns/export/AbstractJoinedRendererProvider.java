/*
 * Builds export renderers for multi-field columns keyed "joined" or "icons" in a single export
 * format fixed at construction. getColumnRenderer first checks the format and the column key. It
 * then reads the required "fields" parameter and resolves each field id to a navigable field
 * through JiraFieldUtils, using the request context and the field manager. The resolved fields go,
 * in parameter order, to the subclass's abstract getColumnRenderer. A null result means this
 * provider gives no renderer for the column.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractJoinedRendererProvider implements ExportRendererProvider {
  private final FieldManager myFieldManager;
  private final ExportFormat myExportFormat;

  public AbstractJoinedRendererProvider(FieldManager fieldManager, ExportFormat exportFormat) {
    myFieldManager = fieldManager;
    myExportFormat = exportFormat;
  }

  @Nullable
  @Override
  public final ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context)
    throws StructureProviderException
  {
    // The format is compared with != on objects, so only the very ExportFormat instance passed to
    // the constructor matches.
    if(exportFormat != myExportFormat)
      return null;
    String key = columnSpec.getKey();
    if(!"joined".equals(key) && !"icons".equals(key))
      return null;
    List<String> fields = StructureUtil.getMultiParameter(columnSpec.getParameters(), "fields");
    // A matching column with no field ids is reported as an error rather than being declined with
    // null.
    if(fields.isEmpty())
      throw new StructureProviderException("fields parameter is required");
    // The list is sized to the number of field ids, since each id adds exactly one field or the
    // method returns early.
    List<NavigableField> items = new ArrayList<NavigableField>(fields.size());
    for(String fieldId : fields) {
      NavigableField item = JiraFieldUtils.getNavigableField(fieldId, context, myFieldManager);
      // If any single field id fails to resolve, the whole column gets no renderer; the subclass
      // never sees a partial list.
      if(item == null)
        return null;
      items.add(item);
    }
    return getColumnRenderer(columnSpec, items, context);
  }

  protected abstract ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, List<NavigableField> items,
    ExportRequestContext context);
}
