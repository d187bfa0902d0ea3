package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

/**
 * An effect on one issue, which is resolved again when the effect is applied; an issue deleted
 * in the meantime blocks the effect.
 */
abstract class IssueEffect implements ActionEffect {
  protected final ItemResolver myItemResolver;
  protected final IssueService myIssueService;
  protected final long myIssueId;

  public IssueEffect(ItemResolver itemResolver, IssueService issueService, long issueId) {
    myItemResolver = itemResolver;
    myIssueService = issueService;
    myIssueId = issueId;
  }

  @Override
  public void apply(@NotNull StructureGenerator.EffectContext context) {
    // The issue is resolved when the effect is applied, not when it was made, so subclasses always
    // work on the issue as it is now.
    Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
    if (issue == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    apply(issue, context);
  }

  /**
   * Called only with an issue that was resolved.
   */
  protected abstract void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context);
}
