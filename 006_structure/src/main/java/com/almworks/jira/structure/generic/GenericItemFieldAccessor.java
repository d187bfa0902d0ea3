package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.agile.Sprint;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.memo.Memo;
import com.almworks.jira.structure.api.planningtask.PlanningTask;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the structure fields of one generic item under the field configuration that applies to it;
 * a memo or a planning task as the API shows them.
 */
public class GenericItemFieldAccessor implements Memo, PlanningTask {
  private final GenericItem myItem;
  private final StructureFieldConfig myConfig;
  private final KnownStructureFields myKnownStructureFields;
  private final StructureFieldManager myStructureFieldManager;
  private final GreenHopperIntegration myGreenHopperIntegration;

  public GenericItemFieldAccessor(GenericItem item, StructureFieldConfig config, KnownStructureFields knownStructureFields,
    StructureFieldManager structureFieldManager, GreenHopperIntegration greenHopperIntegration)
  {
    myItem = item;
    myConfig = config;
    myKnownStructureFields = knownStructureFields;
    myStructureFieldManager = structureFieldManager;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  @NotNull
  public StructureFieldConfig getConfig() {
    return myConfig;
  }

  @NotNull
  public GenericItem getItem() {
    return myItem;
  }

  /** The item's stored value of the field, as the field's type reads it. */
  @Nullable
  public <T> T getFieldValue(@NotNull StructureField<T> field) {
    // The stored value is read as is and not checked against myConfig, so a field the
    // configuration hides still returns its value.
    return GenericItemFieldsUtil.getFieldValueWithoutValidation(myItem, field);
  }

  /** The structure fields that the item's configuration shows. */
  @SuppressWarnings("unchecked")
  @NotNull
  public <T> List<StructureField<T>> getFields() {
    // Keeps the manager's order. The cast is unchecked, so elements may hold value types other
    // than the T the caller asks for.
    List<StructureField<T>> fields = new ArrayList<>();
    for (StructureField<?> field : myStructureFieldManager.getStructureFields()) {
      if (myConfig.isFieldVisible(field)) fields.add((StructureField<T>) field);
    }
    return fields;
  }

  @Override
  @Nullable
  public String getSummary() {
    // These getters read the known fields directly, whether or not the configuration shows them.
    return getFieldValue(myKnownStructureFields.getSummaryField());
  }

  @Override
  @Nullable
  public String getDescription() {
    return getFieldValue(myKnownStructureFields.getDescriptionField());
  }

  @Override
  @Nullable
  public String getEnvironment() {
    return getFieldValue(myKnownStructureFields.getEnvironmentField());
  }

  @Override
  @Nullable
  public ApplicationUser getAssignee() {
    return getFieldValue(myKnownStructureFields.getAssigneeField());
  }

  @Override
  @Nullable
  public ApplicationUser getReporter() {
    return getFieldValue(myKnownStructureFields.getReporterField());
  }

  @Override
  @Nullable
  public LocalDate getDueDate() {
    return getFieldValue(myKnownStructureFields.getDueDateField());
  }

  @Override
  @Nullable
  public Long getOriginalEstimate() {
    return getFieldValue(myKnownStructureFields.getOriginalEstimateField());
  }

  @Override
  @Nullable
  public Long getRemainingEstimate() {
    return getFieldValue(myKnownStructureFields.getRemainingEstimateField());
  }

  @Override
  @Nullable
  public Long getTimeSpent() {
    return getFieldValue(myKnownStructureFields.getTimeSpentField());
  }

  /** The value of the agile sprint field, kept as a structure field under the sprint custom field's id. */
  @Override
  @Nullable
  public Sprint getSprint() {
    // Null when the agile integration has no sprint custom field; the item then has no sprint.
    CustomField sprintField = myGreenHopperIntegration.getSprintCustomField();
    // The structure field is found by the custom field's id; when there is none, the sprint is
    // null.
    StructureField<?> field = sprintField == null ? null : myStructureFieldManager.getStructureField(sprintField.getId());
    Object value = field == null ? null : getFieldValue(field);
    // A stored value of any other type counts as no sprint instead of failing a cast.
    return value instanceof Sprint ? (Sprint) value : null;
  }

  @Nullable
  public Project getProject() {
    return getFieldValue(myKnownStructureFields.getProjectField());
  }

  @Nullable
  public IssueType getIssueType() {
    return getFieldValue(myKnownStructureFields.getIssueTypeField());
  }
}
