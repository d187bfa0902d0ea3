/*
 * Applies a stored effect that changes an issue's components. The superclass turns ids into
 * components through keyToValue, backed by the component manager. validate rejects missing
 * components and components from another project. updateIssue writes the final id array. Ids with
 * no component are described by a localized message that carries the id.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.ProjectConstant;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentsEffectProvider extends ProjectConstantEffectProvider<ProjectComponent> {
  private final ProjectComponentManager myProjectComponentManager;

  /**
   * Builds a move effect from one component to another under this provider's key. A null component
   * is passed on as a null id.
   */
  public static StoredEffect moveEffect(Issue issue, ProjectComponent oldComponent, ProjectComponent newComponent) {
    return moveEffect("com.almworks.jira.structure:components-effect-provider", issue, null,
      oldComponent == null ? null : oldComponent.getId(),
      newComponent == null ? null : newComponent.getId());
  }

  public ComponentsEffectProvider(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager,
    ProjectComponentManager projectComponentManager)
  {
    super(itemResolver, issueService, field("components", fieldManager), "s.ext.effect.error.no-component");
    myProjectComponentManager = projectComponentManager;
  }

  @Override
  protected void updateIssue(IssueInputParameters iip, Long[] values, Field field) {
    // The array replaces the whole components value, not individual entries.
    iip.setComponentIds(values);
  }

  @Override
  @NotNull
  protected Collection<ProjectComponent> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    return issue.getComponents();
  }

  @Override
  @Nullable
  protected ProjectComponent keyToValue(@NotNull Long key) {
    // Returns null when no component has this id, which validate later reports as a null entry.
    return myProjectComponentManager.getProjectComponent(key);
  }

  @Override
  @NotNull
  protected String describeUnknownValue(@NotNull Long key) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.component", key);
  }

  @Override
  @Nullable
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<ProjectComponent> values,
    @NotNull Collection<ProjectComponent> oldValues, @NotNull ResolvedParameters rp)
  {
    // Stops at the first failing component. A null entry gives the no-component message. A
    // component whose project id differs from the issue's, for example an issue in project 10000
    // and a component of 10001, gives the cross-project message naming the component and the issue
    // key.
    for (ProjectConstant component : values) {
      if (component == null)
        return new I18nText("s.ext.gen.grouper.issuefield.block.no-component");
      else if (!Util.equals(issue.getProjectId(), component.getProjectId()))
        return new I18nText("s.ext.gen.grouper.issuefield.block.component-project", component.getName(), issue.getKey());
    }
    // Null means every component passed the checks.
    return null;
  }
}
