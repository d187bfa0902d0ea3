package com.almworks.jira.structure.api.attribute;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Specs of the attributes that the Structure plug-in itself provides for items.
 */
public class CoreAttributeSpecs {
  /** Formats whose values are host objects. */
  public static class Format {
    /**
     * The value class of each format is what AttributeValue.cast checks values against.
     */
    public static final ValueFormat<ApplicationUser> USER = new ValueFormat<>("user", ApplicationUser.class);
    public static final ValueFormat<Project> PROJECT = new ValueFormat<>("project", Project.class);
    public static final ValueFormat<IssueType> ISSUETYPE = new ValueFormat<>("issuetype", IssueType.class);
    public static final ValueFormat<Priority> PRIORITY = new ValueFormat<>("priority", Priority.class);
    public static final ValueFormat<Status> STATUS = new ValueFormat<>("status", Status.class);
    public static final ValueFormat<Resolution> RESOLUTION = new ValueFormat<>("resolution", Resolution.class);
  }

  /**
   * The same instance as Format.USER.
   */
  public static final ValueFormat<ApplicationUser> USER_FORMAT = Format.USER;

  /** The item's ID (issue ID for issues). */
  public static final AttributeSpec<Number> ID = new AttributeSpec<>("id", ValueFormat.NUMBER);
  /**
   * KEY and KEY_TEXT share the ID "key" but differ in format, so they are different specs with
   * separate values; the same holds for PROJECT and PROJECT_ID, ISSUETYPE_SPEC and ISSUETYPE_ID,
   * STATUS and STATUS_ID.
   */
  public static final AttributeSpec<String> KEY = new AttributeSpec<>("key", ValueFormat.HTML);
  public static final AttributeSpec<String> KEY_TEXT = new AttributeSpec<>("key", ValueFormat.TEXT);
  public static final AttributeSpec<String> SUMMARY = new AttributeSpec<>("summary", ValueFormat.TEXT);
  /**
   * Aliases such as SUMMARY_TEXT, DESCRIPTION_HTML and URL_TEXT are the very same instances as the
   * specs they name.
   */
  public static final AttributeSpec<String> SUMMARY_TEXT = SUMMARY;
  /** Summary with the item type's name and icon, for rows that are not issues. */
  public static final AttributeSpec<String> EXTENDED_SUMMARY_HTML = new AttributeSpec<>("extended-summary", ValueFormat.HTML);
  public static final AttributeSpec<String> DESCRIPTION = new AttributeSpec<>("description", ValueFormat.HTML);
  public static final AttributeSpec<String> DESCRIPTION_HTML = DESCRIPTION;
  /** The item's page. */
  public static final AttributeSpec<String> URL = new AttributeSpec<>("url", ValueFormat.TEXT);
  public static final AttributeSpec<String> URL_TEXT = URL;
  public static final AttributeSpec<String> ICON = new AttributeSpec<>("icon", ValueFormat.HTML);
  /** Text that stands for the item in messages and lists. */
  public static final AttributeSpec<String> DISPLAYABLE_TEXT = new AttributeSpec<>("displayable", ValueFormat.TEXT);
  /** True if the current user may edit the item. */
  public static final AttributeSpec<Boolean> EDITABLE_BOOLEAN = new AttributeSpec<>("editable", ValueFormat.BOOLEAN);
  /** True if the item is done (an issue is resolved). */
  public static final AttributeSpec<Boolean> DONE_BOOLEAN = new AttributeSpec<>("done", ValueFormat.BOOLEAN);

  public static final AttributeSpec<Project> PROJECT = new AttributeSpec<>("project", Format.PROJECT);
  public static final AttributeSpec<Project> PROJECT_SPEC = PROJECT;
  public static final AttributeSpec<Number> PROJECT_ID = new AttributeSpec<>("project", ValueFormat.NUMBER);
  public static final AttributeSpec<IssueType> ISSUETYPE_SPEC = new AttributeSpec<>("issuetype", Format.ISSUETYPE);
  public static final AttributeSpec<IssueType> ISSUETYPE = ISSUETYPE_SPEC;
  public static final AttributeSpec<String> ISSUETYPE_ID = new AttributeSpec<>("issuetype", ValueFormat.TEXT);
  public static final AttributeSpec<Status> STATUS = new AttributeSpec<>("status", Format.STATUS);
  public static final AttributeSpec<Status> STATUS_SPEC = STATUS;
  public static final AttributeSpec<String> STATUS_ID = new AttributeSpec<>("status", ValueFormat.TEXT);
  public static final AttributeSpec<Priority> PRIORITY_SPEC = new AttributeSpec<>("priority", Format.PRIORITY);
  public static final AttributeSpec<Priority> PRIORITY = PRIORITY_SPEC;
  public static final AttributeSpec<ApplicationUser> ASSIGNEE = new AttributeSpec<>("assignee", Format.USER);
  public static final AttributeSpec<ApplicationUser> ASSIGNEE_SPEC = ASSIGNEE;
  public static final AttributeSpec<ApplicationUser> REPORTER = new AttributeSpec<>("reporter", Format.USER);
  public static final AttributeSpec<ApplicationUser> REPORTER_SPEC = REPORTER;
  public static final AttributeSpec<ApplicationUser> CREATOR = new AttributeSpec<>("creator", Format.USER);
  /**
   * TIME and DURATION specs hold Long values.
   */
  public static final AttributeSpec<Long> DUEDATE = new AttributeSpec<>("duedate", ValueFormat.TIME);
  public static final AttributeSpec<Long> CREATED = new AttributeSpec<>("created", ValueFormat.TIME);
  public static final AttributeSpec<Long> UPDATED = new AttributeSpec<>("updated", ValueFormat.TIME);
  public static final AttributeSpec<Number> VOTES_SPEC = new AttributeSpec<>("votes", ValueFormat.NUMBER);
  public static final AttributeSpec<Number> WATCHES_SPEC = new AttributeSpec<>("watches", ValueFormat.NUMBER);

  public static final AttributeSpec<Long> TIME_SPENT = new AttributeSpec<>("timespent", ValueFormat.DURATION);
  public static final AttributeSpec<Long> REMAINING_ESTIMATE = new AttributeSpec<>("timeestimate", ValueFormat.DURATION);
  public static final AttributeSpec<Long> ORIGINAL_ESTIMATE = new AttributeSpec<>("timeoriginalestimate", ValueFormat.DURATION);
  /** Sums over the subtree. */
  public static final AttributeSpec<Long> TOTAL_TIME_SPENT = sum(TIME_SPENT);
  public static final AttributeSpec<Long> TOTAL_REMAINING_ESTIMATE = sum(REMAINING_ESTIMATE);
  public static final AttributeSpec<Long> TOTAL_ORIGINAL_ESTIMATE = sum(ORIGINAL_ESTIMATE);

  private static AttributeSpec<Long> sum(AttributeSpec<Long> spec) {
    // Example: TOTAL_TIME_SPENT is the spec "sum" in the DURATION format, with the attribute
    // parameter holding the map of id "timespent" and DURATION's format ID.
    return AttributeSpecBuilder.create("sum", spec.getFormat()).params().setAttribute(spec).build();
  }
}
