/*
 * Handles a REST request that creates a Jira issue and places it into a structure forest. process
 * runs the steps in a fixed order: readParameters parses the JSON input into fields,
 * initializeData turns ids into issues, project, issue type and parent, checkPermissions checks
 * browse and structure access, and createIssue validates and creates through IssueService. Only
 * after a successful create is the issue linked to its parent, added to the structure and given a
 * data version; an optional search update then reports whether it matches. Each step reads fields
 * set by earlier ones, so an instance holds per-request state and the step order must be kept.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.rest.data.RestIssueCreateResult;
import com.almworks.jira.structure.services.IssueDataTracker;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Predicate;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateIssueOp extends IssueResourceOp {
  private static final Logger logger = LoggerFactory.getLogger(CreateIssueOp.class);

  /**
   * Ids of system fields whose values clone mode takes from the sample issue;
   * isFieldCopiedFromSample additionally accepts any required custom field.
   */
  public static final Set<String> FIELDS_COPIED_FROM_SAMPLE =
    new HashSet<String>(Arrays.asList("project", "issuetype", "assignee",  "environment",
      "priority", "security", "versions", "fixVersions", "components"));

  private final IssueManager myIssueManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final PermissionManager myPermissionManager;
  private final SubTaskManager mySubtaskManager;
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final IssueService myIssueService;
  private final IssueDataTracker myDataTracker;
  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final FieldScreenRendererFactory myFieldScreenRendererFactory;
  private final IssueFactory myIssueFactory;
  private final StructureSearchService myStructureSearchService;
  private final GreenHopperIntegration myGreenHopperIntegration;

  // result
  private RestIssueCreateResult myResult = new RestIssueCreateResult();

  // parameters
  private long myUnder;
  /**
   * Issue after which the new one is inserted, 0 when absent; checkPermissions resets it to 0 when
   * the user cannot browse that issue.
   */
  private long myAfter;
  private long myStructure;
  /**
   * When positive, addToTree also builds a forest update for myStructure from this base with root
   * myRoot.
   */
  private int myBase;
  private long myRoot;
  private long mySample; // 0 if absent
  private long myProjectId; // 0 if absent
  private String myIssueTypeId; // null if absent
  private boolean myCloneMode; // true if clone is requested
  /**
   * Explicit parent for sub-task types; 0 makes initializeData fall back to the sample's parent.
   */
  private long myParentIssueId;
  /**
   * The "issue" object from the input; it must hold a non-blank summary and is turned into action
   * parameters that override cloned values.
   */
  private JSONObject myIssueData;
  private SearchUpdateParameters mySearchUpdate;

  // resolved objects
  private User myUser;
  @Nullable
  private Issue mySampleIssue;
  private Issue myUnderIssue;
  private Issue myAfterIssue;
  private Issue myParentIssue;
  private Project myProject;
  private IssueType myIssueType;

  /**
   * Stays null unless createIssue succeeds, which is how process and runSearch skip post-create
   * work after a validation failure.
   */
  private MutableIssue myCreatedIssue;

  public CreateIssueOp(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
      PermissionManager permissionManager, SubTaskManager subtaskManager, StructurePluginHelper helper,
      StructureManager structureManager, IssueService issueService, IssueDataTracker dataTracker,
      ProjectManager projectManager, ConstantsManager constantsManager,
      FieldScreenRendererFactory fieldScreenRendererFactory, IssueFactory issueFactory,
      StructureSearchService structureSearchService, GreenHopperIntegration greenHopperIntegration)
  {
    myIssueManager = issueManager;
    myAuthenticationContext = authenticationContext;
    myPermissionManager = permissionManager;
    mySubtaskManager = subtaskManager;
    myHelper = helper;
    myStructureManager = structureManager;
    myIssueService = issueService;
    myDataTracker = dataTracker;
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myFieldScreenRendererFactory = fieldScreenRendererFactory;
    myIssueFactory = issueFactory;
    myStructureSearchService = structureSearchService;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  public Response process() throws ErrorResponseException {
    readParameters();
    initializeData();
    checkPermissions();
    createIssue();
    // A failed validation leaves errors and success=false in myResult, and the response is still
    // built with ok rather than an error status.
    if (myCreatedIssue != null) {
      postCreate();
      addToTree();
      myResult.newDataVersion = getValidNewDataVersion(myCreatedIssue.getId(), myDataTracker);
    }
    runSearch();
    return AbstractResource.ok(myResult);
  }

  private void runSearch() {
    // Nothing to report without search parameters or without a created issue, so searchResult
    // stays unset.
    if (mySearchUpdate == null || mySearchUpdate.isEmpty() || myCreatedIssue == null)
      return;

    Long id = myCreatedIssue.getId();
    if (id == null) {
      // should never happen, but let's not crash here
      return;
    }

    // Filters a one-element list holding only the new id, so the issue matches exactly when its id
    // survives; a null result leaves searchResult unset.
    LongList filtered = mySearchUpdate.getFilteredIssuesSorted(LongArray.create(id), myStructureSearchService);
    if (filtered != null) {
      myResult.searchResult = filtered.contains(id);
    }
  }

  /**
   * Inserts the created issue under myUnder after myAfter inside a forest transaction; a failure
   * is logged and returned as one error report, but the issue itself stays created.
   */
  private void addToTree() {
    assert myCreatedIssue != null;
    final Long id = myCreatedIssue.getId();
    assert id != null;
    try {
      myStructureManager.updateForest(myUser, false, new ForestTransaction<ErrorReport>() {
        @Override
        public ErrorReport transaction(ForestAccessor accessor) throws StructureException {
          accessor.addIssue(myStructure, id, myUnder, myAfter);
          return null;
        }
      });
    } catch (StructureException e) {
      logger.warn(this + ": cannot add issue " + id + " to structure " + myStructure, e);
      myResult.errors = Collections.singletonList(new ErrorReport(e.getError().getCode(), id, e.getLocalizedMessage()));
    }
    // Only a positive base asks for the extra forest update, which is attached to the result as
    // update.
    if (myBase > 0) {
      ForestUpdateBuilder builder = new ForestUpdateBuilder(myStructureManager, myHelper);
      try {
        // todo handle errors and exceptions
        builder.build(Util.nnl(myStructure), Util.nnl((long) myBase), Util.nnl(myRoot));
      } catch (StructureException e) {
        // todo handle gracefully
      }
      myResult.update = builder.getResponseEntity();
    }
  }

  /**
   * Sub-task types get a link to the resolved parent; a failed link is only logged and does not
   * undo the created issue.
   */
  private void postCreate() {
    try {
      assert myCreatedIssue != null;
      if (myIssueType.isSubTask() && myParentIssue != null) {
        mySubtaskManager.createSubTaskIssueLink(myParentIssue, myCreatedIssue, UserCompat.from(myUser));
      }
    } catch (CreateException e) {
      logger.warn(this + " cannot link to parent issue");
    }
  }

  /**
   * Two phases: validation, then creation from the validation result; on failure at either phase
   * the error collection is copied into myResult and myCreatedIssue stays null.
   */
  private void createIssue() throws ErrorResponseException {
    IssueInputParameters ip = prepareInputParameters();

    boolean subTask = myIssueType.isSubTask();
    // initializeData throws when a sub-task type has no parent, so myParentIssue is set here
    // whenever subTask is true.
    assert subTask == false || myParentIssue != null : mySample + " " + myParentIssueId + " " + myIssueType;
    IssueService.CreateValidationResult vr = subTask
      ? myIssueService.validateSubTaskCreate(UserCompat.from(myUser), myParentIssue.getId(), ip)
      : myIssueService.validateCreate(UserCompat.from(myUser), ip);
    myResult.success = vr.isValid();
    if (!myResult.success) {
      myResult.setErrors(vr.getErrorCollection());
      return;
    }
    IssueService.IssueResult ur = myIssueService.create(UserCompat.from(myUser), vr);
    myResult.success = ur.isValid();
    if (!myResult.success) {
      myResult.setErrors(ur.getErrorCollection());
      return;
    }
    myCreatedIssue = ur.getIssue();
    myResult.newIssue = myCreatedIssue.getId();
  }

  /**
   * Null ids are never copied; otherwise true for ids in FIELDS_COPIED_FROM_SAMPLE whatever the
   * layout item, or for required custom fields. Example: "priority" gives true, an optional custom
   * field gives false.
   */
  public static boolean isFieldCopiedFromSample(String fieldId, FieldLayoutItem item) {
    return fieldId != null && (FIELDS_COPIED_FROM_SAMPLE.contains(fieldId) ||
      item.getOrderableField() instanceof CustomField && item.isRequired());
  }

  /**
   * In clone mode the parameters start from the sample's values; request data is then put over
   * them, and project and type are set last so they always come from the resolved objects.
   */
  private IssueInputParameters prepareInputParameters() throws ErrorResponseException {
    assert myProject != null;
    assert myIssueType != null;

    IssueInputParameters ip = myIssueService.newIssueInputParameters();
    // Fields absent from the parameters receive their default values instead of staying empty.
    ip.setApplyDefaultValuesWhenParameterNotProvided(true);

    Issue sampleIssue = mySampleIssue;
    // Cloning needs both the mode flag and a resolved sample; readParameters already rejects clone
    // mode without a sample id.
    boolean clone = myCloneMode && sampleIssue != null;
    if (clone) {
      ip.setSkipScreenCheck(clone);
      // Resolution is cleared and the reporter is the current user, not the sample's reporter;
      // assignee and the other fields come from the sample.
      ip.setResolutionId(null);
      ip.setReporterId(myUser == null ? null : myUser.getName());
      UserCompat assignee = UserCompat.from(sampleIssue.getAssignee());
      ip.setAssigneeId(assignee == null ? null : assignee.getName());
      ip.setEnvironment(sampleIssue.getEnvironment());
      ip.setPriorityId((String) JiraFunc.ISSUE_PRIORITYID.apply(sampleIssue));
      ip.setSecurityLevelId(sampleIssue.getSecurityLevelId());
      // Versions are filtered with VERSION_ACTIVE before their ids are taken, so only versions
      // passing that filter are copied.
      ip.setAffectedVersionIds(
        (Long[]) JiraFunc.VERSION_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getAffectedVersions())));
      ip.setFixVersionIds(
        (Long[]) JiraFunc.VERSION_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getFixVersions())));
      ip.setComponentIds((Long[]) JiraFunc.COMPONENT_ID.array(sampleIssue.getComponentObjects()));
      populateRequiredCustomFields(ip);
    }
    // Putting the request map after the clone values lets any field sent by the client replace the
    // one taken from the sample.
    Map<String, String[]> map = RestUtil.getInputDataMap(myIssueData);
    fixGreenHopperEpic(map);
    ip.getActionParameters().putAll(map);
    ip.setProjectId(myProject.getId());
    ip.setIssueTypeId(myIssueType.getId());
    return ip;
  }

  /**
   * For GreenHopper 6.1 or later, creating an epic with an empty or absent epic name copies the
   * summary into it; for example summary "Login" with no epic name gives epic name "Login". Other
   * types and older versions leave the map unchanged.
   */
  private void fixGreenHopperEpic(Map<String, String[]> map) {
    if (myGreenHopperIntegration.getGreenHopperVersion() < GreenHopperIntegration.GH_6_1) {
      return;
    }
    IssueType epicType = myGreenHopperIntegration.getEpicIssueType();
    if (epicType == null || !myIssueType.equals(epicType))
      return;
    CustomField epicNameCf = myGreenHopperIntegration.getEpicNameCustomField();
    if (epicNameCf == null)
      return;
    String epicName = StructureUtil.getSingleParameter(map, epicNameCf.getId());
    if (epicName == null || "".equals(epicName)) {
      String summary = StructureUtil.getSingleParameter(map, IssueFieldConstants.SUMMARY);
      if (summary != null) {
        map.put(epicNameCf.getId(), new String[] {summary});
      }
    }
  }

  /**
   * Builds an unsaved issue with the target project and type to get the create-screen field
   * layout, then copies the sample's value for each visible custom field that
   * isFieldCopiedFromSample accepts.
   */
  private void populateRequiredCustomFields(IssueInputParameters ip) {
    Issue issue = mySampleIssue;
    assert issue != null;

    MutableIssue transientIssue = myIssueFactory.getIssue();
    transientIssue.setProjectObject(myProject);
    transientIssue.setIssueTypeObject(myIssueType);

    FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(
      transientIssue, IssueOperations.CREATE_ISSUE_OPERATION, new Predicate<Field>() {
        @Override
        public boolean evaluate(Field field) {
          return field instanceof CustomField;
        }
      });
    FieldLayout fieldLayout = renderer.getFieldLayout();
    List<FieldLayoutItem> items = fieldLayout.getVisibleLayoutItems(myProject,
      new ArrayList<String>(Arrays.asList(myIssueType.getId())));
    for (FieldLayoutItem item : items) {
      OrderableField field = item.getOrderableField();
      // The renderer predicate already limits fields to custom ones; this check also guards the
      // cast below.
      if (!(field instanceof CustomField))
        continue;
      String fieldId = field.getId();
      if (!isFieldCopiedFromSample(fieldId, item))
        continue;
      Util.reconstructActionParametersForCustomFieldValue(ip, issue, (CustomField) field);
    }
  }

  /**
   * Turns the parsed ids into objects; an explicit project or issue type wins over the sample's,
   * and each unresolvable required object ends the request with NOT_FOUND.
   */
  private void initializeData() throws ErrorResponseException {
    ApplicationUser user = myAuthenticationContext.getUser();
    // An anonymous request leaves myUser null, and later permission checks and calls receive that
    // null.
    myUser = user != null ? user.getDirectoryUser() : null;
    if (mySample > 0) {
      mySampleIssue = myIssueManager.getIssueObject(mySample);
      if (mySampleIssue == null)
        throwNotFound(mySample);
    }
    if (myUnder > 0) {
      myUnderIssue = myIssueManager.getIssueObject(myUnder);
      if (myUnderIssue == null)
        throwNotFound(myUnder);   
    }
    if (myAfter > 0) {
      myAfterIssue = myIssueManager.getIssueObject(myAfter);
      if (myAfterIssue == null)
        throwNotFound(myAfter);
    }
    if (myProjectId > 0) {
      myProject = myProjectManager.getProjectObj(myProjectId);
    } else if (mySampleIssue != null) {
      myProject = mySampleIssue.getProjectObject();
    }
    if (myProject == null)
      throw new ErrorResponseException(Response.Status.NOT_FOUND,
        "project " + myProjectId + "(" + mySample + ") is not found or not accessible");

    if (myIssueTypeId != null && !myIssueTypeId.isEmpty())
      myIssueType = myConstantsManager.getIssueTypeObject(myIssueTypeId);
    else if (mySampleIssue != null)
      myIssueType = mySampleIssue.getIssueTypeObject();

    if (myIssueType == null)
      throw new ErrorResponseException(Response.Status.NOT_FOUND,
        "issue type " + myIssueTypeId + "(" + mySample + ") is not found");

    // Sub-tasks need a parent: an explicit parentIssue first, otherwise the sample's parent; with
    // neither, the request fails as not found.
    if (myIssueType.isSubTask()) {
      if (myParentIssueId > 0) {
        myParentIssue = myIssueManager.getIssueObject(myParentIssueId);
      } else if (mySampleIssue != null) {
        myParentIssue = mySampleIssue.getParentObject();
      }
      if (myParentIssue == null) {
        throwParentNotFound();
      }
    }
  }

  /**
   * Browse failures on the sample, parent or under issue answer NOT_FOUND, the same as a missing
   * issue.
   */
  private void checkPermissions() throws ErrorResponseException {
    if (mySampleIssue != null && !myHelper.hasPermission(Permissions.BROWSE, mySampleIssue, myUser)) {
      throwNotFound(mySample);
    }
    if (myParentIssue != null && !myHelper.hasPermission(Permissions.BROWSE, myParentIssue, myUser)) {
      throwParentNotFound();
    }

    // View access is checked first and gives NOT_FOUND; edit access is checked next and gives
    // FORBIDDEN.
    if (!myStructureManager.isAccessible(myStructure, myUser, PermissionLevel.VIEW, false))
      throw new ErrorResponseException(AbstractResource.error(Response.Status.NOT_FOUND,
        "structure " + myStructure + " does not exist or not accessible"));

    Structure s;
    try {
      s = myStructureManager.getStructure(myStructure, myUser, PermissionLevel.EDIT, false);
    } catch (StructureException e) {
      throw new ErrorResponseException(AbstractResource.error(Response.Status.FORBIDDEN,
        "you don't have Edit permissions on structure " + myStructure));
    }
    if (myUnderIssue != null) {
      if (!myHelper.hasPermission(Permissions.BROWSE, myUnderIssue, myUser))
        throwNotFound(myUnder);

      // Structures that require parent issue permission also demand that the user can edit the
      // under issue.
      if (s.isEditRequiresParentIssuePermission() && !myHelper.isIssueEditable(myUnderIssue, myUser))
        throw new ErrorResponseException(Response.Status.FORBIDDEN, "cannot place issues under " + myUnderIssue.getKey());
    }
    // An after issue the user cannot browse is dropped instead of failing, so insertion falls back
    // to after=0.
    if (myAfterIssue != null) {
      if (!myHelper.hasPermission(Permissions.BROWSE, myAfterIssue, myUser)) {
        logger.warn(this + " ignoring 'after' " + myAfter);
        myAfter = 0;
        myAfterIssue = null;
      }
    }
  }

  private void throwParentNotFound() throws ErrorResponseException {
    throw new ErrorResponseException(Response.Status.NOT_FOUND,
      "parent issue " + myParentIssueId + "(" + mySample + ") is not found or not accessible");
  }

  private void throwNotFound(long issue) throws ErrorResponseException {
    throw new ErrorResponseException(Response.Status.NOT_FOUND,
      "issue " + issue + " is not found or not accessible");
  }

  /**
   * structure, base, root, under and after are required keys; a missing one or a bad value raises
   * JSONException, which becomes BAD_REQUEST with the raw input.
   */
  private void readParameters() throws ErrorResponseException {
    try {
      JSONObject object = getInput();
      myStructure = object.getLong("structure");
      myBase = object.getInt("base");
      myRoot = object.getLong("root");
      myUnder = object.getLong("under");
      myAfter = object.getLong("after");
      mySample = object.has("sample") ? object.getLong("sample") : 0;
      myProjectId = object.has("pid") ? object.getLong("pid") : 0;
      myIssueTypeId = object.has("issuetype") ? object.getString("issuetype") : null;
      // Without a mode key, cloning is on exactly when a positive sample id is given; any mode
      // other than "clone" turns it off.
      myCloneMode = object.has("mode") ? "clone".equalsIgnoreCase(object.getString("mode")) : mySample > 0;
      myParentIssueId = object.has("parentIssue") ? object.getLong("parentIssue") : 0;
      if (object.has("search")) {
        mySearchUpdate = SearchUpdateParameters.fromJSON(object.getJSONObject("search"));
      }
      // Needs a sample, or else both a positive pid and an issuetype; for example pid 10 without
      // issuetype is rejected.
      if (mySample <= 0 && (myProjectId <= 0 || myIssueTypeId == null)) {
        throw new ErrorResponseException(Response.Status.BAD_REQUEST,
          "cannot create issue without sample issue or project/type pair (" + getInputString() + ")");
      }
      if (myCloneMode && mySample <= 0) {
        throw new ErrorResponseException(Response.Status.BAD_REQUEST,
          "cannot clone without sample (" + getInputString() + ")");
      }
      myIssueData = object.getJSONObject("issue");
      if (myIssueData.getString(IssueFieldConstants.SUMMARY).trim().length() == 0) {
        throw new ErrorResponseException(Response.Status.BAD_REQUEST,
          "cannot create issue without summary (" + getInputString() + ")");
      }
    } catch (JSONException e) {
      throw new ErrorResponseException(Response.Status.BAD_REQUEST,
        "error (" + e.getMessage() + ") : (" + getInputString() + ")", e);
    }
  }

  /**
   * Returns the current data version only when the latest update, from v-1 to v, changed exactly
   * the given issue. Example: v=42 with update 41→42 changing [1001] gives 42 for issue 1001, but
   * null if 1002 also changed.
   */
  @Nullable
  static Long getValidNewDataVersion(Long issue, IssueDataTracker dataTracker) {
    if (issue == null)
      return null;
    long v = dataTracker.getCurrentVersion();
    // Version 0 has no previous update to inspect.
    if (v == 0)
      return null;
    IssueDataTracker.DataUpdate update = dataTracker.getUpdate(v - 1);
    if (update.getToVersion() != v)
      return null;
    LongList list = update.getChangedIssuesSorted();
    if (list == null || list.size() != 1)
      return null;
    return list.get(0) == issue ? v : null;
  }
}
