/*
 * Answers specs of the form "jira:raw:<field>" with plain string values read straight from the
 * issue, such as its key or status id. Each supported field maps to a fixed accessor function, and
 * unknown field names are rejected with an exception.
 */
package com.almworks.jira.structure.services.columns.issuedata;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RawDataProvider implements IssueDataProvider {
  private static final String RAW_PREFIX = "jira:raw:";

  /**
   * Each accessor is wrapped by La.notNull with a default, so a missing value renders as "" or
   * "0". The project id is first converted to a string through La.stringValue.
   */
  private static final Map<String, La<Issue, String>> FIELD_FUNCTIONS = ImmutableMap.<String, La<Issue, String>>builder()
    .put("summary", La.notNull(JiraFunc.ISSUE_SUMMARY, ""))
    .put("issuekey", La.notNull(JiraFunc.ISSUE_KEY, ""))
    .put("issuetype", La.notNull(JiraFunc.ISSUE_ISSUETYPEID, "0"))
    .put("resolution", La.notNull(JiraFunc.ISSUE_RESOLUTIONID, "0"))
    .put("status", La.notNull(JiraFunc.ISSUE_STATUSID, ""))
    .put("project", La.notNull(JiraFunc.ISSUE_PROJECTID.supply(La.stringValue()), "0"))
    .put("priority", La.notNull(JiraFunc.ISSUE_PRIORITYID, ""))
    .put("assignee", La.notNull(JiraFunc.ISSUE_ASSIGNEEID, ""))
    .put("reporter", La.notNull(JiraFunc.ISSUE_REPORTERID, ""))
    .build();

  @Override
  public IssueDataField getIssueDataField(@NotNull String fieldSpec, @NotNull ColumnRequestContext context) throws StructureColumnException {
    if (fieldSpec.startsWith(RAW_PREFIX)) {
      // The suffix selects the accessor; for example, "jira:raw:issuekey" looks up "issuekey".
      La<Issue, String> function = FIELD_FUNCTIONS.get(fieldSpec.substring(RAW_PREFIX.length()));
      if (function != null)
        return new FunctionField(function);

      // An unknown raw field fails with a message-less exception, while specs with other prefixes
      // return null.
      throw new StructureColumnException();
    }
    return null;
  }

  private static class FunctionField implements IssueDataField {
    private final La<Issue, String> myFunction;

    public FunctionField(La<Issue, String> function) {
      myFunction = function;
    }

    @NotNull
    @Override
    public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
      return myFunction.la(issue);
    }
  }
}
