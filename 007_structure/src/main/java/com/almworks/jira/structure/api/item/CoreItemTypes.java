package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.Nullable;

/**
 * Keys of the item types that the Structure plug-in and its bundled extensions provide.
 */
public class CoreItemTypes {
  /**
   * Every type below except CONFLUENCE_PAGE starts with this prefix, and it is the only prefix
   * simplifyType removes.
   */
  public static final String CORE_PREFIX = "com.almworks.jira.structure:type-";

  public static final String ISSUE = "com.almworks.jira.structure:type-issue";
  public static final String PROJECT = "com.almworks.jira.structure:type-project";
  public static final String PROJECT_COMPONENT = "com.almworks.jira.structure:type-project-component";
  public static final String VERSION = "com.almworks.jira.structure:type-version";
  public static final String VERSION_NAME = "com.almworks.jira.structure:type-version-name";
  public static final String CF_OPTION = "com.almworks.jira.structure:type-cf-option";
  public static final String ISSUETYPE = "com.almworks.jira.structure:type-issuetype";
  public static final String PRIORITY = "com.almworks.jira.structure:type-priority";
  public static final String STATUS = "com.almworks.jira.structure:type-status";
  public static final String RESOLUTION = "com.almworks.jira.structure:type-resolution";
  public static final String LABEL = "com.almworks.jira.structure:type-label";
  public static final String USER = "com.almworks.jira.structure:type-user";
  public static final String GROUP = "com.almworks.jira.structure:type-group";
  public static final String SPRINT = "com.almworks.jira.structure:type-sprint";
  public static final String BOARD = "com.almworks.jira.structure:type-board";
  public static final String STRUCTURE = "com.almworks.jira.structure:type-structure";
  public static final String STRUCTURE_VERSION = "com.almworks.jira.structure:type-structure-version";
  public static final String GENERATOR = "com.almworks.jira.structure:type-generator";
  public static final String EFFECTOR = "com.almworks.jira.structure:type-effector";
  public static final String FOLDER = "com.almworks.jira.structure:type-folder";
  public static final String MEMO = "com.almworks.jira.structure:type-memo";
  public static final String MEMO_CHANGE_HISTORY_GROUP = "com.almworks.jira.structure:type-memo-change-history-group";
  public static final String PLANNING_TASK = "com.almworks.jira.structure:type-planning-task";
  public static final String LOOP_MARKER = "com.almworks.jira.structure:type-loop-marker";
  public static final String MISSING = "com.almworks.jira.structure:type-missing";
  public static final String ARTIFICIAL = "com.almworks.jira.structure:type-artificial";
  public static final String INSIGHT_OBJECT = "com.almworks.jira.structure:type-insight-object";
  public static final String SD_REQUEST_TYPE = "com.almworks.jira.structure:type-sd-request-type";
  public static final String PROJECT_CATEGORY = "com.almworks.jira.structure:type-project-category";
  public static final String ISSUE_LINK = "com.almworks.jira.structure:type-issue-link";
  public static final String ISSUE_LINK_TYPE = "com.almworks.jira.structure:type-issue-link-type";
  public static final String ATTACHMENT = "com.almworks.jira.structure:type-attachment";
  public static final String WORKLOG = "com.almworks.jira.structure:type-worklog";
  public static final String COMMENT = "com.almworks.jira.structure:type-comment";
  public static final String TEMPO_ACCOUNT = "com.almworks.jira.structure:type-tempo-account";
  public static final String GFS_MANUAL_ADJUSTMENTS = "com.almworks.jira.structure:type-gfs-manual-adjustments";
  /**
   * Outside the core prefix, so simplifyType leaves this type whole.
   */
  public static final String CONFLUENCE_PAGE = "com.almworks.structure.pages:type-confluence-page";

  /**
   * Drops the core prefix from an item type (or from the text form of an item identity), so that
   * {@code com.almworks.jira.structure:type-issue/10} becomes {@code issue/10}. Other types are left as they are.
   */
  public static String simplifyType(@Nullable String itemType) {
    // Null passes through unchanged.
    if (itemType == null) return null;
    // Only the start is compared, so a whole identity text works too:
    // com.almworks.jira.structure:type-folder//abc becomes folder//abc.
    return itemType.startsWith(CORE_PREFIX) ? itemType.substring(CORE_PREFIX.length()) : itemType;
  }
}
