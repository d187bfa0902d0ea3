package com.almworks.jira.structure.structurefield.internalapi;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.List;

/** The built-in fields of generic items, each named after the issue field it stands for. */
public interface KnownStructureFields {
  /**
   * Each of these is built in, so its isCustomField is false.
   */
  StructureField<String> getSummaryField();

  StructureField<String> getDescriptionField();

  StructureField<ApplicationUser> getAssigneeField();

  StructureField<Long> getRemainingEstimateField();

  StructureField<Long> getOriginalEstimateField();

  StructureField<Long> getTimeSpentField();

  /**
   * A date with no time of day or zone; turning it into an instant needs the zone of a
   * StructureFieldValueContext.
   */
  StructureField<LocalDate> getDueDateField();

  StructureField<String> getEnvironmentField();

  StructureField<ApplicationUser> getReporterField();

  StructureField<Priority> getPriorityField();

  StructureField<IssueType> getIssueTypeField();

  StructureField<Project> getProjectField();

  /**
   * Fields that hold several values are typed as lists.
   */
  StructureField<List<String>> getLabelsField();

  StructureField<List<Version>> getAffectedVersionsField();

  StructureField<List<Version>> getFixVersionsField();

  StructureField<List<ProjectComponent>> getComponentsField();
}
