/*
 * Builds an action effect that ranks one issue right after or right before a neighbour issue in a
 * given rank field. The constructor keeps only ids, and apply resolves the issues again, so the
 * effect does not hold the issue objects. apply checks the rank service, the field, the issue and
 * permissions in turn, blocking on the first failure. It then registers a deferred rank call with
 * the context, and the text of that call can be changed by overriding getChangeRankExplanation.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ranks an issue directly after or before a neighbour issue in the given rank field (the 2.x
 * {@code services.generator.impl.ChangeRankEffect} on the current generator API).
 */
public class ChangeRankEffect implements ActionEffect {
  protected final GreenHopperIntegration myIntegration;
  protected final ItemResolver myItemResolver;
  private final long myIssueId;
  private final long myAfterId;
  private final long myBeforeId;
  private final long myFieldId;

  /**
   * A missing neighbour or field is stored as id 0, which apply treats as "absent".
   */
  public ChangeRankEffect(@NotNull GreenHopperIntegration integration, @NotNull ItemResolver itemResolver,
    @NotNull Issue issue, @Nullable Issue after, @Nullable Issue before, @Nullable Long fieldId)
  {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myIssueId = StructureUtil.nnl(issue.getId());
    myAfterId = after == null ? 0 : StructureUtil.nnl(after.getId());
    myBeforeId = before == null ? 0 : StructureUtil.nnl(before.getId());
    myFieldId = StructureUtil.nnl(fieldId);
  }

  @Override
  public void apply(@NotNull StructureGenerator.EffectContext context) {
    // Neighbours are resolved when apply runs, so a neighbour deleted since construction counts as
    // absent.
    final Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;
    final Issue before = myBeforeId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myBeforeId), Issue.class) : null;
    // With neither neighbour resolved, apply returns silently, without a block, yield or effect.
    if (after == null && before == null)
      return;
    final RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-rank-service"));
      return;
    }
    // A field id of 0 means no field was given and is rejected before the rank service is asked.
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
    // When both neighbours exist, only rankAfter is used and before is ignored.
    context.effect(getChangeRankExplanation(issue), () -> {
      if (after != null)
        rankService.rankAfter(StructureAuth.getUser(), myFieldId, issue, after);
      else
        rankService.rankBefore(StructureAuth.getUser(), myFieldId, issue, before);
    });
  }

  @NotNull
  protected String getChangeRankExplanation(Issue issue) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.sorter.agilerank.effect.rank", issue.getKey());
  }
}
