package com.almworks.jira.structure.api2g.attribute;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Specs of the attributes that the plug-in's own providers load: text, HTML and flags of any item, and the
 * fields of issues (as host objects, or as their ids).
 */
public class CoreAttributeSpecs {
  /**
   * A spec's format is compared by id and class. So a ValueFormat("user", ApplicationUser.class)
   * made elsewhere equals this one. This is the only one of these formats that is public.
   */
  public static final ValueFormat<ApplicationUser> USER_FORMAT = new ValueFormat<ApplicationUser>("user", ApplicationUser.class);
  private static final ValueFormat<Project> PROJECT_FORMAT = new ValueFormat<Project>("project", Project.class);
  private static final ValueFormat<IssueType> ISSUETYPE_FORMAT = new ValueFormat<IssueType>("issuetype", IssueType.class);
  private static final ValueFormat<Priority> PRIORITY_FORMAT = new ValueFormat<Priority>("priority", Priority.class);
  private static final ValueFormat<Status> STATUS_FORMAT = new ValueFormat<Status>("status", Status.class);

  public static final AttributeSpec<String> ID = new AttributeSpec<String>("id", ValueFormat.TEXT);
  public static final AttributeSpec<String> KEY_TEXT = new AttributeSpec<String>("key", ValueFormat.TEXT);
  public static final AttributeSpec<String> SUMMARY_TEXT = new AttributeSpec<String>("summary", ValueFormat.TEXT);
  public static final AttributeSpec<String> EXTENDED_SUMMARY_HTML = new AttributeSpec<String>("extended-summary", ValueFormat.HTML);
  public static final AttributeSpec<String> DESCRIPTION_HTML = new AttributeSpec<String>("description", ValueFormat.HTML);
  public static final AttributeSpec<String> URL_TEXT = new AttributeSpec<String>("url", ValueFormat.TEXT);
  public static final AttributeSpec<String> DISPLAYABLE_TEXT = new AttributeSpec<String>("displayable", ValueFormat.TEXT);
  public static final AttributeSpec<Boolean> EDITABLE_BOOLEAN = new AttributeSpec<Boolean>("editable", ValueFormat.BOOLEAN);
  public static final AttributeSpec<Boolean> DONE_BOOLEAN = new AttributeSpec<Boolean>("done", ValueFormat.BOOLEAN);

  /**
   * PROJECT_SPEC and PROJECT_ID share the id "project" but differ in format. They are therefore
   * different specs, and each needs its own loader. The same holds for issuetype and status.
   */
  public static final AttributeSpec<Project> PROJECT_SPEC = new AttributeSpec<Project>("project", PROJECT_FORMAT);
  public static final AttributeSpec<String> PROJECT_ID = new AttributeSpec<String>("project", ValueFormat.TEXT);
  public static final AttributeSpec<IssueType> ISSUETYPE_SPEC = new AttributeSpec<IssueType>("issuetype", ISSUETYPE_FORMAT);
  public static final AttributeSpec<String> ISSUETYPE_ID = new AttributeSpec<String>("issuetype", ValueFormat.TEXT);
  public static final AttributeSpec<Priority> PRIORITY_SPEC = new AttributeSpec<Priority>("priority", PRIORITY_FORMAT);
  public static final AttributeSpec<Status> STATUS_SPEC = new AttributeSpec<Status>("status", STATUS_FORMAT);
  public static final AttributeSpec<String> STATUS_ID = new AttributeSpec<String>("status", ValueFormat.TEXT);
  public static final AttributeSpec<ApplicationUser> ASSIGNEE_SPEC = new AttributeSpec<ApplicationUser>("assignee", USER_FORMAT);
  public static final AttributeSpec<ApplicationUser> REPORTER_SPEC = new AttributeSpec<ApplicationUser>("reporter", USER_FORMAT);
  /**
   * Votes and watches use the NUMBER format, so their value class is Number, not a specific
   * numeric type.
   */
  public static final AttributeSpec<Number> VOTES_SPEC = new AttributeSpec<Number>("votes", ValueFormat.NUMBER);
  public static final AttributeSpec<Number> WATCHES_SPEC = new AttributeSpec<Number>("watches", ValueFormat.NUMBER);
}
