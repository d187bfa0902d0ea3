package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for "joined" and "icons" columns, which combine several fields in one export format.
 */
public abstract class AbstractJoinedRendererProvider implements ExportRendererProvider {
  private final TableLayoutUtils myLayoutUtils;
  private final ExportFormat myExportFormat;

  public AbstractJoinedRendererProvider(TableLayoutUtils layoutUtils, ExportFormat exportFormat) {
    myLayoutUtils = layoutUtils;
    myExportFormat = exportFormat;
  }

  @Nullable
  @Override
  public final ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException
  {
    if(exportFormat != myExportFormat)
      return null;
    String key = columnSpec.getKey();
    if(!"joined".equals(key) && !"icons".equals(key))
      return null;
    List<String> fields = StructureUtil.getMultiParameter(columnSpec.getParameters(), "fields");
    // An empty or missing "fields" list is a malformed spec and fails instead of returning null.
    if(fields.isEmpty())
      throw new StructureColumnException("fields parameter is required");
    List<ColumnLayoutItem> items = new ArrayList<ColumnLayoutItem>(fields.size());
    for(String fieldId : fields) {
      ColumnLayoutItem item = ColumnUtils.getColumnLayoutItem(myLayoutUtils, fieldId, context.getUser());
      // If any one field cannot be resolved for the user, the whole column gets no renderer; a
      // partial list is never passed on.
      if(item == null)
        return null;
      items.add(item);
    }
    return getColumnRenderer(columnSpec, items, context);
  }

  /**
   * Items follow the order of the "fields" parameter, one per entry, duplicates kept, none null.
   */
  protected abstract ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, List<ColumnLayoutItem> items,
    ColumnRequestContext context);
}
