package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.excel.ExcelStyle;
import com.almworks.jira.structure.api.column.export.ExportCell;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.JiraFunc;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.fields.AbstractDurationSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DateField;
import com.atlassian.jira.issue.fields.LastViewedSystemField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.ThumbnailSystemField;
import com.atlassian.jira.issue.fields.VotesSystemField;
import com.atlassian.jira.issue.fields.WatchesSystemField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Excel renderer for plain field columns.
 */
public class ExcelFieldRendererProvider extends AbstractFieldRendererProvider {
  public ExcelFieldRendererProvider(TableLayoutUtils layoutUtils) {
    super(layoutUtils, ExportFormat.MS_EXCEL);
  }

  @Override
  protected ExportRenderer getColumnRenderer(RendererFeature name, ColumnLayoutItem layoutItem) {
    return createRenderer(name, layoutItem);
  }

  /**
   * The first matching branch wins, so the order of checks decides the style. Rich text from the
   * layout item is listed last in every renderer, so it fills the cell only when the typed cell
   * feature declines. Returns null for the last viewed and thumbnail fields. Also used per field
   * by the joined Excel provider.
   */
  static ExportRenderer createRenderer(RendererFeature name, ColumnLayoutItem layoutItem) {
    NavigableField field = layoutItem.getNavigableField();
    String fieldId = field.getId();
    RendererFeature html = RendererFeature.Excel.richText(layoutItem);
    if("issuekey".equals(fieldId)) // checked before the CustomField branch
      return FeatureBasedRenderer.renderer(name,
        RendererFeature.Excel.columnStyle(ExcelStyle.HYPERLINK_UNDECORATED),
        ISSUE_KEY,
        html
      );
    if(field instanceof CustomField) {
      CustomField cf = (CustomField) field;
      // Agile rank values are rendered as right-aligned numbers like numeric fields.
      if(ColumnUtils.isNumericCustomField(field) || ColumnUtils.isAgileRankField(field))
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.number(cf),
          html
        );
      CustomFieldType type = cf.getCustomFieldType();
      if(type instanceof DateTimeCFType)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DATETIME),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.datetime(cf),
          html
        );
      // Checked after the date-time type, so a type matching both gets the DATETIME style.
      if(type instanceof DateField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DATE),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.date(cf),
          html
        );
      // A URL value becomes a hyperlink only when it parses; otherwise the cell gets the rich
      // text.
      if(type instanceof URLCFType)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.HYPERLINK),
          hyperlink(cf),
          html
        );
    }
    else {
      if(field instanceof DateField) {
        // skip "last viewed" field
        if(field instanceof LastViewedSystemField)
          return null;
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DATE),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.date(fieldId),
          html
        );
      }
      if(field instanceof AbstractDurationSystemField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DURATION),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.duration(fieldId),
          html
        );
      if(field instanceof VotesSystemField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.number(JiraFunc.ISSUE_VOTES),
          html
        );
      if(field instanceof WatchesSystemField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.number(JiraFunc.ISSUE_WATCHES),
          html
        );
      // skip thumbnail field
      if(field instanceof ThumbnailSystemField)
        return null;
    }
    // Any other field, including unmatched custom field types, gets rich text only.
    return FeatureBasedRenderer.renderer(name, html);
  }

  /**
   * Links the key to the base URL plus "/browse/" and the key, e.g. key "ABC-1" gives
   * "<base>/browse/ABC-1". An empty key returns false, leaving the cell to the rich text.
   */
  private static RendererFeature.GeneralCellFeature ISSUE_KEY = new RendererFeature.GeneralCellFeature() {
    @Override
    protected boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
      String key = row.getIssue().getKey();
      if(StringUtils.isNotEmpty(key)) {
        cell.setHyperlink(key, context.getBaseUrl() + "/browse/" + key);
        return true;
      }
      else
        return false;
    }
  };

  private static RendererFeature.GeneralCellFeature hyperlink(final CustomField field) {
    return new RendererFeature.GeneralCellFeature() {
      @Override
      protected boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
        Object value = field.getValue(row.getIssue());
        // Non-string values are not linked.
        if(value instanceof String) {
          // Blank or whitespace-only values become null and are skipped; the trimmed text serves
          // as both label and target.
          String url = StringUtils.trimToNull((String) value);
          if(StringUtils.isNotEmpty(url))
            try {
              // validates the URL
              new URL(url);
              // Reached only if the URL parsed; a MalformedURLException leaves the cell to the
              // next feature.
              cell.setHyperlink(url, url);
              return true;
            } catch(MalformedURLException ignored) {
            }
        }
        return false;
      }
    };
  }

}
