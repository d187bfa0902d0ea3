package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the structure fields of one generic item under the field configuration that applies to it.
 */
public class GenericItemFieldAccessor {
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
    return GenericItemFieldsUtil.getFieldValueWithoutValidation(myItem, field);
  }

  /** The structure fields that the item's configuration shows. */
  @SuppressWarnings("unchecked")
  @NotNull
  public <T> List<StructureField<T>> getFields() {
    List<StructureField<T>> fields = new ArrayList<>();
    for (StructureField<?> field : myStructureFieldManager.getStructureFields()) {
      if (myConfig.isFieldVisible(field)) fields.add((StructureField<T>) field);
    }
    return fields;
  }

  @Nullable
  public String getSummary() {
    return getFieldValue(myKnownStructureFields.getSummaryField());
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
