package com.almworks.jira.structure.api.planningtask;

import com.almworks.jira.structure.api.agile.Sprint;
import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects changes of a planning task's fields, made all at once by {@link #update()}. A null
 * value clears the field.
 */
public interface PlanningTaskUpdateBuilder {
  @NotNull
  PlanningTaskUpdateBuilder setSummary(@Nullable String summary);

  @NotNull
  PlanningTaskUpdateBuilder setDescription(@Nullable String description);

  @NotNull
  PlanningTaskUpdateBuilder setEnvironment(@Nullable String value);

  @NotNull
  PlanningTaskUpdateBuilder setAssignee(@Nullable ApplicationUser user);

  @NotNull
  PlanningTaskUpdateBuilder setReporter(@Nullable ApplicationUser user);

  @NotNull
  PlanningTaskUpdateBuilder setDueDate(@Nullable LocalDate date);

  /**
   * Milliseconds, e.g. one 8-hour day is 28,800,000; null clears the estimate.
   */
  @NotNull
  PlanningTaskUpdateBuilder setOriginalEstimate(@Nullable Long milliseconds);

  @NotNull
  PlanningTaskUpdateBuilder setRemainingEstimate(@Nullable Long milliseconds);

  @NotNull
  PlanningTaskUpdateBuilder setSprint(@Nullable Sprint sprint);

  @NotNull
  PlanningTaskUpdateBuilder setPriority(@Nullable Priority value);

  /**
   * Not nullable, unlike most fields: the issue type cannot be cleared.
   */
  @NotNull
  PlanningTaskUpdateBuilder setIssueType(@NotNull IssueType value);

  /**
   * Not nullable: the project cannot be cleared.
   */
  @NotNull
  PlanningTaskUpdateBuilder setProject(@NotNull Project value);

  /**
   * Null clears all labels.
   */
  @NotNull
  PlanningTaskUpdateBuilder setLabels(@Nullable List<String> value);

  /**
   * Null clears the list of versions.
   */
  @NotNull
  PlanningTaskUpdateBuilder setAffectedVersions(@Nullable List<Version> value);

  @NotNull
  PlanningTaskUpdateBuilder setFixVersions(@Nullable List<Version> value);

  /**
   * Null clears the list of components.
   */
  @NotNull
  PlanningTaskUpdateBuilder setComponents(@Nullable List<ProjectComponent> value);

  /** Custom field values: the field must be of the setter's type. */
  @NotNull
  PlanningTaskUpdateBuilder setTextCustomFieldValue(@Nullable String value, @NotNull CustomField customField);

  /**
   * A Date carries a time of day; for a field that holds only a date, use setDateCustomFieldValue
   * with a LocalDate.
   */
  @NotNull
  PlanningTaskUpdateBuilder setDateTimeCustomFieldValue(@Nullable Date value, @NotNull CustomField customField);

  /**
   * Number fields take a Double; null clears the value.
   */
  @NotNull
  PlanningTaskUpdateBuilder setNumberCustomFieldValue(@Nullable Double value, @NotNull CustomField customField);

  @NotNull
  PlanningTaskUpdateBuilder setDateCustomFieldValue(@Nullable LocalDate value, @NotNull CustomField customField);

  @NotNull
  PlanningTaskUpdateBuilder setLabelsCustomFieldValue(@Nullable List<String> value, @NotNull CustomField customField);

  @NotNull
  PlanningTaskUpdateBuilder setProjectCustomFieldValue(@Nullable Project value, @NotNull CustomField customField);

  @NotNull
  PlanningTaskUpdateBuilder setSingleVersionCustomFieldValue(@Nullable Version value, @NotNull CustomField customField);

  @NotNull
  PlanningTaskUpdateBuilder setMultiVersionCustomFieldValue(@Nullable List<Version> value, @NotNull CustomField customField);

  @NotNull
  PlanningTaskUpdateBuilder setSingleUserCustomFieldValue(@Nullable ApplicationUser value, @NotNull CustomField customField);

  /**
   * Applies all collected changes; a StructureException reports that the task could not be
   * updated.
   */
  void update() throws StructureException;
}
