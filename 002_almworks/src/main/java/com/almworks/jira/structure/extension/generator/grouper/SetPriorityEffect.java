/*
 * Records a priority change for one issue. When asked for update parameters, it writes the stored
 * priority id into the issue input parameters and returns a localized explanation that names the
 * issue key.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import org.jetbrains.annotations.NotNull;

class SetPriorityEffect extends UpdateIssueEffect {
  private final String myPriorityId;

  public SetPriorityEffect(ItemResolver itemResolver, IssueService issueService, long issueId, String priorityId) {
    super(itemResolver, issueService, issueId);
    myPriorityId = priorityId;
  }

  @Override
  protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
    // The id was fixed at construction. The issue is used only for its key in the explanation, and
    // the context is not used at all.
    iip.setPriorityId(myPriorityId);
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.priority", issue.getKey());
  }
}
