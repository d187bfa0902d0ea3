/*
 * Supplies HTML img snippets for issue icons: issue type, priority and status icons, assignee and
 * reporter avatars, and the project avatar. Fields are built once into static maps from accessor
 * functions. getIssueDataField serves specs of the form "jira:icon:<id>", while getIconField lets
 * callers pick a print variant for user avatars. Each field reads its value from the issue at
 * render time and builds markup from the context's base URL, HTML-encoding keys, names and icon
 * URLs.
 */
package com.almworks.jira.structure.services.columns.issuedata;

import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.project.Project;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IconDataProvider implements IssueDataProvider {
  private static final String ICON_PREFIX = "jira:icon:";

  private static final IssueDataField PROJECT_ICON = new IssueDataField() {
    @Override
    @NotNull
    public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
      // An issue without a project renders as an empty string.
      final Project project = issue.getProjectObject();
      if (project != null) {
        return String.format(
          "<img src=\"%s/secure/projectavatar?pid=%d&size=small\" alt=\"%s\" title=\"%s\">",
          context.getBaseUrl(), project.getId(),
          Util.htmlEncode(project.getKey()), Util.htmlEncode(project.getName()));
      } else {
        return "";
      }
    }
  };

  /**
   * With print set, the markup carries a title with the display name. Otherwise the img gets the
   * user-hover class and a rel attribute holding the user name.
   */
  private static IssueDataField userIcon(final La<Issue, User> userLa, final boolean print) {
    return new IssueDataField() {
      @Override
      @NotNull
      public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
        final User user = userLa.la(issue);
        // A null user falls back to the anonymous avatar, whose id ColumnUtils resolves for this
        // context.
        if (user != null) {
          if (print) {
            return String.format("<img src=\"%s/secure/useravatar?ownerId=%s&size=small\" alt=\"%s\" title=\"%s\">",
              context.getBaseUrl(), Util.htmlEncode(StructureUtil.getUserKey(UserCompat.from(user))),
              Util.htmlEncode(user.getName()), Util.htmlEncode(user.getDisplayName()));
          } else {
            // Indexed placeholders reuse argument 3, the encoded user name, for both rel and alt.
            return String.format("<img class=\"user-hover\" rel=\"%3$s\" src=\"%1$s/secure/useravatar?ownerId=%2$s&size=small\" alt=\"%3$s\">",
              context.getBaseUrl(), Util.htmlEncode(StructureUtil.getUserKey(UserCompat.from(user))),
              Util.htmlEncode(user.getName()));
          }
        } else {
          // anonymous
          return String.format("<img src=\"%s/secure/useravatar?avatarId=%d&size=small\">",
            context.getBaseUrl(), ColumnUtils.getAnonymousAvatarId(context));
        }
      }
    };
  }

  private static IssueDataField constIcon(final La<Issue, ? extends IssueConstant> constLa) {
    return new IssueDataField() {
      @Override
      @NotNull
      public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
        IssueConstant constant = constLa.la(issue);
        if (constant != null) {
          String iconUrl = constant.getCompleteIconUrl();
          if (!StringUtils.isEmpty(iconUrl)) {
            // The first placeholder takes the encoded icon URL, and %2$s repeats the localized
            // constant name as both alt and title. A missing constant or an empty icon URL yields
            // "".
            return String.format("<img src=\"%s\" alt=\"%2$s\" title=\"%2$s\">", Util.htmlEncode(iconUrl),
              Util.htmlEncode(constant.getNameTranslation(context.getI18nHelper())));
          }
        }
        return "";
      }
    };
  }

  /**
   * Default icons per field id; the user avatars here use the non-print variant.
   */
  private final static Map<String, IssueDataField> ICON_FIELDS = ImmutableMap.<String, IssueDataField>builder()
    .put("issuetype", constIcon(JiraFunc.ISSUE_ISSUETYPE))
    .put("priority", constIcon(JiraFunc.ISSUE_PRIORITY))
    .put("status", constIcon(JiraFunc.ISSUE_STATUS))
    .put("assignee", userIcon(JiraFunc.ISSUE_ASSIGNEE, false))
    .put("reporter", userIcon(JiraFunc.ISSUE_REPORTER, false))
    .put("project", PROJECT_ICON)
    .build();

  /**
   * Only user fields have a print variant, and getIconField falls back to ICON_FIELDS for every
   * other id.
   */
  private static final Map<String, IssueDataField> PRINT_FIELDS = ImmutableMap.<String, IssueDataField>of(
    "assignee", userIcon(JiraFunc.ISSUE_ASSIGNEE, true),
    "reporter", userIcon(JiraFunc.ISSUE_REPORTER, true)
  );

  /** @param fieldId one of 'issuetype', 'priority', 'status', 'assignee', 'reporter' or 'project'; returns null for other ids */
  public static IssueDataField getIconField(String fieldId, boolean print) {
    // Print mode tries the print variant first, so "status" with print set still returns the
    // standard status icon.
    if (print) {
      final IssueDataField field = PRINT_FIELDS.get(fieldId);
      if (field != null) {
        return field;
      }
    }
    return ICON_FIELDS.get(fieldId);
  }

  @Override
  public IssueDataField getIssueDataField(@NotNull String fieldSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException
  {
    if (fieldSpec.startsWith(ICON_PREFIX)) {
      // An id after the prefix that is not in ICON_FIELDS is an error, while specs without the
      // prefix return null and are declined. Print variants are never served here.
      IssueDataField field = ICON_FIELDS.get(fieldSpec.substring(ICON_PREFIX.length()));
      if (field != null) {
        return field;
      } else {
        throw new StructureColumnException();
      }
    }
    return null;
  }
}
