/*
 * Lets an effect set a project picker custom field. The value parameter resolves a Project through
 * the item resolver. The current value is compared with the new one by project id. A change is
 * written into issue input as a project id, or packed into a stored effect for the resolved custom
 * field.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.ItemResolvingParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectPickerCustomFieldEffectProvider extends SingleValueEffectProvider<Project> {
  private final EffectProviderParameter<Project> myValueParameter;

  public ProjectPickerCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(ProjectCFType.class));
    // The value parameter resolves items of the project item type under key "value", carries the
    // no-project error key, and is given Project::getName as its name function.
    myValueParameter = addParameter(new ItemResolvingParameter<>(providerHelper.getItemResolver(), "value",
      "com.almworks.jira.structure:type-project", "s.ext.effect.error.no-project", Project.class, Project::getName));
  }

  @Override
  public EffectProviderParameter<Project> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Project value, @NotNull ResolvedParameters rp) {
    // Stores the project id as text in a one-element array under the field id; a null project
    // gives a null id.
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp), new String[]{ La.stringValue().apply(value == null ? null : value.getId()) });
  }

  @Override
  protected boolean isEqualToOldValue(Project value, Project oldValue, ResolvedParameters rp) {
    // Projects compare by id, so two Project objects with the same id count as the same value.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Project::getId);
  }

  @Override
  protected Project getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // Uses the project accessor for the custom field resolved from the current parameters.
    return CustomFieldAccessors.projectAccessor(myFieldTypeDescriptor.resolveCustomField(rp)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Project value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setProjectPickerCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }
}
