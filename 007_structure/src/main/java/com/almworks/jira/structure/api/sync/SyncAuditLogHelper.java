package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.util.MapObject;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the parts of sync audit log records: descriptions of issues, constants and fields as
 * they were when the action was made, and failure descriptions. An action that failed has
 * {@code "failed": true}, with the reason and the exception if known.
 */
public class SyncAuditLogHelper {
  public static final String FAILED = "failed";
  public static final String REASON = "reason";
  public static final String EXCEPTION = "exception";

  /**
   * Protected: all members are static, and only subclasses can create an instance.
   */
  protected SyncAuditLogHelper() {}

  @NotNull
  public static Map<String, Object> getFailureDescription(@Nullable String reason, @Nullable Throwable exception) {
    Map<String, Object> r = new LinkedHashMap<>();
    r.put(FAILED, true);
    if (reason != null) r.put(REASON, reason);
    // Only the class name and message are kept, not the stack trace:
    // "java.lang.IllegalStateException: no parent".
    if (exception != null) r.put(EXCEPTION, exception.getClass().getName() + ": " + exception.getMessage());
    return r;
  }

  public static boolean isFailed(@Nullable MapObject action) {
    // A null action counts as not failed.
    return action != null && action.getBoolean(FAILED);
  }

  @NotNull
  public static Map<String, Object> issueInfo(@Nullable Issue issue) {
    // A null issue gives {id: 0} with no key, and an issue without an id is also written as 0.
    if (issue == null) return issueInfo(0L, null);
    Map<String, Object> r = issueInfo(issue.getId() == null ? 0L : issue.getId(), issue.getKey());
    if (issue.getSummary() != null) r.put("summary", issue.getSummary());
    return r;
  }

  /** An issue known by id only: its key is looked up, if the issue is still there. */
  @NotNull
  public static Map<String, Object> issueInfo(long issueId) {
    // Id 0 means no issue and skips the lookup. If the issue is not found, only the id is written.
    Issue issue = issueId == 0L ? null : ComponentAccessor.getIssueManager().getIssueObject(issueId);
    return issue != null ? issueInfo(issue) : issueInfo(issueId, null);
  }

  @NotNull
  public static Map<String, Object> issueInfo(long issueId, @Nullable String issueKey) {
    // The map keeps insertion order: id first, then key, then any summary the caller adds.
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("id", issueId);
    if (issueKey != null) r.put("key", issueKey);
    return r;
  }

  @NotNull
  public static Map<String, Object> issueConstantInfo(@Nullable IssueConstant constant) {
    Map<String, Object> r = new LinkedHashMap<>();
    // A null constant gives an empty map, not null.
    if (constant != null) {
      r.put("id", constant.getId());
      r.put("name", constant.getName());
    }
    return r;
  }

  @NotNull
  public static Map<String, Object> customFieldInfo(@Nullable CustomField field) {
    Map<String, Object> r = new LinkedHashMap<>();
    if (field != null) {
      r.put("id", field.getId());
      r.put("name", field.getName());
    }
    return r;
  }

  /**
   * Describes a run of the synchronizer: which instance, of which structure, whether it was an
   * incremental run (with the number of events) or a full one, plus the given details.
   */
  @NotNull
  public static MapObject createAuditLogEntryDescription(@NotNull SyncInstance instance, @Nullable IncrementalSyncData data,
    @Nullable Map<String, Object> details)
  {
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("instance", instance.getId());
    r.put("structure", instance.getStructureId());
    r.put("sync", instance.getSynchronizerModuleKey());
    // true marks an incremental run that has data. A full run gets false and no event count.
    r.put("autosync", data != null);
    if (data != null) r.put("events", data.getSyncEvents().size());
    // details go in last, so they can overwrite the instance, structure, sync, autosync and events
    // keys.
    if (details != null) r.putAll(details);
    return new MapObject(r);
  }
}
