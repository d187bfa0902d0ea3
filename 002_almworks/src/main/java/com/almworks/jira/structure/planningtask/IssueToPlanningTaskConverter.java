package com.almworks.jira.structure.planningtask;

import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An issue's values as field updates of a planning task: for each structure field (the host's system fields and
 * its supported custom fields) that the issue has a value in, an update with that value in the field's type.
 * Fields whose id is among the exclusions, and fields without a value, give no update.
 */
public class IssueToPlanningTaskConverter {
  private final StructureFieldManager myStructureFieldManager;
  private final CustomFieldManager myCustomFieldManager;

  public IssueToPlanningTaskConverter(StructureFieldManager structureFieldManager, CustomFieldManager customFieldManager) {
    myStructureFieldManager = structureFieldManager;
    myCustomFieldManager = customFieldManager;
  }

  @NotNull
  public List<StructureFieldUpdate<?>> getUpdatesListFromIssue(@NotNull Issue issue, @NotNull Collection<String> exclusions) {
    List<StructureFieldUpdate<?>> updates = new ArrayList<>();
    for (StructureField<?> field : myStructureFieldManager.getStructureFields()) {
      // Exclusions are matched on the structure field id. That is the same id used for the custom
      // field lookup and for the system field switch.
      if (exclusions.contains(field.getId())) continue;
      // A system field id that the switch does not know gives null, and so no update.
      Object value = field.isCustomField() ? getCustomFieldValue(issue, field) : getSystemFieldValue(issue, field.getId());
      if (value != null) {
        updates.add(new StructureFieldUpdate<>(field, value));
      }
    }
    return updates;
  }

  @Nullable
  private static Object getSystemFieldValue(Issue issue, String fieldId) {
    switch (fieldId) {
    case "summary": return issue.getSummary();
    case "description": return issue.getDescription();
    case "environment": return issue.getEnvironment();
    case "assignee": return issue.getAssignee();
    case "reporter": return issue.getReporter();
    // The due date becomes a LocalDate, the same form that date custom fields take.
    case "duedate": return toLocalDate(issue.getDueDate());
    case "timeoriginalestimate": return issue.getOriginalEstimate();
    case "timeestimate": return issue.getEstimate();
    case "timespent": return issue.getTimeSpent();
    case "priority": return issue.getPriority();
    case "issuetype": return issue.getIssueType();
    case "project": return issue.getProjectObject();
    // Empty labels, versions, fix versions or components give null, so the issue yields no update
    // rather than an empty list.
    case "labels": return labels(issue.getLabels());
    case "versions": return list(issue.getAffectedVersions());
    case "fixVersions": return list(issue.getFixVersions());
    case "components": return list(issue.getComponents());
    default: return null;
    }
  }

  /**
   * The custom field's value as the host keeps it, in the form of the structure field's type: dates as local
   * dates, labels as their texts, numbers as doubles, collections as lists (or their first element for a
   * single-valued type).
   */
  @Nullable
  private Object getCustomFieldValue(Issue issue, StructureField<?> field) {
    CustomField customField = myCustomFieldManager.getCustomFieldObject(field.getId());
    if (customField == null) return null;
    Object value = issue.getCustomFieldValue(customField);
    if (value == null) return null;
    StructureFieldTypeInfo<?> info = field.getType().getInfo();
    // Labels are handled before the generic collection branch, because a multi-label field must
    // become a list of texts. A value that is not a collection gives no update.
    if (StructureFieldTypeInfo.MULTI_LABEL.equals(info)) {
      return value instanceof Collection ? labels((Collection<?>) value) : null;
    }
    if (value instanceof Collection) {
      Collection<?> values = (Collection<?>) value;
      if (field.getType().isMultiValued()) return list(values);
      // A single-valued type takes the first element in iteration order. An empty collection or a
      // null first element gives no update.
      value = values.isEmpty() ? null : values.iterator().next();
      if (value == null) return null;
    }
    // A value of the wrong class for a date or number type gives null, not an error.
    if (StructureFieldTypeInfo.DATE.equals(info)) {
      return value instanceof Date ? toLocalDate((Date) value) : null;
    }
    if (StructureFieldTypeInfo.NUMBER.equals(info)) {
      // Every number becomes a double; for example, an Integer 3 becomes 3.0.
      return value instanceof Number ? ((Number) value).doubleValue() : null;
    }
    return value;
  }

  @Nullable
  private static LocalDate toLocalDate(@Nullable Date date) {
    if (date == null) return null;
    // A Timestamp gives the date of its own local date-time. Other dates go through their instant
    // in the system default zone.
    if (date instanceof Timestamp) return ((Timestamp) date).toLocalDateTime().toLocalDate();
    return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  @Nullable
  private static List<String> labels(@Nullable Collection<?> labels) {
    if (labels == null || labels.isEmpty()) return null;
    List<String> texts = new ArrayList<>();
    for (Object label : labels) {
      // A Label gives its text and anything else gives String.valueOf, so a null element becomes
      // "null".
      texts.add(label instanceof Label ? ((Label) label).getLabel() : String.valueOf(label));
    }
    return texts;
  }

  @Nullable
  private static <T> List<T> list(@Nullable Collection<T> values) {
    // Returns a new list, so later changes to the source collection do not reach the update.
    return values == null || values.isEmpty() ? null : new ArrayList<>(values);
  }
}
