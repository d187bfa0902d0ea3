/*
 * Describes a system field identified by a fixed field id, for single-value effect providers. It
 * reports the field as not custom, adds no parameters on init, and has no custom field or field
 * parameter. resolveField looks the field up from the field manager by that id on each call.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemFieldTypeDescriptor implements FieldTypeDescriptor {
  private final FieldManager myFieldManager;
  private final String myFieldId;

  public SystemFieldTypeDescriptor(FieldManager fieldManager, String fieldId) {
    myFieldManager = fieldManager;
    myFieldId = fieldId;
  }

  @Override
  public void init(@NotNull UpdateIssueEffectProvider effectProvider) {
  }

  @Override
  public boolean isCustomField() {
    return false;
  }

  @Override
  @NotNull
  public Field resolveField(@NotNull ResolvedParameters rp) {
    return myFieldManager.getField(myFieldId);
  }

  @Nullable
  @Override
  public CustomField resolveCustomField(@NotNull ResolvedParameters rp) {
    return null;
  }

  @Override
  @Nullable
  public EffectProviderParameter<CustomField> getFieldParameter() {
    return null;
  }

  @Override
  @NotNull
  public String getFieldId(@NotNull ResolvedParameters rp) {
    return myFieldId;
  }

  @Override
  @NotNull
  public String getFieldName(@NotNull ResolvedParameters rp) {
    // The id doubles as the name; for system fields, describe in the single-value provider does
    // not add this name to the description arguments.
    return myFieldId;
  }
}
