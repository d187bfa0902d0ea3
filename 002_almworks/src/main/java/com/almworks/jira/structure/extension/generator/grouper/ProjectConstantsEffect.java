/*
 * Base for updates that set project constants on one issue. The value function yields the
 * constants, and each must be non-null and belong to the issue's project. Otherwise the effect is
 * blocked with one of two message keys given at construction, and null is returned. When every
 * constant passes, the subclass writes them into the input parameters, and an explanation built
 * from the effect key and the issue key is returned.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.project.ProjectConstant;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

abstract class ProjectConstantsEffect<T extends ProjectConstant> extends UpdateIssueEffect {
  @NotNull
  private final La<Issue, Collection<T>> myValueFunction;
  @NotNull
  private final String myNoConstantI18nKey;
  @NotNull
  private final String myWrongProjectI18nKey;
  @NotNull
  private final String myEffectI18nKey;

  public ProjectConstantsEffect(ItemResolver itemResolver, IssueService issueService, long issueId,
    @NotNull La<Issue, Collection<T>> valueFunction, @NotNull String noConstantI18nKey,
    @NotNull String wrongProjectI18nKey, @NotNull String effectI18nKey)
  {
    super(itemResolver, issueService, issueId);
    myValueFunction = valueFunction;
    myNoConstantI18nKey = noConstantI18nKey;
    myWrongProjectI18nKey = wrongProjectI18nKey;
    myEffectI18nKey = effectI18nKey;
  }

  @Override
  protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip,
    @NotNull StructureGenerator.EffectContext context)
  {
    // The value function must not return null. The loop stops at the first failing constant, so an
    // empty collection passes and is handed to the subclass as it is.
    Collection<T> constants = myValueFunction.la(issue);
    assert constants != null;
    for (ProjectConstant constant : constants) {
      if (constant == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale(myNoConstantI18nKey));
        return null;
      }
      // For example, a constant whose project id is 10001 on an issue in project 10000 blocks with
      // the constant's name and the issue key.
      if (!Util.equals(issue.getProjectId(), constant.getProjectId())) {
        context.block(
          StructureUtil.getTextInCurrentUserLocale(myWrongProjectI18nKey, constant.getName(), issue.getKey()));
        return null;
      }
    }
    updateIssueParameters(iip, constants);
    return StructureUtil.getTextInCurrentUserLocale(myEffectI18nKey, issue.getKey());
  }

  abstract void updateIssueParameters(@NotNull IssueInputParameters iip, @NotNull Collection<T> constants);
}
