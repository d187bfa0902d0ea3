/*
 * Rolls issue statuses up a structure: each parent issue is moved, through a workflow transition,
 * to the earliest state in an ordered list of configured statuses that any of its children holds.
 * The form methods turn web form fields into StatusRollupParameters and back again. sync and
 * resync both go through sync0, which builds a per-run ProcessingData and hands a SyncApplier to
 * the forest's upward parent-children visit. For each parent, SyncApplier computes the target
 * state, picks candidate workflow actions with SuitableActionFilter, and tries them through
 * IssueService until one succeeds. Each success adds an undo line and marks the parent as updated
 * in the shared ProcessingData, so that a later visit of its own parent counts it as a changed
 * child during an incremental sync.
 */
package com.almworks.jira.structure.ext.sync.statusup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.ext.sync.AbstractBackwardsCompatibleIssueListeningSynchronizer;
import com.almworks.jira.structure.ext.sync.SyncUtil;
import com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters.AllowedTransition;
import com.almworks.jira.structure.ext.sync.statusup.StatusRollupParameters.StateParams;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.util.JiraFunc.ID_ISSUETYPE;
import static com.almworks.jira.structure.util.JiraFunc.ID_PROJECT;
import static com.almworks.jira.structure.util.JiraFunc.ID_STATUS;
import static com.almworks.jira.structure.util.JiraFunc.ISSUECONSTANT_ID;
import static com.almworks.jira.structure.util.JiraFunc.ISSUECONSTANT_NAME_LOCAL;
import static com.almworks.jira.structure.util.JiraFunc.PROJECT_ID;
import static com.almworks.jira.structure.util.JiraFunc.PROJECT_NAME;
import static com.almworks.jira.structure.util.JiraFunc.WORKFLOW_NAME;
import static com.almworks.jira.structure.util.StructureUtil.debugAction;
import static com.almworks.jira.structure.util.StructureUtil.debugConstant;
import static com.almworks.jira.structure.util.StructureUtil.username;
import static com.almworks.jira.structure.util.Util.decodeList;
import static com.almworks.jira.structure.util.Util.formatErrorCollection;
import static com.almworks.jira.structure.util.Util.iv;
import static com.almworks.jira.structure.util.Util.nn;
import static com.almworks.jira.structure.util.Util.nnl;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.cycle;

public class StatusRollupSynchronizer
    extends AbstractBackwardsCompatibleIssueListeningSynchronizer<StatusRollupParameters>
    implements StructureEditableSynchronizer
{
  private static final Logger logger = LoggerFactory.getLogger(StatusRollupSynchronizer.class);
  /**
   * The la override maps a StateParams to its status id and gives null for a null argument.
   * addFormParameters uses it to build the comma-joined "statuses" form value.
   */
  private static final La<StateParams,String> STATE_STATUS_ID = new La<StateParams,String>() {
    @Override
    public String la(StateParams argument) {
      return argument == null ? null : argument.getStatusId();
    }
  };

  private final WorkflowManager myWorkflowManager;
  private final IssueService myIssueService;
  private final ConstantsManager myConstantsManager;
  private final StructurePluginHelper myHelper;

  /**
   * The workflow, issue and constants managers serve both the description methods and the sync
   * path. The helper supplies the acting user and the projects the current user may pick.
   */
  public StatusRollupSynchronizer(StructureServices structureServices, WorkflowManager workflowManager,
    IssueService issueService, ConstantsManager constantsManager, StructurePluginHelper helper)
  {
    super(structureServices, StatusRollupParameters.class);
    myWorkflowManager = workflowManager;
    myIssueService = issueService;
    myConstantsManager = constantsManager;
    myHelper = helper;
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

  public boolean isDirectionSupported(@NotNull SyncDirection direction) {
    // Only outbound sync is supported; resync also checks the direction itself and refuses any
    // other.
    return direction == SyncDirection.OUTBOUND;
  }

  /**
   * Builds the label, then a parenthesised list of translated status names in the configured
   * order. Statuses that no longer resolve are skipped silently. Because prefix only becomes ", "
   * after the first printed name, there is no leading comma. Null parameters give the bare label.
   * If no status resolves, the result ends in "()".
   */
  public String getConfigDescription(Object parameters) {
    StatusRollupParameters p = castParameters(parameters);
    StringBuilder b = new StringBuilder();
    b.append(getText("s.ext.sync.statusup.label"));
    if (p != null) {
      b.append(" (");
      List<StateParams> states = p.getStatesList();
      String prefix = "";
      for (StateParams state : states) {
        Status status = myConstantsManager.getStatusObject(state.getStatusId());
        if (status != null) {
          b.append(prefix).append(status.getNameTranslation());
          prefix = ", ";
        }
      }
      b.append(")");
    }
    return b.toString();
  }

  /**
   * Produces one line for projects, one for types, one per resolvable status and one for the
   * resolution. Each status line carries its index i, which is its position in the rollup order,
   * so the gaps left by skipped statuses stay visible.
   */
  public List<String> getConfigDescriptionDetails(Object parameters) {
    StatusRollupParameters p = castParameters(parameters);
    if (p == null)
      return Collections.emptyList();
    ArrayList<String> r = new ArrayList<String>();
    if (p.isApplicableToAllProjects())
      r.add(getText("s.ext.sync.statusup.conf.projects.all"));
    else {
      LongList projectIds = p.getApplicableProjectsList();
      List<String> names = PROJECT_NAME.apply(ID_PROJECT).arrayList(projectIds.toList());
      r.add(getText("s.ext.sync.statusup.conf.projects.some", StringUtils.join(names, ", ")));
    }
    if (p.isApplicableToAllTypes())
      r.add(getText("s.ext.sync.statusup.conf.types.all"));
    else {
      List<String> types = p.getApplicableTypesList();
      List<String> names = ISSUECONSTANT_NAME_LOCAL.apply(ID_ISSUETYPE).arrayList(types);
      r.add(getText("s.ext.sync.statusup.conf.types.some", StringUtils.join(names, ", ")));
    }
    List<StateParams> states = p.getStatesList();
    for (int i = 0; i < states.size(); i++) {
      StateParams stateParams = states.get(i);
      if (stateParams != null) {
        Status status = myConstantsManager.getStatusObject(stateParams.getStatusId());
        if (status != null) {
          r.add(getText("s.ext.sync.statusup.conf.status", i, status.getNameTranslation(), getActionsDescription(stateParams)));
        }
      }
    }
    String resolutionId = p.getResolutionId();
    // A null id or "0" counts as no chosen resolution. An id that no longer resolves is shown as
    // "?" followed by the raw id, not dropped.
    if (resolutionId != null && !"0".equals(resolutionId)) {
      Resolution resolutionObject = myConstantsManager.getResolutionObject(resolutionId);
      r.add(getText("s.ext.sync.statusup.conf.resolution.selected", resolutionObject == null ? "?" + resolutionId : resolutionObject.getNameTranslation()));
    } else {
      r.add(getText("s.ext.sync.statusup.conf.resolution.default"));
    }
    return r;
  }

  /**
   * Returns the "all" text when every transition is allowed and the "none" text for an empty list.
   * Otherwise it lists action name, workflow and id, separated by commas, skipping entries whose
   * workflow or action no longer exists. If no entry resolves, the result is an empty string.
   */
  private String getActionsDescription(StateParams stateParams) {
    if (stateParams.isAllTransitionsAllowed()) {
      return getText("s.ext.sync.statusup.conf.actions.all");
    }
    List<AllowedTransition> allowedTransitions = stateParams.getAllowedTransitionsList();
    if (allowedTransitions.isEmpty()) {
      return getText("s.ext.sync.statusup.conf.actions.none");
    }
    StringBuilder r = new StringBuilder();
    for (AllowedTransition allowedTransition : allowedTransitions) {
      if (allowedTransition == null)
        continue;
      String workflowName = allowedTransition.getWorkflowName();
      JiraWorkflow workflow = myWorkflowManager.getWorkflow(workflowName);
      if (workflow != null) {
        ActionDescriptor action = workflow.getDescriptor().getAction(allowedTransition.getActionId());
        if (action != null) {
          if (r.length() > 0) r.append(", ");
          r.append(getText("s.ext.sync.statusup.conf.action", action.getName(), workflowName, action.getId()));
        }
      }
    }
    return r.toString();
  }

  /**
   * Validates projects, types, resolution and statuses in that order. A failure in any of these
   * adds a field error and returns null at once. Malformed transition entries are only logged and
   * dropped, not reported to the user.
   */
  @Override
  public StatusRollupParameters buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    StatusRollupParameters r = new StatusRollupParameters();

    String formProjects = StructureUtil.getSingleParameter(formParameters, "projects");
    // Projects are resolved only among those the helper offers to the current user. A query that
    // matches none of them counts as no projects.
    List<Project> projects = Util.getProjectsByPidQuery(formProjects, myHelper.getStructureProjectsForCurrentUser());
    if (projects.isEmpty()) {
      action.addError("projects", getText("s.ext.sync.statusup.error.noprojects"));
      return null;
    }
    // "*" means all projects. Otherwise only the ids of projects that actually resolved are
    // stored, so ids the user cannot see are dropped.
    r.setApplicableToAllProjects("*".equals(formProjects));
    if (!r.isApplicableToAllProjects())
      r.setApplicableProjects(LongArray.create(PROJECT_ID.arrayList(projects)).toNativeArray());

    String formTypes = StructureUtil.getSingleParameter(formParameters, "types");
    // Types are resolved against the chosen projects, so a type not used by any of them yields an
    // empty list and the error below.
    List<IssueType> types = Util.getTypesByIdQuery(projects, formTypes);
    if (types.isEmpty()) {
      action.addError("types", getText("s.ext.sync.statusup.error.notypes"));
      return null;
    }
    r.setApplicableToAllTypes("*".equals(formTypes));
    if (!r.isApplicableToAllTypes())
      r.setApplicableTypes(ISSUECONSTANT_ID.array(types));

    String formResolution = nn(StructureUtil.getSingleParameter(formParameters, "resolution"));
    // A blank resolution leaves the resolution id unset, and sync then sends no resolution. A
    // non-blank id must name an existing resolution.
    if (formResolution.length() > 0) {
      Resolution resolution = myConstantsManager.getResolutionObject(formResolution);
      if (resolution == null) {
        action.addError("resolution", getText("s.ext.sync.statusup.error.badresolution"));
        return null;
      }
      r.setResolutionId(formResolution);
    }

    String formStatuses = StructureUtil.getSingleParameter(formParameters, "statuses");
    List<Status> statuses = decodeList(formStatuses, ID_STATUS);
    if (statuses.isEmpty()) {
      action.addError("statuses", getText("s.ext.sync.statusup.error.nostatuses"));
      return null;
    }

    // The map holds only workflows used by the selected projects and types. A transition naming
    // any other workflow is rejected below.
    Map<String, JiraWorkflow> workflowMap = WORKFLOW_NAME.hashMap(Util.getWorkflows(projects, types));

    // The order of the statuses list is the rollup order: index 0 is the earliest state, and
    // calculateTargetState picks the lowest index held by any child.
    List<StateParams> params = new ArrayList<StateParams>(statuses.size());
    for (Status status : statuses) {
      // Each status has its own "transitions-<statusId>" field. "*" lets any action that reaches
      // the status be used.
      String formTransitions = StructureUtil.getSingleParameter(formParameters,"transitions-" + status.getId());
      StateParams p = new StateParams();
      p.setStatusId(status.getId());
      p.setAllTransitionsAllowed("*".equals(formTransitions));
      if (!p.isAllTransitionsAllowed()) {
        List<String> transitions = decodeList(formTransitions, Util.URL_DECODE);
        List<AllowedTransition> tlist = new ArrayList<AllowedTransition>();
        for (String transition : transitions) {
          // Entries have the form "workflowName:actionId" after URL decoding. lastIndexOf keeps
          // colons inside workflow names: "My:Flow:21" splits into workflow "My:Flow" and action
          // 21.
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
          int actionId = iv(transition.substring(k + 1), -1);
          // A negative value means the action part is not usable as an id, so the entry is
          // dropped.
          if (actionId < 0) {
            logger.warn(this + ": got invalid transition value [" + transition + "]: invalid action [" + actionId + "]");
            continue;
          }
          if (workflow.getDescriptor().getAction(actionId) == null) {
            logger.warn(this + ": got invalid transition value [" + transition + "]: action [" + actionId + "] is missing");
            continue;
          }
          tlist.add(new AllowedTransition(workflowName, actionId));
        }
        // An empty list is stored as is. It means no transition is permitted, so sync finds no
        // usable action for this status.
        p.setAllowedTransitionsList(tlist);
      }
      params.add(p);
    }
    r.setStatesList(params);
    // hasAnyErrors also sees errors that other code added to the same action, and any of them
    // makes the whole result null.
    if (action.hasAnyErrors()) {
      return null;
    }
    return r;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    // A new configuration applies to all projects and all types until the user narrows it.
    params.put("projects", "*");
    params.put("types", "*");
  }

  @Override
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    StatusRollupParameters params = castParameters(syncParams);
    if (params == null)
      return;
    formParams.put("projects", params.isApplicableToAllProjects() ? "*" : StringUtils.join(params.getApplicableProjectsList().toList(), ','));
    formParams.put("types", params.isApplicableToAllTypes() ? "*" : StringUtils.join(params.getApplicableTypes(), ','));
    formParams.put("resolution", params.getResolutionId());
    formParams.put("statuses", StringUtils.join(STATE_STATUS_ID.arrayList(params.getStatesList()), ','));
    for (StateParams stateParams : params.getStates()) {
      if (stateParams.isAllTransitionsAllowed()) {
        formParams.put("transitions-" + stateParams.getStatusId(), "*");
      } else {
        StringBuilder sb = new StringBuilder();
        for (AllowedTransition transition : stateParams.getAllowedTransitions()) {
          if (sb.length() > 0) sb.append(',');
          // The workflow name is encoded so that commas or colons inside it cannot break the comma
          // list or the last-colon split. buildParametersFromForm decodes each entry with
          // Util.URL_DECODE before splitting.
          sb.append(encodeURIComponent(transition.getWorkflowName())).append(':').append(transition.getActionId());
        }
        formParams.put("transitions-" + stateParams.getStatusId(), sb.toString());
      }
    }
  }

  /**
   * Post-processes Util.encodeURL output. A '+' becomes %20, and the escapes for ! ' ( ) ~ are
   * turned back into the literal characters, so the Java side and the page encode names the same
   * way.
   */
  private static String encodeURIComponent(String cmp) {
    // we use the same algorithm that JS encodeURIComponent
    return
      Util.encodeURL(cmp)
      .replaceAll("\\+", "%20")
      .replaceAll("\\%21", "!")
      .replaceAll("\\%27", "'")
      .replaceAll("\\%28", "(")
      .replaceAll("\\%29", ")")
      .replaceAll("\\%7E", "~");
  }

  /**
   * Maps each status id in the comma-separated "statuses" value to its raw transitions string,
   * keeping the list order through LinkedHashMap. Empty tokens and statuses without a transitions
   * entry are skipped. A missing "statuses" key gives an empty map.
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
      if(transitions == null) {
        continue;
      }
      r.put(status,String.valueOf(transitions));
    }
    return r;
  }

  public Map<String, String> getResolutionMap() {
    Collection<Resolution> resolutionObjects = myConstantsManager.getResolutionObjects();
    // Returns resolution id to localized name, in the order the constants manager returns the
    // resolutions.
    return ISSUECONSTANT_ID.linkedHashMap(resolutionObjects, ISSUECONSTANT_NAME_LOCAL);
  }

  protected boolean isIssueChangeInteresting(SyncInstance instance, JiraChangeEvent event) {
    long structureId = instance.getStructureId();
    long issueId = IssueChangeEvent.getIssueId(event);
    // Only events about an issue with a positive id that is currently in this instance's structure
    // trigger a sync.
    return issueId > 0L && myStructureManager.isIssueInStructure(issueId, structureId);
  }

  public void resync(@NotNull SyncInstance instance, @NotNull SyncDirection direction) {
    if (direction != SyncDirection.OUTBOUND) {
      logger.warn(this + "(" + instance + "): cannot resync in direction " + direction);
      return;
    }
    // A resync is a full pass. The null data switches ProcessingData to processing every parent
    // that has children.
    sync0(instance, null);
  }

  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data) {
    sync0(instance, data);
  }

  /**
   * Null data means a full pass; non-null data limits work to parents that the incremental change
   * data touches.
   */
  private void sync0(SyncInstance instance, IncrementalSyncData data) {
    StatusRollupParameters params = castParameters(instance.getParameters());
    SyncLogger syncLog = new SyncLogger(logger, instance, myStructureManager, data != null);
    Forest forest = getSourceForest(instance, syncLog);
    // With no parameters or no forest, nothing is changed and no undo record is written.
    if (params == null || forest == null)
      return;
    ProcessingData processingData = ProcessingData.create(data, params, instance.getStructureId(), myStructureManager, myHelper, syncLog);
    List<StateParams> states = processingData.getParams().getStatesList();
    if (states.isEmpty()) {
      syncLog.warn("cannot run: no statuses are selected");
      return;
    }
    syncLog.debug("starts", processingData);
    // SyncApplier.visit always returns true, so the visit never stops early. Undo lines are
    // gathered in processingData while it runs.
    forest.visitParentChildrenUpwards(new SyncApplier(processingData, states, syncLog));
    // The undo entry is recorded even when no issue changed, in which case its record list is
    // empty.
    myUndoRecorder.recordUndo(createUndoDescription(instance, data), processingData.getUndoRecords());
  }

  /**
   * The first line identifies instance, structure and acting user; the second says whether this
   * was a resync or an incremental sync with its data.
   */
  private List<String> createUndoDescription(SyncInstance instance, IncrementalSyncData data) {
    ArrayList<String> r = new ArrayList<String>();
    r.add("STATUS-ROLLUP Sync: id " + instance.getInstanceId() + ", structure id " + instance.getStructureId() + ", user " + username(myHelper.getUser()));
    r.add(data == null ? "resync" : "sync " + data);
    return r;
  }

  /**
   * Forest visitor that carries the run's ProcessingData, the ordered state list and the logger,
   * and applies the rollup to one parent at a time.
   */
  private class SyncApplier implements ForestParentChildrenVisitor {
    private final ProcessingData myData;
    private final List<StateParams> myStatuses;
    private final SyncLogger myLog;

    public SyncApplier(ProcessingData data, List<StateParams> statuses, SyncLogger log) {
      myData = data;
      myStatuses = statuses;
      myLog = log;
    }

    @Override
    public boolean visit(Forest forest, long parent, LongList children) {
      apply(parent, children);
      return true;
    }

    /**
     * Each guard logs why it stops and returns. The order puts the cheap checks first: whether
     * processing is needed, then loading the issue, project and type applicability, user access,
     * target computation, existence of the target status, the current status, and finally the
     * transition attempt.
     */
    private void apply(long issueId, LongList children) {
      if (!myData.isProcessingNeeded(issueId, children)) {
        if (!children.isEmpty())
          myLog.debug("skipping", myLog.issue(issueId), ',', "children:", children);
        return;
      }
      if (logger.isDebugEnabled()) {
        myLog.debug("processing parent", myLog.issue(issueId), ',', "children:", children);
      }
      Issue issue = getIssue(issueId);
      if (issue == null)
        return;
      if (!myData.isApplicableToIssue(issue)) {
        if (logger.isDebugEnabled()) {
          myLog.debug("not applicable to", myLog.issue(issueId), issue.getProjectObject(), debugConstant(issue.getIssueTypeObject()));
        }
        return;
      }

      // A non-null error from the helper means the acting user cannot work with this parent, so it
      // is left untouched.
      StructureError parentError = myHelper.getIssueError(issue, false);
      if (parentError != null) {
        if (logger.isDebugEnabled()) {
          myLog.debug("user", myLog.username(), "has no access to", myLog.issue(issueId));
        }
        return;
      }

      StateParams targetState = calculateTargetState(children, issueId);
      if (targetState == null)
        return;
      Status targetStatusObject = myConstantsManager.getStatusObject(targetState.getStatusId());
      if (targetStatusObject == null) {
        // The full StateParams is appended to the warning only when debug logging is on.
        Object targetStateDescr = logger.isDebugEnabled() ? targetState : new Object[0];
        myLog.warn("Status", targetState.getStatusId(), "selected for this synchronizer does not exist, " +
          "probably it was deleted from JIRA. Status for", myLog.issue(issue), "was not updated.", targetStateDescr);
        return;
      }
      if (logger.isDebugEnabled()) {
        myLog.debug(myLog.issue(issue), "target status =", debugConstant(targetStatusObject));
      }

      Status currentStatus = issue.getStatusObject();
      if (currentStatus == null) {
        myLog.warn("cannot update", myLog.issue(issue), ':', "it has no status");
        return;
      }
      String currentStatusId = currentStatus.getId();
      if (currentStatusId == null) {
        myLog.info("skipped", myLog.issue(issue), ':', "its status has no ID");
        return;
      }
      // A parent already at the target is neither transitioned nor marked as updated. In an
      // incremental sync it therefore does not trigger its own parent through myUpdatedSorted.
      if (currentStatusId.equals(targetState.getStatusId())) {
        myLog.debug("skipped", myLog.issue(issue), ':', "it already has status", debugConstant(currentStatus));
        return;
      }
      if (logger.isDebugEnabled()) {
        myLog.debug(myLog.issue(issue), "current status:", debugConstant(currentStatus));
      }

      List<ActionDescriptor> actions = findSuitableActions(issue, currentStatus, targetState, targetStatusObject);
      if (actions == null)
        return;

      if (logger.isDebugEnabled())
        myLog.debug(myLog.issue(issue), "possible transitions: " + actions);

      // The same field map is the input for every action attempted. A resolution is only sent when
      // one is configured.
      Map<String,String[]> map = new HashMap<String, String[]>();

      String resolutionId = myData.getParams().getResolutionId();
      if (resolutionId != null && resolutionId.length() > 0)
        map.put("resolution", new String[] {resolutionId});

      Map<ActionDescriptor,ErrorCollection> failed = new HashMap<ActionDescriptor, ErrorCollection>();
      // failed collects, per action, the errors of validation or transition. It is only used for
      // the info log below.
      ActionDescriptor successAction = applyActionsUntilSuccess(issue, issueId, actions, map, failed);
      if (successAction != null) {
        // Marking the parent as updated lets isProcessingNeeded treat it as a changed child when
        // its own parent is visited later in the same run.
        myData.recordUndo(issueId, currentStatusId, issue.getKey(), currentStatus, targetStatusObject, successAction);
        myData.addUpdated(issueId);
      } else {
        // log it
        if (logger.isInfoEnabled()) {
          StringBuilder errors = new StringBuilder();
          // A newline goes before each action only when more than one action failed. Messages get
          // " " before the first and ", " before each later one, so messages A and B print as
          // "action: A, B". The HashMap gives no fixed order of actions.
          String actionSep = failed.size() > 1 ? "\n" : "";
          Iterable<String> msgSep = concat(Collections.singleton(" "), cycle(", "));
          for (Map.Entry<ActionDescriptor, ErrorCollection> e : failed.entrySet()) {
            errors.append(actionSep).append(debugAction(e.getKey())).append(':');
            ErrorCollection ec = e.getValue();
            Collection<String> messages = ec == null ? null : ec.getErrorMessages();
            if (messages != null) {
              Iterator<String> sep = msgSep.iterator();
              for (String msg : messages) {
                errors.append(sep.next()).append(msg);
              }
            }
          }
          myLog.info("cannot transition", myLog.issue(issue), "to status", debugConstant(targetStatusObject), ':', errors);
        }
      }
    }

    /**
     * Tries the actions in list order and returns the first one that both validates and
     * transitions, or null when none does. A null validation result passes checkResult but is
     * skipped by the vr != null guard, so the next action is tried and no failure is stored.
     */
    private ActionDescriptor applyActionsUntilSuccess(Issue issue, long issueId, List<ActionDescriptor> actions, Map<String, String[]> actionParams,
      Map<ActionDescriptor, ErrorCollection> failed)
    {
      for (ActionDescriptor action : actions) {
        if (logger.isDebugEnabled())
          myLog.debug(myLog.issue(issue), "attempting", debugAction(action));
        // Fresh input parameters are built from the shared map for every attempt, so one failed
        // attempt does not carry state into the next.
        IssueInputParameters params = myIssueService.newIssueInputParameters(actionParams);
        IssueService.TransitionValidationResult vr = myIssueService.validateTransition(UserCompat.from(myHelper.getUser()), issueId, action.getId(), params);
        if (!checkResult(vr, issue, action, "validation", failed))
          continue;
        if (vr != null) {
          IssueService.IssueResult result = myIssueService.transition(UserCompat.from(myHelper.getUser()), vr);
          if (!checkResult(result, issue, action, "action", failed))
            continue;
          if (logger.isInfoEnabled()) {
            Issue newIssue = result.getIssue();
            if (newIssue == null)
              newIssue = issue;
            myLog.info("successfully transitioned", myLog.issue(issue), "to status", debugConstant(newIssue.getStatusObject()),
              "via action", debugAction(action));
          }
          return action;
        }
      }
      return null;
    }

    /**
     * A null result counts as passing and is only debug-logged. An invalid result stores its error
     * collection under the action and returns false. Each action is stored at most once, because a
     * validation failure skips the transition step.
     */
    private boolean checkResult(ServiceResult result, Issue issue, ActionDescriptor action, String whatWasDoing, Map<ActionDescriptor, ErrorCollection> failed) {
      if (result == null) {
        myLog.debug(myLog.issue(issue), "no validation result");
      } else if (!result.isValid()) {
        ErrorCollection ec = result.getErrorCollection();
        failed.put(action, ec);
        if (logger.isDebugEnabled()) {
          myLog.debug(myLog.issue(issue), whatWasDoing, "failed", formatErrorCollection(ec));
        }
        return false;
      }
      return true;
    }

    /**
     * Returns the configured state with the smallest index among the children's statuses. With
     * states [Open, In Progress, Done] and children in In Progress and Done, min(1, 2) = 1 gives
     * In Progress. A child whose status is missing, has no id, or is not in the list aborts the
     * parent with null. Children that cannot be loaded are ignored.
     */
    private StateParams calculateTargetState(LongList children, long parent) {
      int minimalState = Integer.MAX_VALUE;
      int len = children.size();
      for (int i = 0; i < len; i++) {
        MutableIssue child = getIssue(children.get(i));
        if (child == null)
          continue;
        Status status = child.getStatusObject();
        if (status == null) {
          myLog.warn("cannot calculate status for", myLog.issue(parent), ':', "sub-issue", myLog.issue(child), "has no status");
          return null;
        }
        String statusId = status.getId();
        if (statusId == null) {
          myLog.info("did not update", myLog.issue(parent), ": sub-issue", myLog.issue(child), "status", status, "has no ID");
          return null;
        }
        boolean stateFound = false;
        int statesSize = myStatuses.size();
        for (int j = 0; j < statesSize; j++) {
          StateParams state = myStatuses.get(j);
          if (statusId.equals(state.getStatusId())) {
            minimalState = Math.min(minimalState, j);
            stateFound = true;
            break;
          }
        }
        if (!stateFound) {
          myLog.info("did not update status for", myLog.issue(parent), ':', "sub-issue", myLog.issue(child), "has status", debugConstant(status), "not selected for this synchronizer");
          return null;
        }
      }
      // This is reached when no child contributed, for example when no child issue could be
      // loaded, so minimalState is still Integer.MAX_VALUE.
      if (minimalState >= myStatuses.size()) {
        myLog.info("skipped", myLog.issue(parent), "due to internal error.", minimalState, myStatuses);
        return null;
      }
      return myStatuses.get(minimalState);
    }

    /**
     * Returns null rather than an empty list whenever nothing usable is found, so apply stops
     * without trying a transition. Both the current and the target status must map to steps of the
     * issue's workflow.
     */
    private List<ActionDescriptor> findSuitableActions(@NotNull Issue issue, @NotNull Status currentStatusObj, @NotNull StateParams targetState, @NotNull Status targetStatusObj)
    {
      JiraWorkflow workflow = getWorkflow(issue);
      String workflowName = workflow == null ? null : workflow.getName();
      if (workflowName == null) {
        myLog.info("workflow", workflow, "doesn't have a name");
        return null;
      }
      StepDescriptor step = workflow.getLinkedStep(currentStatusObj);
      if (step == null) {
        myLog.warn("cannot update", myLog.issue(issue), "having status", debugConstant(currentStatusObj),
          ": there is no step associated with that status in workflow", workflowName, '.',
          "If this issue is not in this workflow, run", myLog.selectBySyncMode("Resync", "another Resync", "another one-time sync"), "to fix this problem.");
        return null;
      }
      StepDescriptor targetStep = workflow.getLinkedStep(targetStatusObj);
      if (targetStep == null) {
        myLog.warn("cannot transition", myLog.issue(issue), "within workflow", workflowName, "to status", debugConstant(targetStatusObj),
          ": there is no step associated with that status in the workflow"
        );
        return null;
      }
      SuitableActionFilter filter = new SuitableActionFilter(targetStep, workflowName, targetState);
      // Actions leaving the current step are searched first. Only if none qualifies are all
      // workflow actions with a result in the target step tried, with the same filter applied.
      List<ActionDescriptor> actions = filter.filter(step.getActions());
      if (actions.isEmpty()) {
        actions = filter.filter(workflow.getActionsWithResult(targetStep));
      }
      if (actions.isEmpty()) {
        myLog.info("did not update", myLog.issue(issue), "to status", debugConstant(targetStatusObj), ": no enabled transitions are available");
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
        myLog.warn("cannot update", myLog.issue(issue), ':', "cannot retrieve workflow for this issue");
        return null;
      }
      return workflow;
    }
  }

  /**
   * Per-run state shared by every visit of one sync. It holds the incremental data, the parents to
   * revisit, the applicability filters, the parents updated so far and the undo lines. The static
   * counter only labels instances in log output.
   */
  private static class ProcessingData {
    private static final AtomicLong instanceCount = new AtomicLong();
    private final long myInstanceCount = instanceCount.incrementAndGet();
    private final IncrementalSyncData mySyncData;
    private final LongList myPrevParentsSorted;
    private final StatusRollupParameters myParams;
    private final LongArray myUpdatedSorted;
    private final LongList myCheckProjects;
    private final List<String> myCheckTypes;
    private final List<String> myUndo = new ArrayList<String>();

    private ProcessingData(IncrementalSyncData syncData, LongList prevParentsSorted, StatusRollupParameters params) {
      mySyncData = syncData;
      myPrevParentsSorted = prevParentsSorted;
      myParams = params;
      // The updated list exists only for incremental runs; on a full resync every parent is
      // processed anyway, so addUpdated does nothing.
      myUpdatedSorted = syncData == null ? null : new LongArray();
      // A null check list means there is no restriction on that attribute.
      myCheckProjects = params.isApplicableToAllProjects() ? null : params.getApplicableProjectsList();
      myCheckTypes = params.isApplicableToAllTypes() ? null : Arrays.asList(params.getApplicableTypes());
    }

    public static ProcessingData create(IncrementalSyncData syncData, StatusRollupParameters params, long structureId,
      StructureManager structureManager, StructurePluginHelper helper, SyncLogger log)
    {
      LongList prevParents = collectPrevParents(syncData, structureId, structureManager, helper, log);
      return new ProcessingData(syncData, prevParents, params);
    }

    /**
     * If some issues have been deleted in JIRA, their former parents cannot be found through their children anymore.
     * In this case, the parents of the deleted issues are added to the previous parents, so they get visited too.
     * Note that the algorithm updates parents after their children.
     */
    private static LongList collectPrevParents(@Nullable IncrementalSyncData data, long structureId, StructureManager structureManager,
      StructurePluginHelper helper, SyncLogger log)
    {
      // A full resync has no previous parents to revisit.
      if (data == null)
        return LongList.EMPTY;
      LongArray deletedIssues = new LongArray();
      try {
        // A SearchException is only logged. Whatever deletedIssues holds at that point decides the
        // branch below, and an empty list falls through to the plain previous parents.
        LongList candidates = SyncUtil.getJiraChangedSortedWithoutStructureOverride(data);
        helper.matchIssuesSorted(candidates, null, null, false, true, deletedIssues);
      } catch (SearchException e) {
        log.warnException(e, "could not check for issues deleted in JIRA, and may fail to update their parents.");
      }
      if (!deletedIssues.isEmpty()) {
        // Merges the previous parents with the parents of deleted issues taken from the unfiltered
        // forest. Only positive parent ids are added, which skips issues at the top level.
        LongSetBuilder b = new LongSetBuilder();
        b.mergeFromSortedCollection(data.getPreviousParentsSorted());
        if (structureManager instanceof BackendBasedStructureManager) {
          Forest fullForest = ((BackendBasedStructureManager) structureManager).getForestUnfiltered(structureId);
          if (fullForest != null) {
            for (LongIterator deletedIssue : deletedIssues) {
              long parent = fullForest.getParent(deletedIssue.value());
              if (parent > 0)
                b.add(parent);
            }
            return b.toSortedCollection();
          } else
            log.warn("could not retrieve structure data, and may fail to update parents of issues deleted in JIRA with these IDs:", deletedIssues.toList());
        } else
          log.error("Unknown Structure Manager", structureManager, structureManager == null ? "" : structureManager.getClass());
      }
      // This fallback returns the previous parents unchanged, so parents of deleted issues may be
      // missed in these cases.
      return data.getPreviousParentsSorted();
    }

    @Override
    public String toString() {
      return "P[" + myInstanceCount + "]";
    }

    public void recordUndo(long issue, String previousStatusID, String issueKey, Status previousStatus, Status newStatus, ActionDescriptor action) {
      myUndo.add("transition " + issue + " " + previousStatusID + " # " + issueKey + " " + debugAction(action) + ": " +
        debugConstant(previousStatus) + " -> " + debugConstant(newStatus));
    }

    public StatusRollupParameters getParams() {
      return myParams;
    }

    /**
     * Parents without children are never processed, and a full sync processes all others. An
     * incremental sync processes a parent that was a previous parent, or whose children include
     * one updated earlier in this run, changed in JIRA, or changed in the structure.
     */
    public boolean isProcessingNeeded(long parent, LongList children) {
      if (children == null || children.isEmpty())
        return false;
      IncrementalSyncData sd = mySyncData;
      if (sd == null)
        return true;
      if(myPrevParentsSorted.binarySearch(parent) >=0)
        return true;
      return intersects(children, myUpdatedSorted) || intersects(children, sd.getJiraChangedSorted()) || intersects(children, sd.getStructureChangedSorted());
    }

    /**
     * sortedList must be sorted ascending. A single-element list uses a linear indexOf over the
     * children; otherwise each child is binary-searched, costing children × log(list size).
     */
    private boolean intersects(LongList children, LongList sortedList) {
      if (sortedList == null || sortedList.isEmpty())
        return false;
      if (sortedList.size() == 1)
        return children.indexOf(sortedList.get(0)) >= 0;
      int len = children.size();
      for (int i = 0; i < len; i++) {
        if (sortedList.binarySearch(children.get(i)) >= 0)
          return true;
      }
      return false;
    }

    /**
     * A null issue, a missing project or type, or a project or type outside the configured lists
     * all make the rule inapplicable.
     */
    public boolean isApplicableToIssue(Issue issue) {
      if (issue == null)
        return false;
      if (myCheckProjects != null) {
        Project project = issue.getProjectObject();
        if (project == null)
          return false;
        if (!myCheckProjects.contains(nnl(project.getId())))
          return false;
      }
      if (myCheckTypes != null) {
        IssueType type = issue.getIssueTypeObject();
        if (type == null)
          return false;
        if (!myCheckTypes.contains(type.getId()))
          return false;
      }
      return true;
    }

    /**
     * Keeps the list sorted and free of duplicates. A missing value gives binarySearch =
     * -(insertion point) - 1, so -index - 1 is the slot: adding 5 to [3, 8] gives -2, insert at 1,
     * result [3, 5, 8].
     */
    public void addUpdated(long parent) {
      if (myUpdatedSorted == null)
        return;
      int index = myUpdatedSorted.binarySearch(parent);
      if (index >= 0)
        return;
      myUpdatedSorted.insert(-index - 1, parent);
    }

    /**
     * Returns the live list; recordUndo keeps appending to it.
     */
    public List<String> getUndoRecords() {
      return myUndo;
    }
  }

  /**
   * Accepts an action only when its unconditional result leads to the target step and the target
   * state permits it. Conditional results are not considered, and a null action is rejected.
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
    public Boolean la(ActionDescriptor argument) {
      if (argument == null)
        return false;
      ResultDescriptor result = argument.getUnconditionalResult();
      if (result != null && result.getStep() == myTargetStep.getId()) {
        return isTransitionAllowed(argument);
      }
      return false;
    }

    /**
     * Both workflow name and action id must match, because an action id alone only identifies an
     * action within one workflow.
     */
    private boolean isTransitionAllowed(ActionDescriptor action) {
      if (myTargetState.isAllTransitionsAllowed())
        return true;
      int id = action.getId();
      List<AllowedTransition> transitions = myTargetState.getAllowedTransitionsList();
      for (AllowedTransition t : transitions) {
        if (myWorkflowName.equals(t.getWorkflowName()) && id == t.getActionId()) {
          return true;
        }
      }
      return false;
    }
  }
}
