package com.almworks.jira.structure.extension.item.issue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the workflow transitions of an issue's workflow: the action leading from one status to another,
 * and the statuses reachable from a status in one transition. With an {@link IssueWorkflowManager} given,
 * only the actions the current user may take count.
 */
public class IssueTransitionHelper {
  /**
   * Message arguments are the source status name, the target status name and the issue key.
   */
  private static final String NO_TRANSITION = "s.ext.gen.grouper.issuefield.block.status.no-transition";

  private final WorkflowManager myWorkflowManager;
  @Nullable
  private final IssueWorkflowManager myIssueWorkflowManager;

  public IssueTransitionHelper(WorkflowManager workflowManager) {
    // Without an IssueWorkflowManager, every matching workflow action counts as available,
    // whatever the user's rights.
    this(workflowManager, null);
  }

  public IssueTransitionHelper(WorkflowManager workflowManager, @Nullable IssueWorkflowManager issueWorkflowManager) {
    myWorkflowManager = workflowManager;
    myIssueWorkflowManager = issueWorkflowManager;
  }

  /**
   * The action moving the issue from its current status to the target status.
   */
  public Response<ActionDescriptor> findTransitionAction(@NotNull Issue issue, @Nullable Status targetStatus) {
    // No screen check here: actions that show a screen are accepted.
    return findTransitionAction(issue, issue.getStatus(), targetStatus, false);
  }

  /**
   * The action from the source to the target status; none found is an edit-denied error.
   */
  @NotNull
  public ActionDescriptor findTransitionAction(@NotNull Issue issue, @Nullable Status sourceStatus, @Nullable Status targetStatus)
    throws StructureException
  {
    Response<ActionDescriptor> action = findTransitionAction(issue, sourceStatus, targetStatus, false);
    if (action.isError()) {
      I18nText error = action.getError();
      // The lookup's message key and arguments are rethrown unchanged as an edit-denied error.
      throw StructureErrors.ITEM_EDIT_DENIED.withLocalizedMessage(error.getI18nKey(), error.getArguments());
    }
    return action.getValue();
  }

  /**
   * The first action out of the source status' step (or a global action) whose unconditional result is the
   * target status' step. With screenCheck set, actions that show a screen are not taken.
   */
  public Response<ActionDescriptor> findTransitionAction(@NotNull Issue issue, @Nullable Status sourceStatus,
    @Nullable Status targetStatus, boolean screenCheck)
  {
    // One error is built first and returned for every failure. An unknown status shows as "?".
    Response<ActionDescriptor> noTransition = Response.error(NO_TRANSITION, name(sourceStatus), name(targetStatus), issue.getKey());
    if (sourceStatus == null || targetStatus == null) return noTransition;
    JiraWorkflow workflow = myWorkflowManager.getWorkflow(issue);
    if (workflow == null) return noTransition;
    StepDescriptor targetStep = workflow.getLinkedStep(targetStatus);
    if (targetStep == null) return noTransition;
    for (ActionDescriptor action : getActions(workflow, sourceStatus)) {
      ResultDescriptor result = action.getUnconditionalResult();
      // Only the unconditional result is compared with the target step, so an action that reaches
      // the target only through a conditional result is not found.
      if (result == null || result.getStep() != targetStep.getId()) continue;
      // With screenCheck on, an action with a non-empty view is skipped.
      if (screenCheck && action.getView() != null && !action.getView().isEmpty()) continue;
      // The first available action wins: the source step's actions come before the global actions,
      // each in workflow order.
      if (isAvailable(issue, action)) return Response.value(action);
    }
    return noTransition;
  }

  /**
   * The statuses, other than the source status, that one available transition leads the issue to, in
   * workflow order.
   */
  public Response<List<Status>> collectAccessibleStatuses(@NotNull Issue issue, @Nullable Status sourceStatus) {
    // Same message key as for a missing transition, with "?" for each unknown status.
    if (sourceStatus == null) return Response.error(NO_TRANSITION, name(null), name(null), issue.getKey());
    JiraWorkflow workflow = myWorkflowManager.getWorkflow(issue);
    if (workflow == null) return Response.error(NO_TRANSITION, name(sourceStatus), name(null), issue.getKey());
    WorkflowDescriptor descriptor = workflow.getDescriptor();
    // Keyed by status id in insertion order, so each status appears once and the list keeps
    // workflow order.
    Map<String, Status> statuses = new LinkedHashMap<>();
    for (ActionDescriptor action : getActions(workflow, sourceStatus)) {
      ResultDescriptor result = action.getUnconditionalResult();
      StepDescriptor step = result == null || descriptor == null ? null : descriptor.getStep(result.getStep());
      Status status = step == null ? null : workflow.getLinkedStatusObject(step);
      // Self-transitions and statuses already found are skipped. A status is recorded only when
      // its action is available, so an unavailable action does not block a later action to the
      // same status.
      if (status == null || status.getId().equals(sourceStatus.getId()) || statuses.containsKey(status.getId())) continue;
      if (isAvailable(issue, action)) statuses.put(status.getId(), status);
    }
    return Response.value(new ArrayList<>(statuses.values()));
  }

  /**
   * The source step's own actions come first, then the global actions. A status with no linked
   * step still gets the global actions.
   */
  private List<ActionDescriptor> getActions(JiraWorkflow workflow, Status sourceStatus) {
    List<ActionDescriptor> actions = new ArrayList<>();
    StepDescriptor sourceStep = workflow.getLinkedStep(sourceStatus);
    if (sourceStep != null) actions.addAll(sourceStep.getActions());
    WorkflowDescriptor descriptor = workflow.getDescriptor();
    if (descriptor != null) actions.addAll(descriptor.getGlobalActions());
    return actions;
  }

  private boolean isAvailable(Issue issue, ActionDescriptor action) {
    // Availability is checked for the user from StructureAuth.
    return myIssueWorkflowManager == null || myIssueWorkflowManager.isValidAction(issue, action.getId(), StructureAuth.getUser());
  }

  private static String name(@Nullable Status status) {
    return status == null ? "?" : StructureUtil.nn(status.getName());
  }
}
