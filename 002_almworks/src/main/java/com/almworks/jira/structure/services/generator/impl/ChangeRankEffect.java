package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Update effect that ranks an issue directly after or before a neighbour issue in the given rank
 * field.
 */
class ChangeRankEffect implements UpdateEffect {
  protected final GreenHopperIntegration myIntegration;
  protected final ItemResolver myItemResolver;
  private final long myIssueId;
  private final long myAfterId;
  private final long myBeforeId;
  private final long myFieldId;

  public ChangeRankEffect(@NotNull GreenHopperIntegration integration, @NotNull ItemResolver itemResolver,
    @NotNull Issue issue, @Nullable Issue after, @Nullable Issue before, @Nullable Long fieldId)
  {
    myIntegration = integration;
    myItemResolver = itemResolver;
    // Ids are kept instead of issue objects, and the issues are resolved again when the effect is
    // applied. A missing neighbour is stored as 0 and a null field id becomes 0, which apply
    // rejects.
    myIssueId = StructureUtil.nnl(issue.getId());
    myAfterId = after == null ? 0 : StructureUtil.nnl(after.getId());
    myBeforeId = before == null ? 0 : StructureUtil.nnl(before.getId());
    myFieldId = StructureUtil.nnl(fieldId);
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    final Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;
    final Issue before = myBeforeId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myBeforeId), Issue.class) : null;
    // When neither neighbour can be resolved any more, the effect does nothing at all, without
    // blocking.
    if (after == null && before == null)
      return;
    final RankService rankService = myIntegration.getRankService();
    if (rankService == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-rank-service"));
      return;
    }
    if (myFieldId == 0 || !rankService.isRankField(myFieldId)) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.not-a-rank-field"));
      return;
    }
    final Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
    if (issue == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    String permError = myIntegration.checkChangeRankPermissions(issue);
    if (permError != null) {
      context.block(permError);
      return;
    }
    context.effect(getChangeRankExplanation(issue), new StructureRunnable() {
      @Override
      public void run() throws StructureException {
        // The previous neighbour wins: ranking is done after it when present, and before the next
        // neighbour only otherwise.
        if (after != null)
          rankService.rankAfter(StructureAuth.getDirectoryUser(), myFieldId, issue, after);
        else
          rankService.rankBefore(StructureAuth.getDirectoryUser(), myFieldId, issue, before);
      }
    });
  }

  @NotNull
  protected String getChangeRankExplanation(Issue issue) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.sorter.agilerank.effect.rank", issue.getKey());
  }
}
