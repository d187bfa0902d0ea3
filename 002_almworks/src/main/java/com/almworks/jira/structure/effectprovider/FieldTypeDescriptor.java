package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FieldTypeDescriptor {

  /**
   * Called with the provider that uses this descriptor, before the other methods.
   */
  void init(@NotNull UpdateIssueEffectProvider provider);

  /**
   * When true, resolveCustomField returns a non-null field for resolved parameters.
   */
  boolean isCustomField();

  /**
   * Returns the Field object corresponding to the resolved field
   */
  @NotNull
  Field resolveField(@NotNull ResolvedParameters rp);

  /**
   * @return a {@link CustomField} object corresponding to the resolved field, or null if the field is not a custom field
   */
  @Nullable
  CustomField resolveCustomField(@NotNull ResolvedParameters rp);

  /**
   * @return a parameter that determines the custom field, or null if the field type is immutable
   */
  @Nullable
  EffectProviderParameter<CustomField> getFieldParameter();

  /**
   * @return a field ID corresponding to the field
   */
  @NotNull
  String getFieldId(@NotNull ResolvedParameters rp);

  /**
   * @return a human-readable field name corresponding to it
   */
  @NotNull
  String getFieldName(@NotNull ResolvedParameters rp);

}
