/*
 * Supplies issue data fields for column specs that start with "jira:html:", rendering each named
 * Jira field the way the issue navigator column would. On the first request in a context it reads
 * every requested spec and resolves all HTML field ids in one lookup for the current user. It
 * stores the resulting DataFieldProvider in the request context, so later specs reuse it.
 * Time-tracking fields are formatted as durations in the render locale, and every other field goes
 * through its column layout item. Specs with other prefixes yield null, leaving them to other
 * providers.
 */
package com.almworks.jira.structure.services.columns.issuedata;

import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlDataProvider implements IssueDataProvider {
  private static final Logger logger = LoggerFactory.getLogger(HtmlDataProvider.class);

  private static final String HTML_PREFIX = "jira:html:";
  /**
   * Field ids listed here are rendered as durations instead of through their layout item; each key
   * must equal the navigable field id, for example "timespent".
   */
  private static final Map<String, La<Issue, Long>> TIME_ACCESSORS = ImmutableMap.of(
    "timespent", JiraFunc.ISSUE_TIME_SPENT,
    "timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE,
    "timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE);


  private final TableLayoutUtils myTableLayoutUtils;
  private final JiraDurationUtils myJiraDurationUtils;

  public HtmlDataProvider(TableLayoutUtils tableLayoutUtils) {
    myTableLayoutUtils = tableLayoutUtils;

    // The duration formatter is fetched from the component accessor at construction, while the
    // layout utils arrive through the constructor.
    myJiraDurationUtils = ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
  }

  @Override
  public IssueDataField getIssueDataField(@NotNull String fieldSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException
  {
    // The provider is cached under its own class in the request context, so layout resolution runs
    // once per context; an empty provider is cached too and is never rebuilt within that context.
    DataFieldProvider dfp = context.getObject(DataFieldProvider.class);
    if (dfp == null) {
      dfp = createDataFieldProvider(context);
      context.putObject(DataFieldProvider.class, dfp);
    }
    return dfp.getIssueDataField(fieldSpec);
  }

  @NotNull
  private DataFieldProvider createDataFieldProvider(ColumnRequestContext context) {
    // All specs are gathered up front so a single getColumns call covers every HTML column in the
    // request.
    List<String> fieldSpecs = context.getObject(ColumnContextKeys.IssueData.FIELD_SPECS);
    if (fieldSpecs == null) return new DataFieldProvider(null);
    List<String> jiraFieldIds = null;
    for (String fieldSpec : fieldSpecs) {
      if (fieldSpec.startsWith(HTML_PREFIX)) {
        if (jiraFieldIds == null)
          jiraFieldIds = new ArrayList<String>();

        // For example, "jira:html:summary" contributes "summary".
        jiraFieldIds.add(fieldSpec.substring(HTML_PREFIX.length()));
      }
    }

    // With no HTML specs at all, the empty provider answers null for every spec.
    if (jiraFieldIds == null)
      return new DataFieldProvider(null);

    List<ColumnLayoutItem> columns = null;
    ApplicationUser user = context.getUser();
    try {
      // A failure is only logged; columns stays null, so the empty provider is built and cached
      // for this context.
      columns = myTableLayoutUtils.getColumns(user, jiraFieldIds);
    } catch (Exception e) {
      logger.warn("Error obtaining ColumnLayoutItems", e);
    }
    if (columns == null || columns.isEmpty())
      return new DataFieldProvider(null);

    Map<String, IssueDataField> map = new HashMap<String, IssueDataField>();
    for (ColumnLayoutItem item : columns) {
      // Entries are keyed by the navigable field id, which DataFieldProvider later matches against
      // the spec suffix.
      String fieldId = item.getNavigableField().getId();
      La<Issue, Long> timeAccessor = TIME_ACCESSORS.get(fieldId);
      // For example, "timeestimate" maps to the remaining-estimate accessor and gets a
      // TimeAccessorField; any id not in TIME_ACCESSORS gets a LayoutItemField.
      IssueDataField dataField = timeAccessor == null ? new LayoutItemField(item) : new TimeAccessorField(timeAccessor);
      map.put(fieldId, dataField);
    }
    return new DataFieldProvider(map);
  }

  /**
   * Answers spec lookups from the map built once per context; a null map means the HTML columns
   * could not be prepared.
   */
  private static class DataFieldProvider {
    private final Map<String, IssueDataField> myDataFields;

    public DataFieldProvider(@Nullable Map<String, IssueDataField> dataFields) {
      myDataFields = dataFields;
    }

    public IssueDataField getIssueDataField(String fieldSpec) throws StructureColumnException {
      // With no map, even HTML specs get null instead of an exception.
      if (myDataFields == null) return null;
      if (fieldSpec.startsWith(HTML_PREFIX)) {
        String fieldId = fieldSpec.substring(HTML_PREFIX.length());
        IssueDataField dataField = myDataFields.get(fieldId);
        if (dataField != null)
          return dataField;
        // The map exists but lacks this id, for example when the layout returned fewer items than
        // were requested.
        throw new StructureColumnException("No ColumnLayoutItem for field " + fieldId);
      }
      return null;
    }
  }

  private static class LayoutItemField implements IssueDataField {
    private final ColumnLayoutItem myLayoutItem;

    public LayoutItemField(ColumnLayoutItem layoutItem) {
      myLayoutItem = layoutItem;
    }

    @NotNull
    public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
      // Renders through Util.getHtmlSafe with an empty parameter map and the exception keys taken
      // from the render context.
      return Util.getHtmlSafe(myLayoutItem, Collections.EMPTY_MAP, issue, ColumnUtils.getThrownExceptionKeys(context));
    }
  }

  /**
   * Non-static so that it can reach the outer provider's duration formatter.
   */
  private class TimeAccessorField implements IssueDataField {
    private final La<Issue, Long> myTimeAccessor;

    public TimeAccessorField(La<Issue, Long> timeAccessor) {
      myTimeAccessor = timeAccessor;
    }

    @NotNull
    @Override
    public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
      // The accessor's Long value is formatted with the formatter and the render context's locale.
      return ColumnUtils.formatDuration(myJiraDurationUtils, myTimeAccessor.la(issue), context.getLocale());
    }
  }
}
