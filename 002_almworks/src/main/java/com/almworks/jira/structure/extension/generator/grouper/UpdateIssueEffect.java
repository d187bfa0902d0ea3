package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

/**
 * An effect that updates fields of one issue: the subclass sets the new values, the update is
 * validated now and written when the context runs the effect.
 */
abstract class UpdateIssueEffect extends IssueEffect {
  /**
   * The issue id is kept by the base class, so one effect always changes the same issue.
   */
  public UpdateIssueEffect(ItemResolver itemResolver, IssueService issueService, long issueId) {
    super(itemResolver, issueService, issueId);
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    // Fresh parameters on every call, so values set in an earlier apply are never carried over.
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    // Only the parameters set by the subclass change; all other fields keep their values.
    iip.setRetainExistingValuesWhenParameterNotProvided(true);
    String explanation = updateIssueParameters(issue, iip, context);
    // A null explanation means the subclass has already blocked the effect.
    if (explanation == null) return;

    ApplicationUser user = StructureAuth.getUser();
    // Validation runs now, as the current user; the write happens only when the context runs the
    // effect.
    IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, myIssueId, iip);
    if (!vr.isValid()) {
      context.block(Util.asErrorMessage(vr.getErrorCollection()));
      return;
    }
    // A hook for subclasses to block an update that passed the host's validation but does not give
    // the wanted result.
    if (validateResult(issue, vr, context)) {
      // The lambda keeps this call's user and validation result, so it writes exactly what was
      // validated here.
      context.effect(explanation, () -> myIssueService.update(user, vr));
    }
  }

  /**
   * Sets the new values; returns the explanation shown to the user, or null after blocking.
   */
  protected abstract String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip,
    @NotNull StructureGenerator.EffectContext context);

  /**
   * By default every update that passed validation is accepted.
   */
  protected boolean validateResult(@NotNull Issue issue, @NotNull IssueService.UpdateValidationResult vr,
    @NotNull StructureGenerator.EffectContext context)
  {
    return true;
  }
}
