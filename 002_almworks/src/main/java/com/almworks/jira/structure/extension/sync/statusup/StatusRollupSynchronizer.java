/*
 * Rolls issue statuses up a Structure forest: for each parent row, it reads the statuses of the
 * child issues and finds which of them comes first in the configured ordered list. It then moves
 * the parent issue to that status through a workflow transition the configuration permits.
 * Configuration goes from form fields through buildParametersFromForm into a parameter map, and
 * addFormParameters, getConfigDescription and getConfigDescriptionDetails read that map back. A
 * run goes from doSync or doResync into sync0, which builds a ProcessingData and walks the forest
 * with SyncApplier. SyncApplier picks candidate actions through SuitableActionFilter and tries
 * them in turn. migrateParameters turns older serialized parameters into the current map form,
 * using RenameMapSupplier to resolve the old class names.
 */
package com.almworks.jira.structure.extension.sync.statusup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.sync.SyncMigrationInternalUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusRollupSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer {

  /**
   * Used only to check log levels (debug, info) before building messages; the messages themselves
   * go through SyncLogger.
   */
  static final Logger logger = LoggerFactory.getLogger(StatusRollupSynchronizer.class);
  /**
   * Maps a configured state to its status id, or to null for a null entry; addFormParameters uses
   * it to build the comma-joined "statuses" form value in configured order.
   */
  private static final La<StateParams, String> STATE_STATUS_ID = new La<StateParams, String>() {
    @Override
    public String la(StateParams argument) {
      return argument == null ? null : argument.getStatusId();
    }
  };

  /**
   * Jira services injected through the constructor and held for the synchronizer's lifetime; they
   * are used both when configuration is built and shown and during sync runs.
   */
  private final WorkflowManager myWorkflowManager;
  private final IssueService myIssueService;
  private final ConstantsManager myConstantsManager;
  private final ForestService myForestService;
  private final StructurePluginHelper myHelper;
  private final IssueTypeSchemeManager myIssueTypeSchemeManager;
  private final WorkflowSchemeManager myWorkflowSchemeManager;

  /**
   * Built lazily on first use and then reused for every call to migrateParameters.
   */
  private final RenameMapSupplier myMigrationRenameMapSupplier = new RenameMapSupplier();

  public StatusRollupSynchronizer(StructureComponents structureComponents, WorkflowManager workflowManager,
                                  IssueService issueService, ConstantsManager constantsManager, ForestService forestService,
                                  StructurePluginHelper helper, IssueTypeSchemeManager issueTypeSchemeManager,
                                  WorkflowSchemeManager workflowSchemeManager)
  {
    super(structureComponents);
    myWorkflowManager = workflowManager;
    myIssueService = issueService;
    myConstantsManager = constantsManager;
    myForestService = forestService;
    myHelper = helper;
    myIssueTypeSchemeManager = issueTypeSchemeManager;
    myWorkflowSchemeManager = workflowSchemeManager;
  }

  public String toString() {
    return "StatusRollupSynchronizer";
  }

  public boolean isAvailable() {
    return true;
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  /**
   * castParameters may yield null for unusable input; callers treat a null result as "no valid
   * configuration".
   */
  private StatusRollupSyncParams getStatusRollupSyncParams(Object parameters) {
    Map<String, Object> map = castParameters(parameters);
    return map == null ? null : new StatusRollupSyncParams(map);
  }

  /**
   * Produces the label followed by the configured status names in brackets, in configured order.
   * Statuses that ConstantsManager no longer knows are left out without any notice. sep.next()
   * supplies the separator placed before each name.
   */
  public String getConfigDescription(Object parameters) {
    StatusRollupSyncParams p = getStatusRollupSyncParams(parameters);
    StringBuilder b = new StringBuilder();
    b.append(getText("s.ext.sync.statusup.label"));
    if (p != null) {
      b.append(" (");
      List<StateParams> states = p.getStates();
      Iterator<String> sep = Util.COMMA_SEPARATOR.iterator();
      for (StateParams state : states) {
        Status status = myConstantsManager.getStatus(state.getStatusId());
        if (status != null)
          b.append(sep.next()).append(status.getNameTranslation());
      }
      b.append(")");
    }
    return b.toString();
  }

  /**
   * Detail lines come in a fixed order: projects, issue types, one line per configured status,
   * then resolution. Each status line carries its 1-based position in the configured list. Skipped
   * entries still use up a number, so if the second status was deleted from Jira the lines read 1
   * and 3.
   */
  public List<String> getConfigDescriptionDetails(Object parameters) {
    StatusRollupSyncParams p = getStatusRollupSyncParams(parameters);
    if (p == null)
      return Collections.emptyList();
    List<String> r = new ArrayList<String>();
    if (p.isApplicableToAllProjects())
      r.add(getText("s.ext.sync.statusup.conf.projects.all"));
    else {
      List<Long> projectIds = p.getApplicableProjects();
      List<String> names = JiraFunc.PROJECT_NAME.apply(JiraFunc.ID_PROJECT).arrayList(projectIds);
      r.add(getText("s.ext.sync.statusup.conf.projects.some", StringUtils.join(names, ", ")));
    }
    if (p.isApplicableToAllTypes())
      r.add(getText("s.ext.sync.statusup.conf.types.all"));
    else {
      List<String> types  = p.getApplicableTypes();
      List<String> names = JiraFunc.ISSUECONSTANT_NAME_LOCAL.apply(JiraFunc.ID_ISSUETYPE).arrayList(types);
      r.add(getText("s.ext.sync.statusup.conf.types.some", StringUtils.join(names, ", ")));
    }
    List<StateParams> states = p.getStates();
    for (int i = 0; i < states.size(); i++) {
      StateParams stateParams = states.get(i);
      if (stateParams == null) continue;
      Status status = myConstantsManager.getStatus(stateParams.getStatusId());
      if (status == null) continue;
      String statusDescription = status.getNameTranslation();
      String actionsDescription = getActionsDescription(stateParams);
      r.add(getText("s.ext.sync.statusup.conf.status", i + 1, statusDescription, actionsDescription));
    }
    String resolutionId = p.getResolutionId();
    // A missing id and the id "0" both mean that no resolution was chosen; an id that no longer
    // resolves is shown as "?" followed by the raw id.
    if (resolutionId == null || "0".equals(resolutionId))
      r.add(getText("s.ext.sync.statusup.conf.resolution.default"));
    else {
      Resolution resolutionObject = myConstantsManager.getResolution(resolutionId);
      r.add(getText("s.ext.sync.statusup.conf.resolution.selected",
        resolutionObject == null ? "?" + resolutionId : resolutionObject.getNameTranslation()));
    }
    return r;
  }

  /**
   * Returns the "all" text when every transition is allowed and the "none" text for an empty list.
   * Otherwise it joins each action as name, workflow and id. Entries whose workflow or action no
   * longer exists are dropped, so a non-empty list can still give an empty string.
   */
  private String getActionsDescription(StateParams stateParams) {
    if (stateParams.isAllTransitionsAllowed())
      return getText("s.ext.sync.statusup.conf.actions.all");
    List<AllowedTransition> allowedTransitions = stateParams.getAllowedTransitions();
    if (allowedTransitions.isEmpty())
      return getText("s.ext.sync.statusup.conf.actions.none");
    StringBuilder r = new StringBuilder();
    for (AllowedTransition allowedTransition : allowedTransitions) {
      if (allowedTransition == null)
        continue;
      String workflowName = allowedTransition.getWorkflowName();
      JiraWorkflow workflow = myWorkflowManager.getWorkflow(workflowName);
      if (workflow == null)
        continue;
      ActionDescriptor action = workflow.getDescriptor().getAction(allowedTransition.getActionId());
      if (action != null) {
        if (r.length() > 0)
          r.append(", ");
        r.append(getText("s.ext.sync.statusup.conf.action", action.getName(), workflowName, action.getId()));
      }
    }
    return r.toString();
  }

  /**
   * Checks projects, types, resolution and statuses in that order; the first of these to fail adds
   * a field error and returns null at once. Types are resolved against the projects already
   * chosen. Each status reads its own "transitions-<statusId>" field: "*" allows all transitions,
   * otherwise the field is a URL-decoded list of "workflowName:actionId" entries. Bad transition
   * entries are only logged and dropped, never reported as form errors.
   */
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> formParameters,
    @NotNull JiraWebActionSupport action)
  {
    StatusRollupSyncParams r = new StatusRollupSyncParams();
    String formProjects = StructureUtil.getSingleParameter(formParameters, "projects");
    List<Project> projects = Util.getProjectsByPidQuery(formProjects, myHelper.getStructureProjectsForCurrentUser());
    if (projects.isEmpty()) {
      action.addError("projects", getText("s.ext.sync.statusup.error.noprojects"));
      return null;
    }
    // The "*" value is stored as the all-projects flag, with no id list; an explicit selection is
    // stored as the ids of the projects it resolved to.
    boolean applicableToAllProjects = "*".equals(formProjects);
    r.setApplicableToAllProjects(applicableToAllProjects);
    if (!applicableToAllProjects)
      r.setApplicableProjects(JiraFunc.PROJECT_ID.arrayList(projects));
    String formTypes = StructureUtil.getSingleParameter(formParameters, "types");
    List<IssueType> types = Util.getTypesByIdQuery(projects, formTypes, myIssueTypeSchemeManager);
    if (types.isEmpty()) {
      action.addError("types", getText("s.ext.sync.statusup.error.notypes"));
      return null;
    }
    boolean applicableToAllTypes = "*".equals(formTypes);
    r.setApplicableToAllTypes(applicableToAllTypes);
    if (!applicableToAllTypes)
      r.setApplicableTypes(JiraFunc.ISSUECONSTANT_ID.arrayList(types));
    // An empty resolution field leaves the resolution unset, which the description treats as the
    // default.
    String formResolution = StructureUtil.nn(StructureUtil.getSingleParameter(formParameters, "resolution"));
    if (formResolution.length() > 0) {
      Resolution resolution = myConstantsManager.getResolution(formResolution);
      if (resolution == null) {
        action.addError("resolution", getText("s.ext.sync.statusup.error.badresolution"));
        return null;
      }
      r.setResolutionId(formResolution);
    }

    String formStatuses = StructureUtil.getSingleParameter(formParameters, "statuses");
    List<Status> statuses = Util.decodeList(formStatuses, JiraFunc.ID_STATUS);
    if (statuses.isEmpty()) {
      action.addError("statuses", getText("s.ext.sync.statusup.error.nostatuses"));
      return null;
    }
    // Only workflows used by the chosen projects and types are keyed by name here, so a transition
    // that names any other workflow is rejected below.
    Map<String,JiraWorkflow> workflowMap = JiraFunc.WORKFLOW_NAME.hashMap(Util
      .getWorkflows(projects, types, myWorkflowSchemeManager, myWorkflowManager));
    List<StateParams> stateParams = new ArrayList<StateParams>(statuses.size());
    for (Status status : statuses) {
      String formTransitions = StructureUtil.getSingleParameter(formParameters, "transitions-" + status.getId());
      StateParams p = new StateParams();
      p.setStatusId(status.getId());
      boolean allTransitionsAllowed = "*".equals(formTransitions);
      p.setAllTransitionsAllowed(allTransitionsAllowed);
      if (!allTransitionsAllowed) {
        List<String> transitions = Util.decodeList(formTransitions, Util.URL_DECODE);
        List<AllowedTransition> tlist = new ArrayList<AllowedTransition>();
        for (String transition : transitions) {
          // lastIndexOf splits at the final colon, so a workflow name that contains ':' stays
          // whole; "A:B:31" gives workflow "A:B" and action 31.
          int k = transition.lastIndexOf(':');
          if (k < 0) {
            logger.warn(this + ": got invalid transition value [" + transition + "]");
            continue;
          }
          String workflowName = transition.substring(0, k);
          JiraWorkflow workflow = workflowMap.get(workflowName);
          if (workflow == null) {
            logger.warn(this + ": got invalid transition value [" + transition + "]: no workflow [" + workflowName + "]");
            continue;
          }
          // A non-numeric action becomes -1 through the default and is rejected by the negative
          // check.
          int actionId = StructureUtil.iv(transition.substring(k + 1), -1);
          if (actionId < 0) {
            logger.warn(this + ": got invalid transition value [" + transition + "]: invalid action [" + actionId + "]");
            continue;
          }
          // The action must still exist in that workflow's descriptor, so a stale id from an old
          // form is dropped.
          if (workflow.getDescriptor().getAction(actionId) == null) {
            logger.warn(this + ": got invalid transition value [" + transition + "]: action [" + actionId + "] is missing");
            continue;
          }
          tlist.add(new AllowedTransition(workflowName, actionId));
        }
        p.setAllowedTransitions(tlist);
      }
      stateParams.add(p);
    }
    r.setStates(stateParams);
    // Returns null when the action holds any error at all, including errors added to it before
    // this method was called.
    if (action.hasAnyErrors())
      return null;
    return r.toMap();
  }

  /**
   * A new configuration starts with all projects and all issue types selected.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    params.put("projects", "*");
    params.put("types", "*");
  }

  /**
   * Reverses buildParametersFromForm so an existing configuration can be edited. Workflow names
   * are URL-encoded, which matches the decode step so that names with ',' or ':' still split
   * correctly. The resolution entry may be null when none is set.
   */
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    StatusRollupSyncParams params = getStatusRollupSyncParams(syncParams);
    if (params == null) return;
    formParams.put("projects", params.isApplicableToAllProjects() ? "*"
      : StringUtils.join(params.getApplicableProjects(), ','));
    formParams.put("types", params.isApplicableToAllTypes() ? "*"
      : StringUtils.join(params.getApplicableTypes(), ','));
    formParams.put("resolution", params.getResolutionId());
    List<StateParams> states = params.getStates();
    formParams.put("statuses", StringUtils.join(STATE_STATUS_ID.arrayList(states), ','));
    for (StateParams stateParams : states) {
      if (stateParams.isAllTransitionsAllowed()) {
        formParams.put("transitions-" + stateParams.getStatusId(), "*");
      } else {
        StringBuilder sb = new StringBuilder();
        for (AllowedTransition transition : stateParams.getAllowedTransitions()) {
          if (sb.length() > 0)
            sb.append(',');
          String workflowName = transition.getWorkflowName();
          int actionId = transition.getActionId();
          sb.append(StructureUtil.encodeURIComponent(workflowName)).append(':').append(actionId);
        }
        formParams.put("transitions-" + stateParams.getStatusId(), sb.toString());
      }
    }
  }

  /**
   * For each id in the comma-separated "statuses" value, in that order, returns the raw
   * transitions string. Empty ids and statuses with no "transitions-<id>" entry are left out.
   * LinkedHashMap keeps the order of the statuses.
   */
  public Map<String, String> getTransitionValues(Map<String, Object> params) {
    Object statuses = params.get("statuses");
    if (statuses == null)
      return Collections.emptyMap();
    LinkedHashMap<String, String> r = new LinkedHashMap<String, String>();
    for (String status : String.valueOf(statuses).split(",")) {
      if (status.length() == 0)
        continue;
      Object transitions = params.get("transitions-" + status);
      if (transitions != null)
        r.put(status, String.valueOf(transitions));
    }
    return r;
  }

  /**
   * Maps resolution id to localized name, keeping the order getResolutions returns.
   */
  public Map<String, String> getResolutionMap() {
    Collection<Resolution> resolutionObjects = myConstantsManager.getResolutions();
    return JiraFunc.ISSUECONSTANT_ID.linkedHashMap(resolutionObjects, JiraFunc.ISSUECONSTANT_NAME_LOCAL);
  }

  /**
   * A full resync passes null incremental data, and that null is what ProcessingData.create
   * receives to tell this run apart from an incremental one.
   */
  @NotNull
  public SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull ForestSource ufs) {
    return sync0(instance, null, ufs);
  }

  @NotNull
  public SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data,
          @NotNull ForestSource ufs)
  {
    return sync0(instance, data, ufs);
  }

  /**
   * Returns failure for unreadable parameters or an empty status list, and success otherwise, even
   * if no issue was changed.
   */
  @NotNull
  private SyncRunAuditEntry sync0(SyncInstance instance, IncrementalSyncData data, ForestSource ufs) {
    StatusRollupSyncParams params = getStatusRollupSyncParams(instance.getParameters());
    if (params == null)
      return failure("invalid parameters");
    // Works on the latest forest the source holds at the moment of the call.
    Forest forest = ufs.getLatest().getForest();
    ProcessingData processingData = ProcessingData
      .create(data, params, instance.getStructureId(), myForestService, forest);
    if (processingData.getStatuses().isEmpty()) {
      SyncLogger.get().warn("cannot run: no statuses are selected");
      return failure("no selected statuses");
    }
    // The visitor records each transition it performs in processingData, and the audit entry
    // reports that list. Child statuses are read fresh from each issue, so a child moved earlier
    // in the same pass counts with its new status.
    forest.visitParentChildrenUpwards(new SyncApplier(processingData));
    return success(processingData.getPerformedActions());
  }

  /**
   * Deserializes the stored bytes into the older parameter class, using the rename map so that old
   * class names resolve. It then copies the data field by field into the current parameter form. A
   * null transitions array on an old state becomes an empty list.
   */
  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    Class<Structure2xStatusRollupParameters> oldParamsClazz = Structure2xStatusRollupParameters.class;
    Structure2xStatusRollupParameters oldParameters = SyncMigrationInternalUtil.restoreStructure2xParameters(params, oldParamsClazz, myMigrationRenameMapSupplier);
    StatusRollupSyncParams r = new StatusRollupSyncParams();
    r.setApplicableToAllProjects(oldParameters.isApplicableToAllProjects());
    // The old project ids come as an array and are wrapped into a list of longs.
    r.setApplicableProjects(LongArray.create(oldParameters.getApplicableProjects()).toList());
    r.setApplicableToAllTypes(oldParameters.isApplicableToAllTypes());
    r.setApplicableTypes(oldParameters.getApplicableTypesList());
    r.setResolutionId(oldParameters.getResolutionId());
    List<Structure2xStatusRollupParameters.StateParams> oldStates = oldParameters.getStatesList();
    List<StateParams> newStates = new ArrayList<StateParams>(oldStates.size());
    for (Structure2xStatusRollupParameters.StateParams oldState : oldStates) {
      Structure2xStatusRollupParameters.AllowedTransition[] oldTransitions = oldState.getAllowedTransitions();
      List<AllowedTransition> newTransitions;
      if (oldTransitions != null) {
        newTransitions = new ArrayList<AllowedTransition>(oldTransitions.length);
        for (Structure2xStatusRollupParameters.AllowedTransition transition: oldTransitions)
          newTransitions.add(new AllowedTransition(transition.getWorkflowName(), transition.getActionId()));
      } else
        newTransitions = Collections.emptyList();
      newStates.add(new StateParams(oldState.getStatusId(), oldState.isAllTransitionsAllowed(), newTransitions));
    }
    r.setStates(newStates);
    return r.toMap();
  }

  /**
   * The same single effect text is returned whatever the parameters are.
   */
  @Nullable
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    return ImmutableList.of(getText("s.ext.sync.statusup.effect"));
  }

  /**
   * Forest visitor that does the actual rollup. It holds the run's shared ProcessingData, which
   * decides which rows need work and collects the performed actions.
   */
  private class SyncApplier implements ForestParentChildrenVisitor {
    private final ProcessingData myData;
    private final SyncLogger myLog;
    /**
     * Read once per run so that the many debug checks cost nothing when debug logging is off.
     */
    private final boolean myDebugEnabled;

    public SyncApplier(ProcessingData data) {
      myData = data;
      myLog = SyncLogger.get();
      myDebugEnabled = logger.isDebugEnabled();
    }

    /**
     * Always returns true, so the traversal covers the whole forest.
     */
    public boolean visit(Forest forest, long parent, LongList children) {
      apply(parent, children);
      return true;
    }

    /**
     * Each step returns early on failure: processing check, issue lookup and applicability, target
     * state from the children, and target status lookup. Only then is a transition attempted.
     */
    private void apply(long rowId, LongList children) {
      if (!myData.isProcessingNeeded(rowId, children)) {
        if (myDebugEnabled && !children.isEmpty())
          myLog.debug("skipping", myLog.row(rowId), ", children:", myLog.rows(children));
        return;
      }
      if (myDebugEnabled)
        myLog.debug("processing", myLog.row(rowId), ", children:", myLog.rows(children));
      Issue issue = getIssue(rowId);
      if (issue == null)
        return;
      StateParams targetState = calculateTargetState(children, issue);
      if (targetState == null)
        return;
      Status targetStatusObject = myConstantsManager.getStatus(targetState.getStatusId());
      if (targetStatusObject == null) {
        // The target state details are attached to the warning only when debug is on; otherwise an
        // empty argument array is passed.
        Object targetStateDescr = myDebugEnabled ? targetState : Util.EMPTY_OBJECTS;
        myLog.warn("Status", targetState.getStatusId(), "selected for this synchronizer does not exist",
          ", probably it was deleted from JIRA. Status for", myLog.issue(issue), "was not updated.",
          targetStateDescr);
        return;
      }
      if (myDebugEnabled)
        myLog.debug(myLog.issue(issue), "target status =", StructureUtil.debugConstant(targetStatusObject));
      apply(rowId, issue, targetState, targetStatusObject);
    }

    /**
     * Skips issues with no status or no status id, and issues already in the target status; no
     * record is made for those. Otherwise it collects the candidate actions and runs the first one
     * that succeeds. A success is recorded and the row is passed to touch on the shared data; if
     * every action fails, one warning holds the collected errors.
     */
    private void apply(long rowId, Issue issue, StateParams targetState, Status targetStatusObject) {
      Status currentStatus = issue.getStatusObject();
      if (currentStatus == null) {
        myLog.warn("cannot update", myLog.issue(issue), ": it has no status");
        return;
      }
      String currentStatusId = currentStatus.getId();
      if (currentStatusId == null) {
        if (myLog.isInfoEnabled())
          myLog.info("skipped", myLog.issue(issue), ": its status has no ID");
        return;
      }
      if (currentStatusId.equals(targetState.getStatusId())) {
        if (myDebugEnabled)
          myLog.debug("skipped", myLog.issue(issue), ": it already has status", StructureUtil.debugConstant(currentStatus));
        return;
      }
      if (myDebugEnabled)
        myLog.debug(myLog.issue(issue), "current status:", StructureUtil.debugConstant(currentStatus));
      List<ActionDescriptor> actions = findSuitableActions(issue, currentStatus, targetState, targetStatusObject);
      if (actions == null)
        return;
      if (myDebugEnabled)
        myLog.debug(myLog.issue(issue), "possible transitions: " + actions);
      Map<String,String[]> map = new HashMap<String,String[]>();
      // The resolution is sent as a transition input only when one is configured; otherwise the
      // transition screen's own handling applies.
      if (!StringUtils.isEmpty(myData.getResolutionId()))
        map.put("resolution", new String[] {myData.getResolutionId()});
      Map<ActionDescriptor,ErrorCollection> failed = new HashMap<ActionDescriptor,ErrorCollection>();
      ActionDescriptor successAction = applyActionsUntilSuccess(issue, actions, map, failed);
      if (successAction != null) {
        myData.recordAction(issue.getId(), issue.getKey(), currentStatus, successAction, targetStatusObject);
        myData.touch(rowId);
      } else {
        StringBuilder errors = getErrors(failed);
        myLog.warn("cannot transition", myLog.issue(issue), "to status", StructureUtil.debugConstant(targetStatusObject),
          errors.length() > 0 ? new Object[] {':', errors} : Util.EMPTY_OBJECTS);
      }
    }

    /**
     * Returns null when the row is not an issue, when the issue falls outside the configured
     * projects or types, or when the helper reports an error for the current user on that issue.
     */
    @Nullable
    private Issue getIssue(long rowId) {
      Issue issue = getIssueByRowId(rowId);
      if (issue == null)
        return null;
      if (!myData.isApplicableToIssue(issue)) {
        if (myDebugEnabled) {
          myLog.debug("not applicable to", myLog.issue(issue), issue.getProjectObject(),
            StructureUtil.debugConstant(issue.getIssueType()));
        }
        return null;
      }
      StructureError parentError = myHelper.getIssueError(issue, false, true);
      if (parentError != null) {
        if (myDebugEnabled)
          myLog.debug("user", myLog.username(), "has no access to", myLog.issue(issue));
        return null;
      }
      return issue;
    }

    /**
     * Tries the actions in list order, and the first one to pass both validation and transition is
     * returned. Each failure is stored in failed under its action for later reporting. A null
     * validation result counts as valid in checkResult, so the extra vr == null check is what
     * skips it.
     */
    private ActionDescriptor applyActionsUntilSuccess(Issue issue, List<ActionDescriptor> actions,
      Map<String, String[]> actionParams, Map<ActionDescriptor,ErrorCollection> failed)
    {
      for (ActionDescriptor action : actions) {
        if (myDebugEnabled)
          myLog.debug(myLog.issue(issue), "attempting", StructureUtil.debugAction(action));
        ApplicationUser user = myHelper.getUser();
        IssueService.TransitionValidationResult vr;
        vr = myIssueService.validateTransition(user, issue.getId(), action.getId(),
          myIssueService.newIssueInputParameters(actionParams));
        if (!checkResult(vr, issue, action, "validation", failed) || vr == null)
          continue;
        IssueService.IssueResult result = myIssueService.transition(user, vr);
        if (!checkResult(result, issue, action, "action", failed))
          continue;
        if (logger.isInfoEnabled()) {
          Issue newIssue = result.getIssue();
          if (newIssue == null)
            newIssue = issue;
          if (myLog.isInfoEnabled()) {
            myLog.info("successfully transitioned", myLog.issue(issue), "to status",
              StructureUtil.debugConstant(newIssue.getStatusObject()), "via action", StructureUtil.debugAction(action));
          }
        }
        return action;
      }
      return null;
    }

    /**
     * Treats a null result as passing and only logs it. An invalid result stores its error
     * collection under the action and returns false; the whatWasDoing text tells the validation
     * step apart from the transition step in the log.
     */
    private boolean checkResult(ServiceResult result, Issue issue, ActionDescriptor action,
      String whatWasDoing, Map<ActionDescriptor,ErrorCollection> failed)
    {
      if (result == null) {
        if (myDebugEnabled)
          myLog.debug(myLog.issue(issue), "no validation result");
      } else if (!result.isValid()) {
        ErrorCollection ec = result.getErrorCollection();
        failed.put(action, ec);
        if (myDebugEnabled)
          myLog.debug(myLog.issue(issue), whatWasDoing, "failed", Util.formatErrorCollection(ec));
        return false;
      }
      return true;
    }

    /**
     * Returns the state with the lowest index among the children's statuses. For example, with
     * configured order [Open, In Progress, Done] and children in In Progress and Done, the indices
     * are 1 and 2, so the target is In Progress. A child with no status, no status id or a status
     * outside the list stops the rollup with null. Rows that are not issues are ignored. If no
     * child is an issue, minimalState stays at Integer.MAX_VALUE and the size check returns null.
     */
    private StateParams calculateTargetState(LongList children, Issue issue) {
      int minimalState = Integer.MAX_VALUE;
      List<StateParams> statuses = myData.getStatuses();
      for (int i = 0, len = children.size(); i < len; i++) {
        Issue child = getIssueByRowId(children.get(i));
        if (child == null)
          continue;
        Status status = child.getStatusObject();
        if (status == null) {
          myLog.warn("cannot calculate status for", myLog.issue(issue), ": sub-issue", myLog.issue(child),
            "has no status");
          return null;
        }
        String statusId = status.getId();
        if (statusId == null) {
          if (myLog.isInfoEnabled())
            myLog.info("did not update", myLog.issue(issue), ": sub-issue", myLog.issue(child), "status", status,
              "has no ID");
          return null;
        }
        boolean stateFound = false;
        for (int j = 0, statesSize = statuses.size(); j < statesSize; j++) {
          StateParams state = statuses.get(j);
          if (statusId.equals(state.getStatusId())) {
            minimalState = Math.min(minimalState, j);
            stateFound = true;
            break;
          }
        }
        if (!stateFound) {
          if (myLog.isInfoEnabled())
            myLog.info("did not update status for", myLog.issue(issue), ": sub-issue", myLog.issue(child),
              "has status", StructureUtil.debugConstant(status), "not selected for this synchronizer");
          return null;
        }
      }
      if (minimalState >= statuses.size()) {
        if (myLog.isInfoEnabled())
          myLog.info("skipped", myLog.issue(issue), "due to internal error.", minimalState, statuses);
        return null;
      }
      return statuses.get(minimalState);
    }

    /**
     * Looks first at the actions leaving the issue's current step. Only when none of them fit does
     * it fall back to every workflow action whose result is the target step. Both lists go through
     * the same filter, and null is returned when nothing passes.
     */
    private List<ActionDescriptor> findSuitableActions(@NotNull Issue issue, @NotNull Status currentStatusObj,
      @NotNull StateParams targetState, @NotNull Status targetStatusObj)
    {
      JiraWorkflow workflow = getWorkflow(issue);
      String workflowName = workflow == null ? null : workflow.getName();
      if (workflowName == null) {
        myLog.info("workflow", workflow, "doesn't have a name");
        return null;
      }
      // A current status with no linked step means the issue does not fit this workflow's steps,
      // so the warning suggests running the sync again.
      StepDescriptor step = workflow.getLinkedStep(currentStatusObj);
      if (step == null) {
        myLog.warn("cannot update", myLog.issue(issue), "having status", StructureUtil.debugConstant(currentStatusObj),
          ": there is no step associated with that status in workflow", workflowName, '.',
          "If this issue is not in this workflow, run",
          myLog.selectBySyncMode("Resync", "another Resync", "another one-time sync"),
          "to fix this problem.");
        return null;
      }
      StepDescriptor targetStep = workflow.getLinkedStep(targetStatusObj);
      if (targetStep == null) {
        myLog.warn("cannot transition", myLog.issue(issue), "within workflow", workflowName, "to status",
          StructureUtil.debugConstant(targetStatusObj), ": there is no step associated with that status in the workflow");
        return null;
      }
      SuitableActionFilter filter = new SuitableActionFilter(targetStep, workflowName, targetState);
      List<ActionDescriptor> actions;
      actions = filter.filter(step.getActions());
      if (actions.isEmpty())
        actions = filter.filter(workflow.getActionsWithResult(targetStep));
      if (actions.isEmpty()) {
        if (myLog.isInfoEnabled())
          myLog.info("did not update", myLog.issue(issue), "to status", StructureUtil.debugConstant(targetStatusObj),
            ": no enabled transitions are available");
        return null;
      }
      return actions;
    }

    /**
     * IllegalArgumentException and WorkflowException are both logged (with the exception when
     * debug is on) and turned into null; a null workflow is also logged and gives null.
     */
    @Nullable
    private JiraWorkflow getWorkflow(Issue issue) {
      JiraWorkflow workflow = null;
      try {
        workflow = myWorkflowManager.getWorkflow(issue);
      } catch (IllegalArgumentException e) {
        myLog.warnExceptionIfDebug(e, "cannot update", myLog.issue(issue));
        return null;
      } catch (WorkflowException e) {
        myLog.warnExceptionIfDebug(e, "cannot update", myLog.issue(issue));
        return null;
      }
      if (workflow == null) {
        myLog.warn("cannot update", myLog.issue(issue), ": cannot retrieve workflow for this issue");
        return null;
      }
      return workflow;
    }

    /**
     * Stays empty unless info logging is on. When more than one action failed, each entry starts
     * with a newline so that each action gets its own line.
     */
    @NotNull
    private StringBuilder getErrors(Map<ActionDescriptor,ErrorCollection> errorMap) {
      StringBuilder errors = new StringBuilder();
      if (logger.isInfoEnabled()) {
        String actionSep = errorMap.size() > 1 ? "\n" : "";
        for (Map.Entry<ActionDescriptor,ErrorCollection> e : errorMap.entrySet()) {
          errors.append(actionSep).append("action ").append(StructureUtil.debugAction(e.getKey())).append(": ");
          ErrorCollection ec = e.getValue();
          Collection<String> messages = ec == null ? null : ec.getErrorMessages();
          if (messages != null) {
            Iterator<String> sep = Util.COMMA_SEPARATOR.iterator();
            for (String msg : messages)
              errors.append(sep.next()).append(msg);
          }
        }
      }
      return errors;
    }
  }

  /**
   * Accepts an action only if its unconditional result leads to the target step and the target
   * state allows it; conditional results are not considered. A null action is rejected.
   */
  private static class SuitableActionFilter extends La<ActionDescriptor, Boolean> {
    private final StepDescriptor myTargetStep;
    private final String myWorkflowName;
    private final StateParams myTargetState;

    public SuitableActionFilter(StepDescriptor targetStep, String workflowName, StateParams targetState) {
      myTargetStep = targetStep;
      myWorkflowName = workflowName;
      myTargetState = targetState;
    }

    public Boolean la(ActionDescriptor argument) {
      if (argument == null)
        return false;
      ResultDescriptor result = argument.getUnconditionalResult();
      if (result != null && result.getStep() == myTargetStep.getId())
        return isTransitionAllowed(argument);
      else
        return false;
    }

    /**
     * Both the workflow name and the action id must match, because the same action id can exist in
     * different workflows.
     */
    private boolean isTransitionAllowed(ActionDescriptor action) {
      if (myTargetState.isAllTransitionsAllowed())
        return true;
      int id = action.getId();
      for (AllowedTransition t : myTargetState.getAllowedTransitions())
        if (myWorkflowName.equals(t.getWorkflowName()) && id == t.getActionId())
          return true;
      return false;
    }
  }

  /**
   * Maps older serialized class names, including their array descriptor forms "[L...;", to the
   * current class descriptors. This lets stored parameter bytes deserialize into the Structure2x
   * classes.
   */
  private static class RenameMapSupplier extends StrongLazyReference<Map<String, ObjectStreamClass>> {
    @Override
    protected Map<String, ObjectStreamClass> load() {
      return ImmutableMap.of(
          "com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters",
          ObjectStreamClass.lookup(Structure2xStatusRollupParameters.class),

          "com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$StateParams",
          ObjectStreamClass.lookup(Structure2xStatusRollupParameters.StateParams.class),
          "[Lcom.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$StateParams;",
          ObjectStreamClass.lookup(Structure2xStatusRollupParameters.StateParams[].class),

          "com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$AllowedTransition",
          ObjectStreamClass.lookup(Structure2xStatusRollupParameters.AllowedTransition.class),
          "[Lcom.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$AllowedTransition;",
          ObjectStreamClass.lookup(Structure2xStatusRollupParameters.AllowedTransition[].class));
    }
  }

}
