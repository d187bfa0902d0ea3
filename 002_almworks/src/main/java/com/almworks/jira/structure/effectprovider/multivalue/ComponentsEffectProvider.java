/*
 * Edits an issue's Components field. Component ids are turned into components through the
 * component manager, current values come from the issue, and the chosen ids are written back with
 * setComponentIds. Before the write, validate rejects a missing component and any component whose
 * project differs from the issue's project.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.ProjectConstant;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a Components effect
 */
public class ComponentsEffectProvider extends ProjectConstantEffectProvider<ProjectComponent> {
  /**
   * Used by keyToValue to look up a component by its id.
   */
  private final ProjectComponentManager myProjectComponentManager;

  public static StoredEffect moveEffect(Issue issue, ProjectComponent from, ProjectComponent to) {
    // A null component on either side is stored as a null id; no custom field is involved.
    return moveEffect("com.almworks.jira.structure:components-effect-provider", issue, null,
        from == null ? null : from.getId(),
        to == null ? null : to.getId());
  }

  public ComponentsEffectProvider(@NotNull EffectProviderHelper providerHelper,
      @NotNull ProjectComponentManager projectComponentManager)
  {
    super(providerHelper, providerHelper.field("components"), "s.ext.effect.error.no-component");
    myProjectComponentManager = projectComponentManager;
  }

  @Override
  protected void updateIssue(IssueInputParameters iip, Long[] ids, Field field) {
    iip.setComponentIds(ids);
  }

  @NotNull
  @Override
  protected Collection<ProjectComponent> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    return issue.getComponents();
  }

  @Nullable
  @Override
  protected ProjectComponent keyToValue(@NotNull Long key) {
    // The result is nullable, and validate below rejects null entries among the new values.
    return myProjectComponentManager.getProjectComponent(key);
  }

  @NotNull
  @Override
  protected String describeUnknownValue(@NotNull Long key) {
    // The id is passed as the message argument, so the text can name the component that could not
    // be found.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.component", key);
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<ProjectComponent> newValues,
      @NotNull Collection<ProjectComponent> oldValues, @NotNull ResolvedParameters rp)
  {
    // The loop stops at the first bad component, so only one error is reported, and an empty
    // collection passes. For example, an issue in project 10 with a component from project 20
    // gives the component-project error, naming the component and the issue key.
    for (ProjectConstant constant : newValues) {
      if (constant == null)
        return new I18nText("s.ext.gen.grouper.issuefield.block.no-component");
      if (!Util.equals(issue.getProjectId(), constant.getProjectId()))
        return new I18nText("s.ext.gen.grouper.issuefield.block.component-project", constant.getName(), issue.getKey());
    }
    // Null means every new component exists and belongs to the issue's project.
    return null;
  }
}
