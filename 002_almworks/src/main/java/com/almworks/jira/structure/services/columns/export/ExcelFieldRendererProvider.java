/*
 * Chooses an Excel renderer for one issue field. createRenderer tests the field id, then the
 * field's class, and for custom fields their custom field type. Each matching branch pairs column
 * features (a cell style, right alignment) with a typed cell feature. That cell feature reads the
 * field's attribute in a value format suited to it. Fields no branch matches get only the name and
 * the HTML feature. ISSUE_KEY and hyperlink are cell features that write hyperlinks and return
 * false when the value is empty or unusable, so the following feature gets a chance at the cell.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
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
import com.atlassian.jira.issue.fields.FieldManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class ExcelFieldRendererProvider extends AbstractFieldRendererProvider {
  public ExcelFieldRendererProvider(FieldManager fieldManager) {
    super(fieldManager, ExportFormat.MS_EXCEL);
  }

  /**
   * The name feature prepared by the base class is passed straight through, and a null from the
   * builder is returned as is.
   */
  @Override
  protected ExportRenderer getColumnRenderer(RendererFeature name, NavigableField field) {
    return createRenderer(name, field);
  }

  /**
   * The first matching branch wins, so the order of checks decides the style. Rich text from the
   * layout item is listed last in every renderer, so it fills the cell only when the typed cell
   * feature declines. Returns null for the last viewed and thumbnail fields. Also used per field
   * by the joined Excel provider. The values are the field's attribute ({@link AttributeUtil#convertIssueFieldIdToAttributeSpec})
   * in the format the cell takes.
   */
  static ExportRenderer createRenderer(RendererFeature name, NavigableField field) {
    String fieldId = field.getId();
    // The HTML attribute spec is derived once from the field id and reused as the fallback feature
    // of every branch below.
    RendererFeature html = RendererFeature.Excel.richText(AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, ValueFormat.HTML));
    // The key column links each cell to the issue page; the HTML fallback fills the cell only when
    // the row has no key text.
    if("issuekey".equals(fieldId)) // checked before the CustomField branch
      return FeatureBasedRenderer.renderer(name,
        RendererFeature.Excel.columnStyle(ExcelStyle.HYPERLINK_UNDECORATED),
        ISSUE_KEY,
        html
      );
    if(field instanceof CustomField) {
      CustomField cf = (CustomField) field;
      // Numeric custom fields and the agile rank field are both read in NUMBER format and
      // right-aligned.
      if(JiraFieldUtils.isNumericCustomField(field) || JiraFieldUtils.isAgileRankField(field))
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.number(attribute(fieldId, ValueFormat.NUMBER)),
          html
        );
      // Custom field types other than date-time, date and URL fall through to the plain
      // name-plus-HTML renderer at the end.
      CustomFieldType type = cf.getCustomFieldType();
      // Date-time and date custom fields are both read in TIME format; they differ in column style
      // and in the datetime versus date cell feature.
      if(type instanceof DateTimeCFType)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DATETIME),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.datetime(attribute(fieldId, ValueFormat.TIME)),
          html
        );
      if(type instanceof DateField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DATE),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.date(attribute(fieldId, ValueFormat.TIME)),
          html
        );
      // URL custom fields are read as TEXT and become links only when the text parses as a URL;
      // otherwise the HTML fallback renders the cell.
      if(type instanceof URLCFType)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.HYPERLINK),
          hyperlink(attribute(fieldId, ValueFormat.TEXT)),
          html
        );
    }
    else {
      // The last viewed field is itself a DateField, which is why it is tested inside this branch
      // before the general date renderer.
      if(field instanceof DateField) {
        // skip "last viewed" field
        if(field instanceof LastViewedSystemField)
          return null;
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DATE),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.date(attribute(fieldId, ValueFormat.TIME)),
          html
        );
      }
      // Duration system fields are read in DURATION format, with a duration column style and right
      // alignment.
      if(field instanceof AbstractDurationSystemField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.columnStyle(ExcelStyle.DURATION),
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.duration(attribute(fieldId, ValueFormat.DURATION)),
          html
        );
      // Votes and watches read fixed core attribute specs rather than a spec derived from the
      // field id.
      if(field instanceof VotesSystemField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.number(CoreAttributeSpecs.VOTES_SPEC),
          html
        );
      if(field instanceof WatchesSystemField)
        return FeatureBasedRenderer.renderer(name,
          RendererFeature.Excel.rightAligned(),
          RendererFeature.General.number(CoreAttributeSpecs.WATCHES_SPEC),
          html
        );
      // skip thumbnail field
      if(field instanceof ThumbnailSystemField)
        return null;
    }
    // Reached by system fields no branch above matches and by custom fields of any other type.
    return FeatureBasedRenderer.renderer(name, html);
  }

  /**
   * Reads the key text from the row rather than the field attribute. The link target is the
   * context base URL followed by "/browse/" and the key. A null or empty key returns false so the
   * HTML feature can render the cell.
   */
  private static RendererFeature.GeneralCellFeature ISSUE_KEY = new RendererFeature.GeneralCellFeature(CoreAttributeSpecs.KEY_TEXT) {
    @Override
    protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
      String key = row.get(CoreAttributeSpecs.KEY_TEXT);
      if(StringUtils.isNotEmpty(key)) {
        cell.setHyperlink(key, context.getBaseUrl() + "/browse/" + key);
        return true;
      }
      else
        return false;
    }
  };

  /**
   * Shorthand that turns a field id into its attribute spec in the given value format.
   */
  private static <T> AttributeSpec<T> attribute(String fieldId, ValueFormat<T> format) {
    return AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, format);
  }

  /**
   * The value is trimmed first. A non-string value, blank text, or text java.net.URL rejects all
   * return false. An accepted URL is passed as both arguments of setHyperlink.
   */
  private static RendererFeature.GeneralCellFeature hyperlink(final AttributeSpec<String> attribute) {
    return new RendererFeature.GeneralCellFeature(attribute) {
      @Override
      protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
        Object value = row.get(attribute);
        if(value instanceof String) {
          String url = StringUtils.trimToNull((String) value);
          if(StringUtils.isNotEmpty(url))
            try {
              // validates the URL
              new URL(url);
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
