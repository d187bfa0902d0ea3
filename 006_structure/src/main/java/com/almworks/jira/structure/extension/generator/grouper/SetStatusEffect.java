/*
 * Describes a grouper effect that moves an issue from a source status to a target status through a
 * workflow transition. apply prepares everything up front. Equal status ids give a no-op.
 * Otherwise a transition action is found and validated for the current user, and the result either
 * blocks the effect with an error message or registers a deferred runnable that performs the
 * transition. SetStatusResult carries either an error text with no runnable, or no error and a
 * runnable.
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
import com.almworks.structure.commons.util.CommonUtil;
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
  /**
   * Either status id may be null. getStatus turns a null id into a null Status.
   */
  private final String mySourceStatusId;
  private final String myTargetStatusId;

  public SetStatusEffect(ItemResolver itemResolver, IssueService issueService, ConstantsManager constantsManager,
    IssueTransitionHelper issueTransitionHelper, StructurePluginHelper helper, long issueId, String sourceStatusId,
    String targetStatusId) {
    super(itemResolver, issueService, issueId);
    myConstantsManager = constantsManager;
    myIssueTransitionHelper = issueTransitionHelper;
    myHelper = helper;
    mySourceStatusId = sourceStatusId;
    myTargetStatusId = targetStatusId;
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    SetStatusResult result = prepareEffect(issue);
    if (result.getError() == null) {
      String explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.status",
        new Object[]{issue.getKey()});
      context.effect(explanation, result.getEffect());
    } else {
      context.block(result.getError());
    }
  }

  /**
   * A null id returns null without consulting ConstantsManager.
   */
  private Status getStatus(String statusId) {
    return statusId == null ? null : myConstantsManager.getStatus(statusId);
  }

  /**
   * Builds a failed result whose text is localized for the current user from key and params. The
   * effect is null.
   */
  private SetStatusResult error(String key, Object... params) {
    return new SetStatusResult(StructureUtil.getTextInCurrentUserLocale(key, params), null);
  }

  private SetStatusResult prepareEffect(@NotNull Issue issue) {
    // Objects.equals also treats two null ids as equal. The empty runnable lets apply report an
    // effect without transitioning the issue.
    if (Objects.equals(mySourceStatusId, myTargetStatusId)) {
      return new SetStatusResult(null, () -> {
      });
    }

    Status sourceStatus = getStatus(mySourceStatusId);
    Status targetStatus = getStatus(myTargetStatusId);
    final ActionDescriptor action;
    try {
      // The statuses passed here may be null when their ids are null. A lookup failure becomes a
      // blocking error instead of propagating.
      action = myIssueTransitionHelper.findTransitionAction(issue, sourceStatus, targetStatus);
    } catch (StructureException e) {
      return error(e.getLocalizedMessage());
    }

    // The same user is used for validation now and for the later transition inside the runnable.
    ApplicationUser user = myHelper.getUser();
    final IssueService.TransitionValidationResult vr =
      myIssueService.validateTransition(user, issue.getId(), action.getId(), createParameters(targetStatus));
    // Validation errors are collapsed into one message, and no runnable is created.
    if (!vr.isValid()) return new SetStatusResult(CommonUtil.asErrorMessage(vr.getErrorCollection()), null);
    // The transition runs only when the effect is executed, using the validated result captured
    // here. A non-null but invalid IssueResult raises ITEM_EDIT_DENIED naming both statuses and
    // the issue key. A null IssueResult is not treated as a failure.
    return new SetStatusResult(null, () -> {
      IssueService.IssueResult ir = myIssueService.transition(user, vr);
      if (ir != null && !ir.isValid())
        throw StructureErrors.ITEM_EDIT_DENIED
            .withLocalizedMessage("s.ext.gen.grouper.issuefield.block.status.no-transition",
              new Object[]{sourceStatus.getName(), targetStatus.getName(), issue.getKey()});
    });
  }

  private IssueInputParameters createParameters(Status status) {
    // Existing values are kept for every parameter not given here, so only the status id is set.
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    iip.setStatusId(status.getId());
    return iip;
  }

  /**
   * Holds the outcome of prepareEffect: an error text for blocking, or a runnable effect.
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
