/*
 * Supplies effects that move an issue to a target status through a workflow transition rather than
 * a plain field edit. resolve returns no effect when the issue already has the target status.
 * Otherwise it finds a transition action, optionally checking screens, and builds input parameters
 * carrying an optional resolution. It then validates the transition with IssueService, adds the
 * notification flag to the validation result, and returns an effect whose apply runs the
 * transition and whose undo moves back to the current status. A private parameter type reads the
 * screen check flag, which defaults to true.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.IssueConstantParameter;
import com.almworks.jira.structure.extension.item.issue.IssueTransitionHelper;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusEffectProvider extends SingleValueEffectProvider<Status> {
  /**
   * Both keys are used when resolving parameters and again when building the undo effect.
   */
  public static final String RESOLUTION_PARAM = "resolution";
  public static final String SCREEN_CHECK_PARAM = "screenCheck";

  private final IssueTransitionHelper myIssueTransitionHelper;
  private final StructurePluginHelper myHelper;
  private final EffectProviderParameter<Status> myStatusParameter;
  private final EffectProviderParameter<Resolution> myResolutionParameter;
  private final EffectProviderParameter<Boolean> myScreenCheckParameter;

  public StatusEffectProvider(EffectProviderHelper providerHelper, WorkflowManager workflowManager,
      StructurePluginHelper helper, ConstantsManager constantsManager, IssueWorkflowManager issueWorkflowManager) {
    super(providerHelper, providerHelper.field(IssueFieldConstants.STATUS));
    myIssueTransitionHelper = new IssueTransitionHelper(workflowManager, issueWorkflowManager);
    myHelper = helper;
    // The status and resolution parameters look their ids up through ConstantsManager and report
    // the given error key when no constant is found.
    myStatusParameter = addParameter(new IssueConstantParameter<>("status", "s.ext.effect.error.no-status", constantsManager::getStatus));
    myResolutionParameter = addParameter(new IssueConstantParameter<>(RESOLUTION_PARAM, "s.ext.effect.error.no-resolution", constantsManager::getResolution));
    myScreenCheckParameter = addParameter(new ScreenCheckParameter());
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    Status sourceStatus = issue.getStatus();
    Status targetStatus = resolvedParameters.get(myStatusParameter);
    // Statuses are matched by id. If either status is null, this shortcut is skipped and the
    // transition lookup decides.
    if (sourceStatus != null && targetStatus != null && Objects.equals(sourceStatus.getId(), targetStatus.getId()))
      return Response.value(null);
    // Unboxed directly: ScreenCheckParameter yields true when the flag is absent.
    boolean screenCheck = resolvedParameters.get(myScreenCheckParameter);
    Response<ActionDescriptor> action = myIssueTransitionHelper.findTransitionAction(issue, sourceStatus, targetStatus, screenCheck);
    if (action.isError()) {
      return Response.error(action.getError());
    }
    // Both statuses are dereferenced below, so a successful transition lookup is taken to mean
    // both are present.
    assert sourceStatus != null && targetStatus != null;
    // Stays null when no resolution is requested, so no extra action parameters are passed.
    Map<String, String[]> actionParameters = null;
    Resolution resolution = resolvedParameters.get(myResolutionParameter);
    if (resolution != null) {
      actionParameters = new HashMap<>();
      // The resolution id goes in as a one-element array under the "resolution" key, the shape of
      // request parameters.
      actionParameters.put(RESOLUTION_PARAM, new String[] {resolution.getId()});
    }
    IssueInputParameters iip = myProviderHelper.getIssueService().newIssueInputParameters(actionParameters);
    // Fields not supplied in these parameters keep their current values instead of being cleared
    // by the transition.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, false);
    iip.setStatusId(targetStatus.getId());
    ApplicationUser user = myHelper.getUser();
    // The validated result is rebuilt with the notification flag before it is used for the
    // transition.
    IssueService.TransitionValidationResult vr = considerSendingEmail(
      myProviderHelper.getIssueService().validateTransition(user, issue.getId(), action.getValue().getId(), iip),
      resolvedParameters.get(mySendNotificationsParameter));
    if (!vr.isValid()) {
      return Response.error(new I18nText(Util.asErrorMessage(vr.getErrorCollection())));
    }

    // The undo comes from createUndo, which reads the issue's status and resolution. The apply
    // step runs the transition with the already validated result.
    return myProviderHelper.effectResponse(
      () -> createUndo(issue, resolvedParameters),
      () -> {
        final IssueService.IssueResult ir = myProviderHelper.getIssueService().transition(user, vr);
        // Only an invalid result fails the effect; a null result is not treated as an error.
        if (ir != null && !ir.isValid()) {
          throw StructureErrors.ITEM_EDIT_DENIED.withLocalizedMessage(
                  "s.ext.gen.grouper.issuefield.block.status.no-transition",
                  sourceStatus.getNameTranslation(), targetStatus.getNameTranslation(), issue.getKey());
        }
      }
    );
  }

  /**
   * resolve here never calls the base resolution, so it does not lead to this method.
   */
  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Status value, @NotNull ResolvedParameters rp) {
    // the transition is performed by resolve()
    throw new IllegalStateException("Should never happen");
  }

  @Override
  protected Status getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getStatus();
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Status value, @NotNull ResolvedParameters rp) {
    // Builds a plain set-status effect; the resolution, screen check and notification parameters
    // are added only in createUndo.
    return CoreEffects.setIssueStatus(issue, value);
  }

  @Override
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // Restores the current status and resolution. The screen check flag is written only when it
    // was off, as false; otherwise it is omitted and defaults back to true. sendNotifications is
    // written only when it was on. For example, if screen check was on and notifications were off,
    // neither key appears in the undo.
    return new StoredEffect.Builder(CoreEffects.setIssueStatus(issue, issue.getStatus()))
      .setParameter(RESOLUTION_PARAM, issue.getResolutionId())
      .setParameter(SCREEN_CHECK_PARAM, rp.get(myScreenCheckParameter) ? null : false)
      .setParameter("sendNotifications", rp.get(mySendNotificationsParameter) ? true : null)
      .build();
  }

  @Override
  protected EffectProviderParameter<Status> getValueParameter() {
    return myStatusParameter;
  }

  private IssueService.TransitionValidationResult
  considerSendingEmail(IssueService.TransitionValidationResult tvr, Boolean sendEmail) {
    // Only relevant if we have passed validation
    if (!tvr.isValid()) return tvr;
    // Existing additional inputs are copied into a fresh map, or none when the map is null, so the
    // original result is not modified.
    Map<String, Object> additionalInputs = new HashMap<>();
    
    Map<String, Object> ai = tvr.getAdditionInputs();
    if (ai != null) additionalInputs.putAll(ai);
    // Overwrites any earlier value under this key. The issue, errors, field values holder and
    // action id are carried over unchanged.
    additionalInputs.put("sendBulkNotification", sendEmail);
    return new IssueService.TransitionValidationResult(
      tvr.getIssue(),
      tvr.getErrorCollection(),
      tvr.getFieldValuesHolder(),
      additionalInputs,
      tvr.getActionId());
  }

  /**
   * Reads the screenCheck parameter as a Boolean.
   */
  private static class ScreenCheckParameter extends AbstractParameter<Boolean> {
    protected ScreenCheckParameter() {
      super(SCREEN_CHECK_PARAM);
    }

    @Override
    public Response<Boolean> resolve(StoredEffect effect) {
      String str = getSingleParameter(effect);
      // An absent value gives true. Any string other than a case-insensitive "true" gives false,
      // so "yes" resolves to false.
      return Response.value(str == null || Boolean.parseBoolean(str));
    }
  }
}
