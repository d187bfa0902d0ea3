/*
 * Rolls issue statuses up a forest: for each parent row, it takes the statuses of the child
 * issues, picks the one that comes first in a configured ordered list, and moves the parent issue
 * to that status through a permitted workflow transition. Settings travel as a parameter map read
 * into StatusRollupSyncParams. The form methods turn that map into HTML form values and back, and
 * the description methods render it as text. doSync and doResync both run sync0, which builds
 * ProcessingData and walks the forest with SyncApplier. SuitableActionFilter picks the candidate
 * transitions, and migrateParameters converts serialized older settings with the help of
 * RenameMapSupplier.
 */
package com.almworks.jira.structure.ext.sync2g.statusup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api2g.sync.IncrementalSyncData;
import com.almworks.jira.structure.api2g.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.ext.sync2g.util.SyncMigrationInternalUtil;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.WorkflowManager;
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

/**
 * Implementing Structure2xBackwardCompatibleSynchronizer is what requires migrateParameters, which
 * turns serialized Structure2xStatusRollupParameters bytes into the current map format.
 */
public class StatusRollupSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer {
  static final Logger logger = LoggerFactory.getLogger(StatusRollupSynchronizer.class);
  /**
   * Maps a StateParams to its status id and tolerates null elements. addFormParameters uses it to
   * build the comma-joined "statuses" form value in configured order.
   */
  private static final La<StateParams, String> STATE_STATUS_ID = new La<StateParams, String>() {
    public String la(StateParams x) {
      return x == null ? null : x.getStatusId();
    }
  };

  private final WorkflowManager myWorkflowManager;
  private final IssueService myIssueService;
  private final ConstantsManager myConstantsManager;
  private final ForestService myForestService;
  private final StructurePluginHelper myHelper;

  /**
   * Its load() builds the map from old serialized class names to current classes.
   * migrateParameters passes it to restoreStructure2xParameters.
   */
  private final RenameMapSupplier myMigrationRenameMapSupplier = new RenameMapSupplier();

  public StatusRollupSynchronizer(
    StructureServices structureServices, RowManager rowManager, WorkflowManager workflowManager, IssueService issueService,
    ConstantsManager constantsManager, ForestService forestService, StructurePluginHelper helper,
    SyncAuditLog auditLog)
  {
    super(structureServices, rowManager, auditLog);
    myWorkflowManager = workflowManager;
    myIssueService = issueService;
    myConstantsManager = constantsManager;
    myForestService = forestService;
    myHelper = helper;
  }

  /**
   * This text prefixes the warnings that buildParametersFromForm logs for rejected transition
   * entries.
   */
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
   * Returns null when castParameters yields null. Every caller checks for that: descriptions fall
   * back to the bare label or an empty list, form filling does nothing, and sync0 reports failure.
   */
  private StatusRollupSyncParams getStatusRollupSyncParams(Object parameters) {
    Map<String, Object> map = castParameters(parameters);
    return map == null ? null : new StatusRollupSyncParams(map);
  }

  @Override
  public String getConfigDescription(Object parameters) {
    StatusRollupSyncParams p = getStatusRollupSyncParams(parameters);
    StringBuilder b = new StringBuilder();
    b.append(getText("s.ext.sync.statusup.label"));
    if (p != null) {

      // Produces text such as "Label (Open, Done)". Statuses whose ids no longer resolve are left
      // out, and a configuration with no states still prints empty brackets.
      b.append(" (");
      List<StateParams> states = p.getStates();
      // A separator is taken only when a resolved name is appended, so deleted statuses do not
      // leave stray commas.
      Iterator<String> sep = Util.COMMA_SEPARATOR.iterator();
      for (StateParams state : states) {
        Status status = myConstantsManager.getStatusObject(state.getStatusId());
        if (status != null)
          b.append(sep.next()).append(status.getNameTranslation());
      }
      b.append(")");
    }
    return b.toString();
  }

  @Override
  public List<String> getConfigDescriptionDetails(Object parameters) {
    StatusRollupSyncParams p = getStatusRollupSyncParams(parameters);
    if(p == null)
      return Collections.emptyList();

    List<String> r = new ArrayList<String>();
    if (p.isApplicableToAllProjects()) {
      r.add(getText("s.ext.sync.statusup.conf.projects.all"));
    } else {
      List<Long> projectIds = p.getApplicableProjects();
      // Project ids are turned into project names through the composed JiraFunc lookup, one name
      // per id in stored order.
      List<String> names = JiraFunc.PROJECT_NAME.apply(JiraFunc.ID_PROJECT).arrayList(projectIds);
      // projects names are not translated
      r.add(getText("s.ext.sync.statusup.conf.projects.some", StringUtils.join(names, ", ")));
    }
    if (p.isApplicableToAllTypes()) {
      r.add(getText("s.ext.sync.statusup.conf.types.all"));
    } else {
      List<String> types = p.getApplicableTypes();
      List<String> names = JiraFunc.ISSUECONSTANT_NAME_LOCAL.apply(JiraFunc.ID_ISSUETYPE).arrayList(types);
      r.add(getText("s.ext.sync.statusup.conf.types.some", StringUtils.join(names, ", ")));
    }
    List<StateParams> states = p.getStates();
    // The index is shown 1-based because order matters: calculateTargetState picks the configured
    // status with the lowest position among the children.
    for (int i = 0, statesSize = states.size(); i < statesSize; i++) {
      StateParams stateParams = states.get(i);
      if (stateParams != null) {
        Status status = myConstantsManager.getStatusObject(stateParams.getStatusId());
        if (status != null) {
          String statusDescription = status.getNameTranslation();
          String actionsDescription = getActionsDescription(stateParams);
          r.add(getText("s.ext.sync.statusup.conf.status", i + 1, statusDescription, actionsDescription));
        }
      }
    }
    String resolutionId = p.getResolutionId();
    // Both a missing id and "0" give the default-resolution line, so "0" acts as a "no resolution
    // chosen" marker here.
    if (resolutionId != null && !"0".equals(resolutionId)) {
      Resolution resolutionObject = myConstantsManager.getResolutionObject(resolutionId);
      // A resolution id that no longer resolves is still shown, as "?" followed by the raw id, for
      // example "?7".
      r.add(getText("s.ext.sync.statusup.conf.resolution.selected", resolutionObject == null ? "?" + resolutionId : resolutionObject.getNameTranslation()));
    } else
      r.add(getText("s.ext.sync.statusup.conf.resolution.default"));
    return r;
  }

  /**
   * Returns the "all" text or the "none" text, or else a comma-joined list of transitions whose
   * workflow and action still exist. The result can be an empty string when none of the stored
   * transitions resolve.
   */
  private String getActionsDescription(StateParams stateParams) {
    if (stateParams.isAllTransitionsAllowed())
      return getText("s.ext.sync.statusup.conf.actions.all");
    List<AllowedTransition> allowedTransitions = stateParams.getAllowedTransitions();
    if (allowedTransitions.isEmpty())
      return getText("s.ext.sync.statusup.conf.actions.none");
    StringBuilder r = new StringBuilder();
    for (AllowedTransition allowedTransition : allowedTransitions) {
      if(allowedTransition == null)
        continue;
      String workflowName = allowedTransition.getWorkflowName();
      JiraWorkflow workflow = myWorkflowManager.getWorkflow(workflowName);
      if (workflow != null) {
        //noinspection unchecked
        final ActionDescriptor action = workflow.getDescriptor().getAction(allowedTransition.getActionId());
        if (action != null) {
          if (r.length() > 0)
            r.append(", ");
          r.append(getText("s.ext.sync.statusup.conf.action", action.getName(), workflowName, action.getId()));
        }
      }
    }
    return r.toString();
  }

  /**
   * Checks the form fields in order: projects, types, resolution, statuses, then per-status
   * transitions. On the first hard failure it records a field error on the action and returns
   * null. Rejected transition entries are only logged and dropped, so a status can end up with an
   * empty list, which allows no transitions.
   */
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    StatusRollupSyncParams r = new StatusRollupSyncParams();
    String formProjects = StructureUtil.getSingleParameter(formParameters, "projects");
    List<Project> projects = Util.getProjectsByPidQuery(formProjects, myHelper.getStructureProjectsForCurrentUser());
    if (projects.isEmpty()) {
      action.addError("projects", getText("s.ext.sync.statusup.error.noprojects"));
      return null;
    }
    // Only the "*" flag is stored for all projects. The resolved project list is still used below
    // to look up types and workflows.
    boolean applicableToAllProjects = "*".equals(formProjects);
    r.setApplicableToAllProjects(applicableToAllProjects);
    if (!applicableToAllProjects) {
      r.setApplicableProjects(JiraFunc.PROJECT_ID.arrayList(projects));
    }
    String formTypes = StructureUtil.getSingleParameter(formParameters, "types");
    List<IssueType> types = Util.getTypesByIdQuery(projects, formTypes);
    if (types.isEmpty()) {
      action.addError("types", getText("s.ext.sync.statusup.error.notypes"));
      return null;
    }

    // As with projects, "*" stores a flag instead of an explicit list of type ids.
    boolean applicableToAllTypes = "*".equals(formTypes);
    r.setApplicableToAllTypes(applicableToAllTypes);
    if (!applicableToAllTypes) {
      r.setApplicableTypes(JiraFunc.ISSUECONSTANT_ID.arrayList(types));
    }
    String formResolution = StructureUtil.nn(StructureUtil.getSingleParameter(formParameters, "resolution"));
    // An empty resolution value leaves the resolution unset. A non-empty value must name an
    // existing resolution or the form is rejected.
    if (formResolution.length() > 0) {
      Resolution resolution = myConstantsManager.getResolutionObject(formResolution);
      if (resolution == null) {
        action.addError("resolution", getText("s.ext.sync.statusup.error.badresolution"));
        return null;
      }
      r.setResolutionId(formResolution);
    }

    String formStatuses = StructureUtil.getSingleParameter(formParameters, "statuses");
    // Statuses are decoded from one form value, and their order here becomes the priority order
    // used during sync.
    List<Status> statuses = Util.decodeList(formStatuses, JiraFunc.ID_STATUS);
    if (statuses.isEmpty()) {
      action.addError("statuses", getText("s.ext.sync.statusup.error.nostatuses"));
      return null;
    }
    // Only workflows used by the selected projects and types can be named in transitions. Entries
    // naming any other workflow are rejected below.
    Map<String, JiraWorkflow> workflowMap = JiraFunc.WORKFLOW_NAME.hashMap(Util.getWorkflows(projects, types));
    List<StateParams> stateParams = new ArrayList<StateParams>(statuses.size());
    for (Status status : statuses) {
      // Each status has its own field, "transitions-<statusId>", holding either "*" or a list of
      // URL-encoded "workflowName:actionId" entries.
      String formTransitions = StructureUtil.getSingleParameter(formParameters, "transitions-" + status.getId());
      StateParams p = new StateParams();
      p.setStatusId(status.getId());
      boolean allTransitionsAllowed = "*".equals(formTransitions);
      p.setAllTransitionsAllowed(allTransitionsAllowed);
      if (!allTransitionsAllowed) {
        List<String> transitions = Util.decodeList(formTransitions, Util.URL_DECODE);
        List<AllowedTransition> tlist = new ArrayList<AllowedTransition>();
        for (String transition : transitions) {
          // The split uses the last colon so workflow names that contain colons survive, for
          // example "A:B:21" gives workflow "A:B" and action 21.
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
          // Any negative result, including the -1 fallback passed here, rejects the entry.
          int actionId = StructureUtil.iv(transition.substring(k + 1), -1);
          if (actionId < 0) {
            logger.warn(this + ": got invalid transition value [" + transition + "]: invalid action [" + actionId + "]");
            continue;
          }
          //noinspection unchecked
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

    // This also catches errors that were already on the action before this method ran, not just
    // the ones added above.
    if (action.hasAnyErrors())
      return null;

    return r.toMap();
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    // A new configuration starts as applicable to all projects and all issue types.
    params.put("projects", "*");
    params.put("types", "*");
  }

  @Override
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    // Rebuilds the same form keys that buildParametersFromForm reads, so a stored configuration
    // round-trips through the form.
    StatusRollupSyncParams params = getStatusRollupSyncParams(syncParams);
    if (params == null)
      return;
    formParams.put("projects", params.isApplicableToAllProjects() ? "*" : StringUtils.join(params.getApplicableProjects(), ','));
    formParams.put("types", params.isApplicableToAllTypes() ? "*" : StringUtils.join(params.getApplicableTypes(), ','));
    // The resolution may be null when none was configured.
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
          // Workflow names are encoded so that commas and colons inside a name do not break the
          // list. On submit, Util.URL_DECODE reverses the encoding.
          sb.append(encodeURIComponent(workflowName)).append(':').append(actionId);
        }
        formParams.put("transitions-" + stateParams.getStatusId(), sb.toString());
      }
    }
  }

  /**
   * Starts from StructureUtil.encodeURL, replaces every '+' with "%20", and turns the escapes for
   * ! ' ( ) ~ back into literal characters. The result follows the character set of JavaScript's
   * encodeURIComponent.
   */
  private static String encodeURIComponent(String cmp) {
    return StructureUtil.encodeURL(cmp)
      .replaceAll("\\+", "%20")
      .replaceAll("\\%21", "!")
      .replaceAll("\\%27", "'")
      .replaceAll("\\%28", "(")
      .replaceAll("\\%29", ")")
      .replaceAll("\\%7E", "~");
  }

  /**
   * Builds an ordered map from status id to its raw transitions value, following the "statuses"
   * list. Empty segments and statuses without a transitions entry are skipped, and a missing
   * "statuses" key gives an empty map. For example, "1,,3" with only "transitions-1"="*" present
   * gives {1="*"}.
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
      if (transitions == null)
        continue;
      r.put(status, String.valueOf(transitions));
    }
    return r;
  }

  /**
   * Maps resolution id to localized name, keeping the order in which ConstantsManager returns the
   * resolutions.
   */
  public Map<String, String> getResolutionMap() {
    Collection<Resolution> resolutionObjects = myConstantsManager.getResolutionObjects();
    return JiraFunc.ISSUECONSTANT_ID.linkedHashMap(resolutionObjects, JiraFunc.ISSUECONSTANT_NAME_LOCAL);
  }

  @Override
  @NotNull
  public SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull UpdatableForestSource ufs) {
    // The only difference from doSync is that no incremental data reaches ProcessingData.create.
    return sync0(instance, null, ufs);
  }

  @Override
  @NotNull
  public SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data, @NotNull UpdatableForestSource ufs) {
    return sync0(instance, data, ufs);
  }

  @NotNull
  private SyncRunAuditEntry sync0(final SyncInstance instance, IncrementalSyncData data, UpdatableForestSource ufs) {
    // Parameters are read on every run, so configuration changes apply to the next run.
    final StatusRollupSyncParams params = getStatusRollupSyncParams(instance.getParameters());
    if (params == null)
      return failure("invalid parameters");

    // Only the latest forest is read; this synchronizer changes issue statuses, not the forest.
    final Forest forest = ufs.getLatest().getForest();
    ProcessingData processingData = ProcessingData.create(data, params, instance.getStructureId(), myForestService, forest);
    // With no configured statuses, calculateTargetState would have nothing to pick, so the run is
    // reported as a failure.
    if (processingData.getStatuses().isEmpty()) {
      SyncLogger.get().warn("cannot run: no statuses are selected");
      return failure("no selected statuses");
    }
    forest.visitParentChildrenUpwards(new SyncApplier(processingData));
    // The reported result lists the transitions that ProcessingData.recordAction collected during
    // the walk.
    return success(processingData.getPerformedActions());
  }

  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    Class<Structure2xStatusRollupParameters> oldParamsClazz = Structure2xStatusRollupParameters.class;
    // The rename map lets the old class names stored in the bytes resolve to
    // Structure2xStatusRollupParameters and its nested types.
    Structure2xStatusRollupParameters oldParameters = SyncMigrationInternalUtil.restoreStructure2xParameters(params, oldParamsClazz, myMigrationRenameMapSupplier);

    StatusRollupSyncParams r = new StatusRollupSyncParams();
    r.setApplicableToAllProjects(oldParameters.isApplicableToAllProjects());
    // The old array of project ids is copied into a list through LongArray.
    r.setApplicableProjects(LongArray.create(oldParameters.getApplicableProjects()).toList());
    r.setApplicableToAllTypes(oldParameters.isApplicableToAllTypes());
    r.setApplicableTypes(oldParameters.getApplicableTypesList());
    r.setResolutionId(oldParameters.getResolutionId());

    List<Structure2xStatusRollupParameters.StateParams> oldStates = oldParameters.getStatesList();
    List<StateParams> newStates = new ArrayList<StateParams>(oldStates.size());
    for (Structure2xStatusRollupParameters.StateParams oldState : oldStates) {
      Structure2xStatusRollupParameters.AllowedTransition[] oldTransitions = oldState.getAllowedTransitions();
      List<AllowedTransition> newTransitions;
      // A null transitions array becomes an empty list. Unless all transitions were allowed, that
      // state then allows no transitions.
      if (oldTransitions != null) {
        newTransitions = new ArrayList<AllowedTransition>(oldTransitions.length);
        for (Structure2xStatusRollupParameters.AllowedTransition transition : oldTransitions)
          newTransitions.add(new AllowedTransition(transition.getWorkflowName(), transition.getActionId()));
      } else
        newTransitions = Collections.emptyList();
      newStates.add(new StateParams(oldState.getStatusId(), oldState.isAllTransitionsAllowed(), newTransitions));
    }
    r.setStates(newStates);

    return r.toMap();
  }

  @Nullable
  @Override
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    // The same single effect text is returned whatever the parameters are.
    return ImmutableList.of(getText("s.ext.sync.statusup.effect"));
  }

  /**
   * Visits each parent together with its children and applies the rollup to the parent. All run
   * state, such as which rows still need work, the resolution and the recorded actions, lives in
   * the shared ProcessingData.
   */
  private class SyncApplier implements ForestParentChildrenVisitor {
    private final ProcessingData myData;
    private final SyncLogger myLog;
    private final boolean myDebugEnabled;

    public SyncApplier(ProcessingData data) {
      myData = data;
      myLog = SyncLogger.get();
      // The debug flag is read once per run, so debug-only logging and formatting are skipped
      // cheaply inside the walk.
      myDebugEnabled = logger.isDebugEnabled();
    }

    @Override
    public boolean visit(Forest forest, long parent, LongList children) {
      apply(parent, children);
      // Returning true for every group keeps the walk going even after a row is skipped or fails.
      return true;
    }

    /**
     * Steps: check whether ProcessingData still needs this row, load an applicable and accessible
     * issue, compute the target state from the children, check that the target status still
     * exists, then try to transition. Any step that fails leaves the issue unchanged.
     */
    private void apply(long rowId, LongList children) {
      if (!myData.isProcessingNeeded(rowId, children)) {
        if (myDebugEnabled && !children.isEmpty()) {
          myLog.debug("skipping", myLog.row(rowId), ", children:", myLog.rows(children));
        }
        // element is processed or should not be processed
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

      Status targetStatusObject = myConstantsManager.getStatusObject(targetState.getStatusId());
      if (targetStatusObject == null) {
        // Full state details are logged only in debug mode; otherwise an empty argument array is
        // passed.
        Object targetStateDescr = myDebugEnabled ? targetState : Util.EMPTY_OBJECTS;
        myLog.warn("Status", targetState.getStatusId(), "selected for this synchronizer does not exist",
          ", probably it was deleted from JIRA. Status for", myLog.issue(issue), "was not updated.", targetStateDescr);
        return;
      }
      if (myDebugEnabled)
        myLog.debug(myLog.issue(issue), "target status =", StructureUtil.debugConstant(targetStatusObject));

      apply(rowId, issue, targetState, targetStatusObject);
    }

    /**
     * Skips issues that have no status, whose status has no id, or that already have the target
     * status. Otherwise it gathers candidate actions, tries them in order, and records the action
     * and marks the row only after a transition succeeds.
     */
    private void apply(long rowId, Issue issue, StateParams targetState, Status targetStatusObject) {
      final Status currentStatus = issue.getStatusObject();
      if (currentStatus == null) {
        myLog.warn("cannot update", myLog.issue(issue), ": it has no status");
        // not sure that we should really skip
        return;
      }
      final String currentStatusId = currentStatus.getId();
      if (currentStatusId == null) {
        myLog.info("skipped", myLog.issue(issue), ": its status has no ID");
        return;
      }
      if (currentStatusId.equals(targetState.getStatusId())) {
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

      Map<String, String[]> map = new HashMap<String, String[]>();
      // The "resolution" input is sent only when a resolution is configured. The same input map is
      // reused for every attempted action.
      if (!StringUtils.isEmpty(myData.getResolutionId()))
        map.put("resolution", new String[]{myData.getResolutionId()});

      // Collects the errors of each failed action so they can be included in the warning if no
      // action succeeds.
      Map<ActionDescriptor, ErrorCollection> failed = new HashMap<ActionDescriptor, ErrorCollection>();
      ActionDescriptor successAction = applyActionsUntilSuccess(issue, actions, map, failed);
      if (successAction != null) {
        myData.recordAction(issue.getId(), issue.getKey(), currentStatus, successAction, targetStatusObject);
        // Marking the row happens only after a successful transition, so failed rows are not
        // reported as touched.
        myData.touch(rowId);
      } else {
        StringBuilder errors = getErrors(failed);

        myLog.warn("cannot transition", myLog.issue(issue), "to status",
          StructureUtil.debugConstant(targetStatusObject), errors.length() > 0 ? new Object[] {':', errors} : Util.EMPTY_OBJECTS);
      }
    }

    @Nullable
    private Issue getIssue(long rowId) {
      // Rows that do not resolve to an issue are skipped here.
      Issue issue = getIssueByRowId(rowId);
      if (issue == null)
        return null;
      // The project and issue-type restrictions from the parameters are checked here, so the
      // parent must match them on its own.
      if (!myData.isApplicableToIssue(issue)) {
        if (myDebugEnabled)
          myLog.debug("not applicable to", myLog.issue(issue), issue.getProjectObject(),
            StructureUtil.debugConstant(issue.getIssueTypeObject()));
        // this rollup is not applicable to this issue
        return null;
      }
      // Any error from the helper, for example no access for the current user, makes the row be
      // skipped instead of failing the run.
      StructureError parentError = myHelper.getIssueError(issue, false);
      if (parentError != null) {
        if (myDebugEnabled)
          myLog.debug("user", myLog.username(), "has no access to", myLog.issue(issue));
        return null;
      }
      return issue;
    }

    /**
     * Tries the actions in list order and returns the first one whose validation and transition
     * both pass, or null. Each action runs at most one service call that can fail, so each action
     * has at most one entry in the failure map.
     */
    private ActionDescriptor applyActionsUntilSuccess(Issue issue, List<ActionDescriptor> actions, Map<String, String[]> actionParams, Map<ActionDescriptor, ErrorCollection> failed) {
      for (ActionDescriptor action : actions) {
        if (myDebugEnabled)
          myLog.debug(myLog.issue(issue), "attempting", StructureUtil.debugAction(action));

        // The user comes from the helper for each attempt, so validation and transition run as
        // that user.
        UserCompat user = UserCompat.from(myHelper.getUser());
        IssueService.TransitionValidationResult vr =
          myIssueService.validateTransition(user, issue.getId(), action.getId(), myIssueService.newIssueInputParameters(actionParams));
        // checkResult returns true for a null result, so the explicit null check is what stops a
        // transition call with no validation result.
        if (checkResult(vr, issue, action, "validation", failed) && vr != null) {
          IssueService.IssueResult result = myIssueService.transition(user, vr);
          if (checkResult(result, issue, action, "action", failed)) {
            if (logger.isInfoEnabled()) {
              Issue newIssue = result.getIssue();
              // Falls back to the original issue for the log line when the service returns no
              // updated issue.
              if (newIssue == null)
                newIssue = issue;
              myLog.info("successfully transitioned", myLog.issue(issue), "to status",
                StructureUtil.debugConstant(newIssue.getStatusObject()), "via action", StructureUtil.debugAction(action));
            }
            return action;
          }
        }
      }
      return null;
    }

    /**
     * Returns false and stores the errors under the action only when a result exists and is
     * invalid. A null result is logged at debug level and counts as passing.
     */
    private boolean checkResult(ServiceResult result, Issue issue, ActionDescriptor action, String whatWasDoing, Map<ActionDescriptor, ErrorCollection> failed) {
      if (result == null)
        myLog.debug(myLog.issue(issue), "no validation result");
      else if (!result.isValid()) {
        ErrorCollection ec = result.getErrorCollection();
        failed.put(action, ec);
        if (myDebugEnabled)
          myLog.debug(myLog.issue(issue), whatWasDoing, "failed", Util.formatErrorCollection(ec));
        return false;
      }
      return true;
    }

    /**
     * Returns the configured state with the lowest position found among the child issues'
     * statuses. For example, with states [Open, In Progress, Done] and children in In Progress and
     * Done, the positions are 1 and 2, so In Progress wins. Returns null, leaving the parent
     * unchanged, if any child has no status, a status without an id, or a status that is not
     * configured.
     */
    private StateParams calculateTargetState(LongList children, Issue issue) {
      int minimalState = Integer.MAX_VALUE;
      List<StateParams> statuses = myData.getStatuses();
      int len = children.size();
      for (int i = 0; i < len; i++) {
        final MutableIssue child = getIssueByRowId(children.get(i));
        // Child rows that are not issues are ignored, so they never block the rollup.
        if (child == null)
          continue;
        final Status status = child.getStatusObject();
        if (status == null) {
          myLog.warn("cannot calculate status for", myLog.issue(issue), ": sub-issue",
            myLog.issue(child), "has no status");
          return null;
        }
        final String statusId = status.getId();
        // not sure that this is possible
        if (statusId == null) {
          myLog.info("did not update", myLog.issue(issue), ": sub-issue",
            myLog.issue(child), "status", status, "has no ID");
          return null;
        }
        boolean stateFound = false;
        int statesSize = statuses.size();
        for (int j = 0; j < statesSize; j++) {
          StateParams state = statuses.get(j);
          if (statusId.equals(state.getStatusId())) {
            minimalState = Math.min(minimalState, j);
            stateFound = true;
            // The first configured match is used, so if a status id were listed twice, its earlier
            // position would count.
            break;
          }
        }
        if (!stateFound) {
          myLog.info("did not update status for", myLog.issue(issue), ": sub-issue", myLog.issue(child),
            "has status", StructureUtil.debugConstant(status), "not selected for this synchronizer");
          // a sub-issue has a status that is not configured, so the parent is left unchanged
          return null;
        }
      }

      // minimalState stays at Integer.MAX_VALUE when no child was an issue, including when the
      // children list is empty. That case lands here and is skipped.
      if (minimalState >= statuses.size()) {
        myLog.info("skipped", myLog.issue(issue), "due to internal error.", minimalState, statuses);
        return null;
      }
      StateParams targetState = statuses.get(minimalState);
      return targetState;
    }

    /**
     * Finds the workflow steps linked to the current and the target status, then keeps the current
     * step's own actions that lead to the target step and are allowed. If none qualify, it falls
     * back to the workflow's actions that result in the target step. It returns null instead of an
     * empty list when nothing is usable.
     */
    private List<ActionDescriptor> findSuitableActions(@NotNull Issue issue, @NotNull Status currentStatusObj,
      @NotNull StateParams targetState, @NotNull Status targetStatusObj)
    {
      JiraWorkflow workflow = getWorkflow(issue);
      String workflowName = workflow == null ? null : workflow.getName();
      // A null workflow also takes this branch, after getWorkflow has already logged why it could
      // not be found.
      if (workflowName == null) {
        myLog.info("workflow", workflow, "doesn't have a name");
        return null;
      }
      // An issue whose status has no step in the workflow cannot be moved. The log suggests
      // running another sync or resync to fix this.
      StepDescriptor step = workflow.getLinkedStep(currentStatusObj);
      if (step == null) {
        myLog.warn("cannot update", myLog.issue(issue), "having status", StructureUtil.debugConstant(currentStatusObj),
          ": there is no step associated with that status in workflow", workflowName, '.',
          "If this issue is not in this workflow, run", myLog.selectBySyncMode("Resync", "another Resync", "another one-time sync"), "to fix this problem.");
        return null;
      }
      StepDescriptor targetStep = workflow.getLinkedStep(targetStatusObj);
      if (targetStep == null) {
        myLog.warn("cannot transition", myLog.issue(issue), "within workflow", workflowName,
          "to status", StructureUtil.debugConstant(targetStatusObj),
          ": there is no step associated with that status in the workflow");
        return null;
      }
      List<ActionDescriptor> actions;
      SuitableActionFilter filter = new SuitableActionFilter(targetStep, workflowName, targetState);
      //noinspection unchecked
      actions = filter.filter(step.getActions());
      // Global actions are tried only when no local action fits, and they pass through the same
      // allowed-transition filter.
      if (actions.isEmpty()) {
        // no local actions, try global actions that, hopefully, lead to this step
        //noinspection unchecked
        final List<ActionDescriptor> globalActions = workflow.getActionsWithResult(targetStep);
        actions = filter.filter(globalActions);
      }
      if (actions.isEmpty()) {
        myLog.info("did not update", myLog.issue(issue), "to status", StructureUtil.debugConstant(targetStatusObj),
          ": no enabled transitions are available");
        return null;
      }
      return actions;
    }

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

    @NotNull
    private StringBuilder getErrors(Map<ActionDescriptor, ErrorCollection> errorMap) {
      StringBuilder errors = new StringBuilder();
      if (logger.isInfoEnabled()) {
        String actionSep = errorMap.size() > 1 ? "\n" : "";
        for (java.util.Map.Entry<ActionDescriptor, ErrorCollection> e : errorMap.entrySet()) {
          errors.append(actionSep).append("action ").append(StructureUtil.debugAction(e.getKey())).append(": ");
          ErrorCollection ec = e.getValue();
          Collection<String> messages = ec == null ? null : ec.getErrorMessages();
          if (messages != null) {
            Iterator<String> sep = Util.COMMA_SEPARATOR.iterator();
            for (String msg : messages) {
              errors.append(sep.next()).append(msg);
            }
          }
        }
      }
      return errors;
    }
  }

  /**
   * Predicate used through filter() in findSuitableActions. It accepts an action only if its
   * unconditional result goes to the target step and the target state permits that action.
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

    @Override
    public Boolean la(ActionDescriptor action) {
      if (action == null)
        return false;
      ResultDescriptor result = action.getUnconditionalResult();
      // Only the unconditional result is checked, so actions that reach the target step only
      // through a conditional result are not picked.
      if (result == null || result.getStep() != myTargetStep.getId())
        return false;
      return isTransitionAllowed(action);
    }

    private boolean isTransitionAllowed(ActionDescriptor action) {
      // With "all transitions allowed", every action that reaches the target step passes.
      // Otherwise the action must be listed explicitly, and an empty list accepts nothing.
      if (myTargetState.isAllTransitionsAllowed())
        return true;
      int id = action.getId();
      for (AllowedTransition t : myTargetState.getAllowedTransitions()) {
        // Both workflow name and action id must match, so an entry for an action with the same id
        // in another workflow is not accepted.
        if (myWorkflowName.equals(t.getWorkflowName()) && id == t.getActionId())
          return true;
      }
      return false;
    }
  }

  /**
   * Maps the old fully qualified class names, including the array forms written as "[L...;", to
   * stream descriptors of the Structure2x classes. restoreStructure2xParameters receives this map
   * when reading old settings.
   */
  private static class RenameMapSupplier extends StrongLazyReference<Map<String, ObjectStreamClass>> {
    @Override
    protected Map<String, ObjectStreamClass> load() {
      return ImmutableMap.of(
        "com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters", ObjectStreamClass.lookup(Structure2xStatusRollupParameters.class),
        "com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$StateParams", ObjectStreamClass.lookup(Structure2xStatusRollupParameters.StateParams.class),
        "[Lcom.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$StateParams;", ObjectStreamClass.lookup(Structure2xStatusRollupParameters.StateParams[].class),
        "com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$AllowedTransition", ObjectStreamClass.lookup(Structure2xStatusRollupParameters.AllowedTransition.class),
        "[Lcom.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters$AllowedTransition;", ObjectStreamClass.lookup(Structure2xStatusRollupParameters.AllowedTransition[].class)
      );
    }
  }
}
