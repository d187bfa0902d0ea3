/*
 * Provides the common part of multi-value providers whose values are Jira project constants, such
 * as versions, keyed by numeric ID. Keys are parsed as longs, and values map back to their ID and
 * name. keysToEffect builds the update-issue effect through the provider helper. Subclasses add
 * only updateIssue, which writes the chosen IDs into the issue input for their field.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.FieldTypeDescriptor;
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.ProjectConstant;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for multi-value effect providers which operate on {@link
 * com.atlassian.jira.project.ProjectConstant} instances.
 */
public abstract class ProjectConstantEffectProvider<V extends ProjectConstant> extends MultiValueEffectProvider<Long, V> {
  public ProjectConstantEffectProvider(EffectProviderHelper providerHelper, FieldTypeDescriptor fieldTypeDescriptor,
    String badParamI18nKey)
  {
    super(providerHelper, fieldTypeDescriptor, badParamI18nKey);
  }

  @Override
  @NotNull
  protected List<Long> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameterLong(parameters, key);
  }

  @Override
  protected @NotNull Long valueToKey(@NotNull V value) {
    return value.getId();
  }

  @Override
  protected @NotNull String valueToString(@NotNull V value) {
    return value.getName();
  }

  @Override
  @NotNull
  protected Response<Effect> keysToEffect(@NotNull Set<Long> keys, @NotNull Collection<V> newValues,
    @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    // The undo is passed as a supplier, so createUndo runs only when the helper calls it; the key
    // set is copied to an array in its iteration order before updateIssue writes it.
    return myProviderHelper.updateIssueEffect(myIssueParameter, mySendNotificationsParameter,
      myFieldTypeDescriptor, rp, () -> createUndo(issue, rp),
      iip -> updateIssue(iip, keys.toArray(new Long[0]), field));
  }

  /**
   * Implementations choose how the IDs are encoded for their field; the version custom field
   * provider sends them as strings.
   */
  protected abstract void updateIssue(IssueInputParameters iip, Long[] ids, Field field);
}
