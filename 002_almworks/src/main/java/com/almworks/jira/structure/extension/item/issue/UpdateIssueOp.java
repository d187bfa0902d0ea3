/*
 * Applies a map of field values to one issue item for the current user. It first checks that the
 * identity is a long-ID issue the helper lets that user edit. It then turns the values into Jira
 * input parameters that keep any field not supplied, fills in time-tracking parameters, and
 * validates and runs an update through IssueService. After a successful update, a "status" value
 * is applied by finding and running a workflow transition to that status. Jira validation failures
 * are appended to the caller's ErrorCollection, while bad identities or input throw
 * StructureException; an issue-updated event is reported when the epic link field or a Stagil
 * asset relation is among the keys.
 */
package com.almworks.jira.structure.extension.item.issue;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.integration.stagil.StagilIntegration;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.rest.RestUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class UpdateIssueOp {
  private final IssueManager myIssueManager;
  private final StructurePluginHelper myHelper;
  private final IssueService myIssueService;
  private final FieldManager myFieldManager;
  private final GreenHopperIntegration myAgileIntegration;
  private final IssueEventBridge myEventBridge;
  private final IssueTransitionHelper myIssueTransitionHelper;
  private final ConstantsManager myConstantsManager;
  private final StagilIntegration myStagil;

  public UpdateIssueOp(IssueManager issueManager, StructurePluginHelper helper,
    IssueService issueService, FieldManager fieldManager, GreenHopperIntegration agileIntegration, IssueEventBridge eventBridge,
    WorkflowManager workflowManager, ConstantsManager constantsManager, StagilIntegration stagilIntegration) {
    myIssueManager = issueManager;
    myHelper = helper;
    myIssueService = issueService;
    myFieldManager = fieldManager;
    myAgileIntegration = agileIntegration;
    myEventBridge = eventBridge;
    // The transition helper is built here from the workflow manager instead of being passed in,
    // and this instance is used for every transition lookup.
    myIssueTransitionHelper = new IssueTransitionHelper(workflowManager);
    myConstantsManager = constantsManager;
    myStagil = stagilIntegration;
  }

  /**
   * Jira errors from the update or the transition are copied into errors, and the method returns
   * early, which skips every later step including the event. A wrong item type, a non-long
   * identity, an issue the helper rejects or an empty status array throws instead.
   */
  public void process(ItemIdentity itemId, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    if (!"com.almworks.jira.structure:type-issue".equals(itemId.getItemType()))
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " is not an issue ID");

    if (!itemId.isLongId())
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " is not a long ID");

    long id = itemId.getLongId();
    ApplicationUser user = StructureAuth.getUser();

    MutableIssue issue = myIssueManager.getIssueObject(id);
    StructureError error = myHelper.getIssueError(issue, true);
    // Any error the helper reports stops the edit before parameters are built, and the error is
    // re-targeted at this item with a message naming the numeric id.
    if (error != null)
      throw error.forItem(itemId).withMessage("Cannot edit issue #" + id);

    Map<String, String[]> inputDataMap = RestUtil.getInputDataMap(values);
    IssueInputParameters params = createInputParameters(inputDataMap);
    // This must run after the parameters exist and before the update, because it adds entries to
    // their action parameters.
    adjustTimeTrackingParams(params, issue);

    // The field update runs before any transition, so saved field values stay in place even if the
    // transition then fails.
    ServiceResult ur = processUpdate(user, id, params);
    if (!ur.isValid()) {
      errors.addErrorCollection(ur.getErrorCollection());
      return;
    }

    // Status is not changed by the field update but by a transition, and only the first array
    // element is used: {"status": ["3", "5"]} targets status "3".
    if (inputDataMap.containsKey("status")) {
      String[] statuses = inputDataMap.get("status");
      if (statuses.length == 0)
        throw StructureErrors.INVALID_PARAMETER.withMessage("status value is not defined");
      ServiceResult tr = processTransition(user, issue, statuses[0]);
      if (!tr.isValid()) {
        errors.addErrorCollection(tr.getErrorCollection());
        return;
      }
      // After a successful transition the key is dropped, so it is not among the keys passed to
      // the Stagil check below.
      inputDataMap.remove("status");
    }

    // The epic link field id may be null, and then only a Stagil asset relation can trigger the
    // event.
    String epicLinkField = myAgileIntegration.getEpicLinkFieldId();
    if ((epicLinkField != null && inputDataMap.containsKey(epicLinkField)) || myStagil.hasStagilAssetRelation(inputDataMap.keySet()))
      myEventBridge.reportEvent(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, id, null));
  }

  /**
   * TimeTracking field is intermixed with its components - so we sometimes need to pretend they are set,
   * so the other is not reset.
   */
  private void adjustTimeTrackingParams(IssueInputParameters params, MutableIssue issue) {
    // Changes are made only when at least one estimate component is present in the submitted
    // parameters.
    Map<String, String[]> actionParameters = params.getActionParameters();
    boolean hasOriginalEstimate = actionParameters.containsKey("timetracking_originalestimate");
    boolean hasRemainingEstimate = actionParameters.containsKey("timetracking_remainingestimate");
    if (!hasOriginalEstimate && !hasRemainingEstimate) return;
    // An empty "timetracking" entry is added so the parent field is treated as supplied along with
    // its component.
    if (!actionParameters.containsKey("timetracking")) actionParameters.put("timetracking", new String[0]);
    // When both estimates are sent, none of the issue's current values needs to be carried over.
    if (hasOriginalEstimate && hasRemainingEstimate) return;
    OrderableField field = myFieldManager.getOrderableField("timetracking");
    if (field == null) return;
    HashMap fvh = new HashMap<>();
    field.populateFromIssue(fvh, issue);
    // Example: with only timetracking_originalestimate sent, keepField is
    // timetracking_remainingestimate, and it gets the issue's current remaining estimate display
    // value so the update does not reset it. If the populated value is not a TimeTrackingValue,
    // the missing component is left unset.
    String keepField = hasOriginalEstimate ? "timetracking_remainingestimate" : "timetracking_originalestimate";
    Object value = fvh.get("timetracking");
    if (value instanceof TimeTrackingSystemField.TimeTrackingValue) {
      TimeTrackingSystemField.TimeTrackingValue ttv = (TimeTrackingSystemField.TimeTrackingValue) value;
      String s = hasOriginalEstimate ? ttv.getRemainingEstimateDisplayValue() : ttv.getOriginalEstimateDisplayValue();
      actionParameters.put(keepField, new String[] {s});
    }
  }

  private IssueInputParameters createInputParameters(Map<String, String[]> inputDataMap) throws StructureException {
    IssueInputParameters params = myIssueService.newIssueInputParameters(inputDataMap);
    // Passing true here keeps fields that are absent from the map, so the empty maps used in
    // processTransition give parameters that change no field.
    params.setRetainExistingValuesWhenParameterNotProvided(true, true);
    return params;
  }

  private ServiceResult processTransition(ApplicationUser user, Issue issue, String statusId) throws StructureException {
    // An empty update is validated first, so an issue whose current field values fail validation
    // is rejected before any transition is looked up, and that validation result carries the
    // errors.
    ServiceResult requiredFieldsResult = myIssueService.validateUpdate(user, issue.getId(), createInputParameters(Collections.<String, String[]>emptyMap()));
    if (!requiredFieldsResult.isValid()) return requiredFieldsResult;
    Status status = myConstantsManager.getStatus(statusId);
    Response<ActionDescriptor> action = myIssueTransitionHelper.findTransitionAction(issue, status);
    // A failed lookup is localized for the current user and wrapped in an invalid ServiceResult,
    // so process treats it like a Jira validation error.
    if (action.isError())
      return errorResult((StructureUtil.getTextInCurrentUserLocale(action.getError())));
    IssueInputParameters params = createInputParameters(Collections.<String, String[]>emptyMap()).setStatusId(statusId);
    IssueService.TransitionValidationResult vr = myIssueService.validateTransition(user, issue.getId(), action.getValue().getId(), params);
    if (!vr.isValid()) return vr;
    // The transition runs only after its validation passes; the result is returned to process,
    // which checks isValid.
    return myIssueService.transition(user, vr);
  }

  private ServiceResult processUpdate(ApplicationUser user, Long id, IssueInputParameters params) {
    IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, id, params);
    // An invalid validation result is returned unchanged so process can copy its ErrorCollection.
    if (!vr.isValid()) return vr;
    return myIssueService.update(user, vr);
  }

  private ServiceResult errorResult(String message) {
    // The collection holds one error message, so the ServiceResultImpl built from it reports
    // itself as not valid.
    ErrorCollection errors = new SimpleErrorCollection();
    errors.addErrorMessage(message);
    return new ServiceResultImpl(errors);
  }
}
