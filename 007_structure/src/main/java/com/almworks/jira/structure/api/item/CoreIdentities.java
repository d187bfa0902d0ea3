package com.almworks.jira.structure.api.item;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory methods and type checks for the identities of the core item types.
 */
public class CoreIdentities {
  /** Placeholder identities of items that are being created and have no ID yet. */
  public static final ItemIdentity NEW_ISSUE = ItemIdentity.longId(CoreItemTypes.ISSUE, -1);
  /**
   * Every placeholder uses ID -1, so the placeholders differ from each other only by type.
   */
  public static final ItemIdentity NEW_FOLDER = ItemIdentity.longId(CoreItemTypes.FOLDER, -1);
  public static final ItemIdentity NEW_GENERATOR = ItemIdentity.longId(CoreItemTypes.GENERATOR, -1);
  public static final ItemIdentity NEW_EFFECTOR = ItemIdentity.longId(CoreItemTypes.EFFECTOR, -1);
  /** Stands for an item that could not be resolved. */
  public static final ItemIdentity MISSING_ITEM = ItemIdentity.longId(CoreItemTypes.MISSING, 0);

  /**
   * Uses the issue's numeric ID, not its key.
   */
  @NotNull
  public static ItemIdentity issue(long id) {
    return ItemIdentity.longId(CoreItemTypes.ISSUE, id);
  }

  @NotNull
  public static ItemIdentity project(long id) {
    return ItemIdentity.longId(CoreItemTypes.PROJECT, id);
  }

  @NotNull
  public static ItemIdentity component(long id) {
    return ItemIdentity.longId(CoreItemTypes.PROJECT_COMPONENT, id);
  }

  @NotNull
  public static ItemIdentity version(long id) {
    return ItemIdentity.longId(CoreItemTypes.VERSION, id);
  }

  @NotNull
  public static ItemIdentity option(long id) {
    return ItemIdentity.longId(CoreItemTypes.CF_OPTION, id);
  }

  @NotNull
  public static ItemIdentity sprint(long id) {
    return ItemIdentity.longId(CoreItemTypes.SPRINT, id);
  }

  @NotNull
  public static ItemIdentity structure(long id) {
    return ItemIdentity.longId(CoreItemTypes.STRUCTURE, id);
  }

  @NotNull
  public static ItemIdentity generator(long id) {
    return ItemIdentity.longId(CoreItemTypes.GENERATOR, id);
  }

  @NotNull
  public static ItemIdentity effector(long id) {
    return ItemIdentity.longId(CoreItemTypes.EFFECTOR, id);
  }

  @NotNull
  public static ItemIdentity folder(long id) {
    return ItemIdentity.longId(CoreItemTypes.FOLDER, id);
  }

  @NotNull
  public static ItemIdentity memo(long id) {
    return ItemIdentity.longId(CoreItemTypes.MEMO, id);
  }

  @NotNull
  public static ItemIdentity memoChangeHistoryGroup(long id) {
    return ItemIdentity.longId(CoreItemTypes.MEMO_CHANGE_HISTORY_GROUP, id);
  }

  @NotNull
  public static ItemIdentity planningTask(long id) {
    return ItemIdentity.longId(CoreItemTypes.PLANNING_TASK, id);
  }

  @NotNull
  public static ItemIdentity loopMarker(long id) {
    return ItemIdentity.longId(CoreItemTypes.LOOP_MARKER, id);
  }

  @NotNull
  public static ItemIdentity insightObject(long id) {
    return ItemIdentity.longId(CoreItemTypes.INSIGHT_OBJECT, id);
  }

  @NotNull
  public static ItemIdentity sdRequestType(long id) {
    return ItemIdentity.longId(CoreItemTypes.SD_REQUEST_TYPE, id);
  }

  @NotNull
  public static ItemIdentity projectCategory(long id) {
    return ItemIdentity.longId(CoreItemTypes.PROJECT_CATEGORY, id);
  }

  @NotNull
  public static ItemIdentity issueLinkType(long id) {
    return ItemIdentity.longId(CoreItemTypes.ISSUE_LINK_TYPE, id);
  }

  @NotNull
  public static ItemIdentity issueLink(long id) {
    return ItemIdentity.longId(CoreItemTypes.ISSUE_LINK, id);
  }

  @NotNull
  public static ItemIdentity attachment(long id) {
    return ItemIdentity.longId(CoreItemTypes.ATTACHMENT, id);
  }

  @NotNull
  public static ItemIdentity board(long id) {
    return ItemIdentity.longId(CoreItemTypes.BOARD, id);
  }

  @NotNull
  public static ItemIdentity user(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.USER, id);
  }

  @NotNull
  public static ItemIdentity group(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.GROUP, id);
  }

  @NotNull
  public static ItemIdentity versionName(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.VERSION_NAME, id);
  }

  /** A folder named by the text itself (a string id starting with "/"), not by an i18n key. */
  @NotNull
  public static ItemIdentity textFolder(@NotNull String id) {
    // Example: textFolder("Backlog") gives string ID "/Backlog"; the leading slash keeps it apart
    // from i18n folders, whose IDs start with "i18n:".
    return ItemIdentity.stringId(CoreItemTypes.FOLDER, "/" + id);
  }

  @NotNull
  public static ItemIdentity label(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.LABEL, id);
  }

  @NotNull
  public static ItemIdentity issueType(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.ISSUETYPE, id);
  }

  @NotNull
  public static ItemIdentity priority(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.PRIORITY, id);
  }

  @NotNull
  public static ItemIdentity status(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.STATUS, id);
  }

  @NotNull
  public static ItemIdentity resolution(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.RESOLUTION, id);
  }

  /**
   * Compares only the type, so NEW_ISSUE also counts as an issue; null gives false.
   */
  public static boolean isIssue(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.ISSUE.equals(itemId.getItemType());
  }

  public static boolean isProject(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PROJECT.equals(itemId.getItemType());
  }

  public static boolean isComponent(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PROJECT_COMPONENT.equals(itemId.getItemType());
  }

  public static boolean isVersion(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.VERSION.equals(itemId.getItemType());
  }

  public static boolean isOption(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.CF_OPTION.equals(itemId.getItemType());
  }

  public static boolean isSprint(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.SPRINT.equals(itemId.getItemType());
  }

  public static boolean isStructure(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.STRUCTURE.equals(itemId.getItemType());
  }

  public static boolean isGenerator(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.GENERATOR.equals(itemId.getItemType());
  }

  public static boolean isEffector(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.EFFECTOR.equals(itemId.getItemType());
  }

  /**
   * Text, i18n and numeric folders all pass, since only the type is compared.
   */
  public static boolean isFolder(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.FOLDER.equals(itemId.getItemType());
  }

  public static boolean isMemo(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.MEMO.equals(itemId.getItemType());
  }

  public static boolean isMemoChangeHistoryGroup(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.MEMO_CHANGE_HISTORY_GROUP.equals(itemId.getItemType());
  }

  public static boolean isPlanningTask(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PLANNING_TASK.equals(itemId.getItemType());
  }

  public static boolean isLoopMarker(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.LOOP_MARKER.equals(itemId.getItemType());
  }

  public static boolean isUser(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.USER.equals(itemId.getItemType());
  }

  public static boolean isGroup(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.GROUP.equals(itemId.getItemType());
  }

  public static boolean isVersionName(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.VERSION_NAME.equals(itemId.getItemType());
  }

  public static boolean isLabel(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.LABEL.equals(itemId.getItemType());
  }

  public static boolean isIssueType(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.ISSUETYPE.equals(itemId.getItemType());
  }

  public static boolean isPriority(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PRIORITY.equals(itemId.getItemType());
  }

  public static boolean isStatus(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.STATUS.equals(itemId.getItemType());
  }

  public static boolean isResolution(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.RESOLUTION.equals(itemId.getItemType());
  }

  public static boolean isIssueLink(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.ISSUE_LINK.equals(itemId.getItemType());
  }

  public static boolean isIssueLinkType(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.ISSUE_LINK_TYPE.equals(itemId.getItemType());
  }

  public static boolean isInsightObject(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.INSIGHT_OBJECT.equals(itemId.getItemType());
  }

  public static boolean isProjectCategory(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PROJECT_CATEGORY.equals(itemId.getItemType());
  }

  public static boolean isSdRequestType(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.SD_REQUEST_TYPE.equals(itemId.getItemType());
  }

  /**
   * True for both MISSING_ITEM and ItemIdentity.ITEM_ZERO, which carry the same type.
   */
  public static boolean isMissing(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.MISSING.equals(itemId.getItemType());
  }

  @NotNull
  public static ItemIdentity issue(@NotNull Issue o) {
    return issue(o.getId());
  }

  @NotNull
  public static ItemIdentity project(@NotNull Project o) {
    return project(o.getId());
  }

  @NotNull
  public static ItemIdentity component(@NotNull ProjectComponent o) {
    return component(o.getId());
  }

  @NotNull
  public static ItemIdentity version(@NotNull Version o) {
    return version(o.getId());
  }

  @NotNull
  public static ItemIdentity attachment(@NotNull Attachment o) {
    return attachment(o.getId());
  }

  @NotNull
  public static ItemIdentity label(@NotNull Label o) {
    // Labels are keyed by their text, so the same label on many issues maps to one identity.
    return label(o.getLabel());
  }

  @NotNull
  public static ItemIdentity issueLinkType(@NotNull IssueLinkType o) {
    return issueLinkType(o.getId());
  }

  @NotNull
  public static ItemIdentity option(@NotNull Option o) {
    return option(o.getOptionId());
  }

  @NotNull
  public static ItemIdentity user(@NotNull ApplicationUser user) {
    // Keyed by the user key, not the user name.
    return user(user.getKey());
  }

  @NotNull
  public static ItemIdentity group(@NotNull Group group) {
    // Groups are keyed by name, as they get no numeric ID here.
    return group(group.getName());
  }

  @NotNull
  public static ItemIdentity versionName(@NotNull Version version) {
    // Keyed by name, so versions with the same name in different projects share one identity,
    // unlike version(Version).
    return versionName(version.getName());
  }

  @NotNull
  public static ItemIdentity issueType(@NotNull IssueType constant) {
    // Issue types, priorities, statuses and resolutions have string IDs, hence string identities.
    return issueType(constant.getId());
  }

  @NotNull
  public static ItemIdentity priority(@NotNull Priority constant) {
    return priority(constant.getId());
  }

  @NotNull
  public static ItemIdentity status(@NotNull Status constant) {
    return status(constant.getId());
  }

  @NotNull
  public static ItemIdentity resolution(@NotNull Resolution constant) {
    return resolution(constant.getId());
  }

  /** A folder whose name is the text of the i18n key in the reader's language. */
  @NotNull
  public static ItemIdentity i18nFolder(@NotNull String i18nKey) {
    // Example: i18nFolder("my.key") gives string ID "i18n:my.key".
    return ItemIdentity.stringId(CoreItemTypes.FOLDER, I18N_FOLDER_PREFIX + i18nKey);
  }

  /** Marks the string ID of an i18n folder. */
  public static final String I18N_FOLDER_PREFIX = "i18n:";

  /** Generators and effectors together are the automation items. */
  public static boolean isAutomation(@Nullable ItemIdentity itemId) {
    // The new generator and effector placeholders count too, since only the type is checked.
    return isGenerator(itemId) || isEffector(itemId);
  }
}
