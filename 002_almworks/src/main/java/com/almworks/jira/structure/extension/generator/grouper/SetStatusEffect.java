/*
 * Moves one issue from a source status to a target status by running a workflow transition. apply
 * calls prepareEffect, which finds the transition action and validates it as the current user.
 * prepareEffect returns either an error text or a deferred runnable. apply then hands the runnable
 * to the context as an effect, or blocks the context with the error. Validation happens
 * immediately, but the transition itself runs only when the runnable is invoked.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.item.issue.IssueTransitionHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class SetStatusEffect extends IssueEffect {
  private final ConstantsManager myConstantsManager;
  private final IssueTransitionHelper myIssueTransitionHelper;
  private final StructurePluginHelper myHelper;
  private final String mySourceStatusId;
  private final String myTargetStatusId;

  public SetStatusEffect(ItemResolver itemResolver, IssueService issueService, ConstantsManager constantsManager,
    IssueTransitionHelper issueTransitionHelper, StructurePluginHelper helper, long issueId, String sourceStatusId,
    String targetStatusId)
  {
    super(itemResolver, issueService, issueId);
    myConstantsManager = constantsManager;
    myIssueTransitionHelper = issueTransitionHelper;
    myHelper = helper;
    mySourceStatusId = sourceStatusId;
    myTargetStatusId = targetStatusId;
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    final SetStatusResult result = prepareEffect(issue);
    if (result.getError() == null) {
      final String explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.status", issue.getKey());
      // The transition lives inside the runnable, so building the explanation and registering the
      // runnable does not by itself change the issue.
      context.effect(explanation, result.getEffect());
    } else {
      context.block(result.getError());
    }
  }

  private Status getStatus(String statusId) {
    // A null id yields a null status without querying the constants manager.
    return statusId == null ? null : myConstantsManager.getStatus(statusId);
  }

  /**
   * Builds a failure result: the key is localized with the params and the effect is left null, so
   * apply takes the block branch.
   */
  private SetStatusResult error(String key, Object... params) {
    return new SetStatusResult(StructureUtil.getTextInCurrentUserLocale(key, params), null);
  }

  private SetStatusResult prepareEffect(@NotNull Issue issue) {
    // Equal source and target ids, including both null, leave nothing to move. A no-op runnable
    // with no error is returned, and no transition is looked up or validated.
    if (Objects.equals(mySourceStatusId, myTargetStatusId))
      return new SetStatusResult(null, () -> {});

    final Status sourceStatus = getStatus(mySourceStatusId);
    final Status targetStatus = getStatus(myTargetStatusId);

    ActionDescriptor action;
    try {
      // Failing to find a transition between the two statuses becomes an error result instead of
      // propagating out of apply.
      action = myIssueTransitionHelper.findTransitionAction(issue, sourceStatus, targetStatus);
    } catch (StructureException e) {
      return error(e.getLocalizedMessage());
    }

    // The lambda below captures this user and the validation result, so the same user who
    // validated the transition later performs it.
    final ApplicationUser user = myHelper.getUser();
    final IssueService.TransitionValidationResult vr =
      myIssueService.validateTransition(user, issue.getId(), action.getId(), createParameters(targetStatus));

    // Validation errors are folded into a single message, and the effect stays null.
    if (!vr.isValid())
      return new SetStatusResult(Util.asErrorMessage(vr.getErrorCollection()), null);
    else {
      return new SetStatusResult(null, () -> {
        final IssueService.IssueResult ir = myIssueService.transition(user, vr);
        // A null issue result is not treated as failure. Only a result that is present and not
        // valid throws ITEM_EDIT_DENIED, with the source and target status names and the issue
        // key.
        if (ir != null && !ir.isValid()) {
          throw StructureErrors.ITEM_EDIT_DENIED.withLocalizedMessage("s.ext.gen.grouper.issuefield.block.status.no-transition",
            sourceStatus.getName(), targetStatus.getName(), issue.getKey());
        }
      });
    }
  }

  /**
   * Existing values are retained for anything not provided, so the transition supplies only the
   * target status id. status must be non-null here.
   */
  private IssueInputParameters createParameters(Status status) {
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    iip.setStatusId(status.getId());
    return iip;
  }


  /**
   * Carries an error text and a runnable. On every path, prepareEffect passes null for one of
   * them. apply checks the error first.
   */
  private class SetStatusResult {
    private final String myError;
    private final RunnableE<? extends StructureException> myEffect;

    public SetStatusResult(String error, RunnableE<? extends StructureException> effect) {
      myError = error;
      myEffect = effect;
    }

    public String getError() {
      return myError;
    }

    public RunnableE<? extends StructureException> getEffect() {
      return myEffect;
    }
  }
}
