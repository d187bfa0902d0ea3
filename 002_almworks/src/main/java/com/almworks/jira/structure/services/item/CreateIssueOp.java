/*
 * Validates and creates a Jira issue from a map of request values, optionally copying fields from
 * a sample issue. Both dummyIssue and process run the same chain: readParameters parses the map
 * into fields, initializeData resolves user, sample, project, issue type and parent, and
 * validateCreateIssue builds input parameters and asks IssueService to validate. dummyIssue stops
 * there and returns the validated but uncreated issue, while process goes on to create it and link
 * a sub-task to its parent. Bad parameters throw StructureException, whereas Jira's own validation
 * or creation errors go into the caller's ErrorCollection with a null result.
 */
package com.almworks.jira.structure.services.item;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.RestUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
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
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.Predicate;
import com.google.common.collect.ImmutableMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs actual checks and actions for creating a new issue.
 * Operations are stateful, and therefore must be executed and discarded after any call.
 */
public class CreateIssueOp {
  private static final Logger logger = LoggerFactory.getLogger(CreateIssueOp.class);

  /**
   * Standard field ids taken from the sample in clone mode; isFieldCopiedFromSample also treats
   * every required custom field as copied.
   */
  public static final Set<String> FIELDS_COPIED_FROM_SAMPLE = new HashSet<String>(Arrays.asList(
    "project",
    "issuetype",
    "assignee",
    "environment",
    "priority",
    "security",
    "versions",
    "fixVersions",
    "components"
  ));

  private final IssueManager myIssueManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final PermissionManager myPermissionManager;
  private final SubTaskManager mySubtaskManager;
  private final IssueService myIssueService;
  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final FieldScreenRendererFactory myFieldScreenRendererFactory;
  private final IssueFactory myIssueFactory;
  private final GreenHopperIntegration myGreenHopperIntegration;

  /**
   * Request values and error sink of the current call, set at the start of dummyIssue or process
   * and read by every later step.
   */
  private Map<String, Object> myValues;
  private ErrorCollection myErrors;

  /**
   * Id of the sample issue, 0 when no sample was given; the project id and parent id below also
   * use 0 for absent.
   */
  private long mySample;
  private long myProjectId;
  private String myIssueTypeId;
  private boolean myCloneMode;
  private long myParentIssueId;
  /**
   * Issue field values parsed from the request's "issue" entry; fixGreenHopperEpic may add to it
   * before it is merged into the action parameters.
   */
  private Map<String, String[]> myIssueData;
  private UserCompat myUser;

  /**
   * Resolved in initializeData: the sample stays null without sampleItemId, and the parent is set
   * only for sub-task issue types.
   */
  @Nullable private Issue mySampleIssue;
  private Issue myParentIssue;
  private Project myProject;
  private IssueType myIssueType;

  /**
   * Non-null only after a successful validation; createIssue needs it, so process skips creation
   * when it is null.
   */
  private IssueService.CreateValidationResult myValidationResult;
  private MutableIssue myCreatedIssue;

  public CreateIssueOp(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, SubTaskManager subtaskManager, IssueService issueService,
    ProjectManager projectManager, ConstantsManager constantsManager,
    FieldScreenRendererFactory fieldScreenRendererFactory, IssueFactory issueFactory,
    GreenHopperIntegration greenHopperIntegration)
  {
    myIssueManager = issueManager;
    myAuthenticationContext = authenticationContext;
    myPermissionManager = permissionManager;
    mySubtaskManager = subtaskManager;
    myIssueService = issueService;
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myFieldScreenRendererFactory = fieldScreenRendererFactory;
    myIssueFactory = issueFactory;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  /**
   * Runs every check without creating anything and returns the issue object from a successful
   * validation, so callers can preview it; returns null when validation failed, with Jira's
   * reasons added to errors.
   */
  public Issue dummyIssue(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myValues = values;
    myErrors = errors;
    readParameters();
    initializeData();
    checkPermissions();
    validateCreateIssue();
    if (myValidationResult != null) {
      return myValidationResult.getIssue();
    } else {
      return null;
    }
  }

  /**
   * Returns the identity of the new issue under the issue item type, or null when validation or
   * creation failed, in which case errors holds Jira's messages.
   */
  public ItemIdentity process(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myValues = values;
    myErrors = errors;
    readParameters();
    initializeData();
    checkPermissions();
    validateCreateIssue();
    if (myValidationResult != null) {
      // createIssue leaves myCreatedIssue null when Jira rejects the creation, which is why it is
      // tested before postCreate.
      createIssue();
      if (myCreatedIssue != null) {
        postCreate();
        return ItemIdentity.longId("com.almworks.jira.structure:type-issue", myCreatedIssue.getId());
      }
    }
    return null;
  }

  /**
   * A failed parent link is only logged, so the issue still counts as created and process still
   * returns its identity.
   */
  private void postCreate() {
    try {
      assert myCreatedIssue != null;
      if (myIssueType.isSubTask() && myParentIssue != null) {
        mySubtaskManager.createSubTaskIssueLink(myParentIssue, myCreatedIssue, myUser);
      }
    } catch (CreateException e) {
      logger.warn(this + " cannot link to parent issue");
    }
  }

  private void validateCreateIssue() throws StructureException {
    IssueInputParameters ip = prepareInputParameters();
    boolean subTask = myIssueType.isSubTask();
    // initializeData throws when a sub-task type has no accessible parent, so the sub-task branch
    // below can dereference myParentIssue.
    assert !subTask || myParentIssue != null : mySample + " " + myParentIssueId + " " + myIssueType;
    // Sub-tasks are validated with validateSubTaskCreate against the parent id, all other types
    // with validateCreate.
    IssueService.CreateValidationResult vr = subTask
      ? myIssueService.validateSubTaskCreate(myUser, myParentIssue.getId(), ip)
      : myIssueService.validateCreate(myUser, ip);
    if (vr.isValid()) {
      myValidationResult = vr;
    } else {
      // Clearing the result makes dummyIssue and process return null after a failed validation.
      myValidationResult = null;
      myErrors.addErrorCollection(vr.getErrorCollection());
    }
  }

  private void createIssue() throws StructureException {
    IssueService.IssueResult ir = myIssueService.create(myUser, myValidationResult);
    if (!ir.isValid()) {
      myErrors.addErrorCollection(ir.getErrorCollection());
      return;
    }
    myCreatedIssue = ir.getIssue();
  }

  /**
   * A field is copied when its id is one of the standard copied ids or it is a required custom
   * field in the layout; a null id is never copied. For example, an optional custom field is not
   * copied, while the same field marked required is.
   */
  public static boolean isFieldCopiedFromSample(String fieldId, FieldLayoutItem item) {
    return fieldId != null && (FIELDS_COPIED_FROM_SAMPLE.contains(fieldId) ||
      item.getOrderableField() instanceof CustomField && item.isRequired());
  }

  /**
   * Builds the parameters IssueService validates. In clone mode with a loaded sample it sets the
   * reporter to the current user, copies assignee, environment, priority, security level, active
   * affected and fix versions, components and required custom fields from the sample, skips the
   * screen check and clears resolution. The request's issue data is then merged into the action
   * parameters, and project and type are set from the resolved objects.
   */
  private IssueInputParameters prepareInputParameters() throws StructureException {
    assert myProject != null;
    assert myIssueType != null;

    IssueInputParameters ip = myIssueService.newIssueInputParameters();
    // note, that this changes behavior further than just changing 'create issue' dialog
    // because it replaces all 'null' values (e.g. if parameter is passed as empty but no data) with defaults
    ip.setApplyDefaultValuesWhenParameterNotProvided(true);
    Issue sampleIssue = mySampleIssue;
    boolean clone = myCloneMode && sampleIssue != null;
    if (clone) {
      ip.setSkipScreenCheck(clone);
      ip.setResolutionId(null);
      // The reporter is the current user, not the sample's reporter; without a user it is set to
      // null.
      ip.setReporterId(myUser == null ? null : myUser.getName());
      UserCompat assignee = UserCompat.from(sampleIssue.getAssignee());
      ip.setAssigneeId(assignee == null ? null : assignee.getName());
      ip.setEnvironment(sampleIssue.getEnvironment());
      ip.setPriorityId(JiraFunc.ISSUE_PRIORITYID.apply(sampleIssue));
      ip.setSecurityLevelId(sampleIssue.getSecurityLevelId());
      // Only versions passing the active filter are copied from the sample, while components are
      // copied unfiltered.
      ip.setAffectedVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getAffectedVersions())));
      ip.setFixVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getFixVersions())));
      ip.setComponentIds(JiraFunc.PROJECTCONSTANT_ID.array(sampleIssue.getComponentObjects()));

      populateRequiredCustomFields(ip);
    }

    // Runs before the merge below so that an epic name filled from the summary is sent to Jira
    // with the rest of the issue data.
    fixGreenHopperEpic(myIssueData);
    ip.getActionParameters().putAll(myIssueData);
    ip.setProjectId(myProject.getId());
    ip.setIssueTypeId(myIssueType.getId());

    return ip;
  }

  /**
   * Does nothing below GreenHopper 6.1, when no epic type or epic name field is known, or when the
   * target type is not the epic type. Otherwise it edits the map in place; for example, issue data
   * with summary "Q3 work" and no epic name gains the epic name "Q3 work".
   */
  private void fixGreenHopperEpic(Map<String, String[]> map) {
    int greenHopperVersion = myGreenHopperIntegration.getGreenHopperVersion();
    if (greenHopperVersion < GreenHopperIntegration.GH_6_1) return;
    IssueType epicType = myGreenHopperIntegration.getEpicIssueType();
    if (epicType == null || !myIssueType.equals(epicType)) return;
    CustomField epicNameCf = myGreenHopperIntegration.getEpicNameCustomField();
    if (epicNameCf == null) return;
    // an epic without a name gets its summary as the epic name
    String epicName = StructureUtil.getSingleParameter(map, epicNameCf.getId());
    if (epicName == null || "".equals(epicName)) {
      String summary = StructureUtil.getSingleParameter(map, "summary");
      if (summary != null) map.put(epicNameCf.getId(), new String[] {summary});
    }
  }

  /**
   * Copies the sample's values for the custom fields that isFieldCopiedFromSample selects. A
   * throwaway issue carrying only the target project and type supplies the create-operation field
   * layout, so the layout matches the new issue rather than the sample.
   */
  private void populateRequiredCustomFields(IssueInputParameters ip) {
    Issue issue = mySampleIssue;
    assert issue != null;

    // creating transient issue to get layout item
    MutableIssue transientIssue = myIssueFactory.getIssue();
    transientIssue.setProjectObject(myProject);
    transientIssue.setIssueTypeObject(myIssueType);

    FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(transientIssue, IssueOperations.CREATE_ISSUE_OPERATION, new Predicate<Field>() {
      @Override
      public boolean evaluate(Field input) {
        return input instanceof CustomField;
      }
    });
    FieldLayout fieldLayout = renderer.getFieldLayout();
    // Only layout items visible to the user for this project and the target issue type are
    // considered.
    List<FieldLayoutItem> items = fieldLayout.getVisibleLayoutItems(myUser, myProject, new ArrayList<String>(Arrays.asList(myIssueType.getId())));

    for (FieldLayoutItem item : items) {
      final OrderableField field = item.getOrderableField();
      if (!(field instanceof CustomField))
        continue;
      final String fieldId = field.getId();
      if (!isFieldCopiedFromSample(fieldId, item))
        continue;
      Util.reconstructActionParametersForCustomFieldValue(ip, issue, (CustomField) field);
    }
  }

  /**
   * Resolves the objects later steps need and throws INVALID_PARAMETER when any is missing.
   * Explicit ids take precedence over values taken from the sample, so pid 10100 with a sample in
   * another project creates the issue in project 10100. The sample and, for sub-task types, the
   * parent must also pass the permission check for the current user.
   */
  private void initializeData() throws StructureException {
    ApplicationUser user = myAuthenticationContext.getUser();
    myUser = UserCompat.from(user);
    if (mySample > 0) {
      mySampleIssue = myIssueManager.getIssueObject(mySample);
      // 10 is the browse permission
      if (mySampleIssue == null || !myPermissionManager.hasPermission(10, mySampleIssue, user))
        throw StructureError.INVALID_PARAMETER.withMessage("Issue " + mySample + " is not found or not accessible");
    }
    if (myProjectId > 0)
      myProject = myProjectManager.getProjectObj(myProjectId);
    else if (mySampleIssue != null)
      myProject = mySampleIssue.getProjectObject();
    if (myProject == null)
      throw StructureError.INVALID_PARAMETER.withMessage("Project " + myProjectId + "(" + mySample + ") is not found or not accessible");
    if (myIssueTypeId != null && !myIssueTypeId.isEmpty())
      myIssueType = myConstantsManager.getIssueTypeObject(myIssueTypeId);
    else if (mySampleIssue != null)
      myIssueType = mySampleIssue.getIssueTypeObject();
    if (myIssueType == null)
      throw StructureError.INVALID_PARAMETER.withMessage("Issue type " + myIssueTypeId + "(" + mySample + ") is not found");
    // A parent is looked up only for sub-task types; for other types myParentIssue stays null even
    // if parentIssue was sent.
    if (myIssueType.isSubTask()) {
      if (myParentIssueId > 0)
        myParentIssue = myIssueManager.getIssueObject(myParentIssueId);
      else if (mySampleIssue != null)
        myParentIssue = mySampleIssue.getParentObject();
      if (myParentIssue == null || !myPermissionManager.hasPermission(10, myParentIssue, user))
        throw StructureError.INVALID_PARAMETER.withMessage("Parent issue " + myParentIssueId + "(" + mySample + ") is not found or not accessible");
    }
  }

  private void checkPermissions() throws StructureException {
    // checked by IssueService
  }

  /**
   * Parses request values, turning absent numeric values into 0. Mode "clone" in any letter case
   * turns cloning on, any other mode turns it off, and with no mode cloning follows whether a
   * sample was given. Either a sample or both pid and issuetype are required, and the issue data
   * must hold a non-blank summary.
   */
  private void readParameters() throws StructureException {
    mySample = getSample();
    myProjectId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(myValues, "pid"));
    myIssueTypeId = StructureUtil.getSingleParameter(myValues, "issuetype");
    String mode = StructureUtil.getSingleParameter(myValues, "mode");
    myCloneMode = mode != null ? "clone".equalsIgnoreCase(mode) : mySample > 0;
    myParentIssueId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(myValues, "parentIssue"));
    if (mySample <= 0 && (myProjectId <= 0 || myIssueTypeId == null))
      throw StructureError.INVALID_PARAMETER.withMessage("Cannot create issue without sample issue or project/type pair");
    if (myCloneMode && mySample <= 0)
      throw StructureError.INVALID_PARAMETER.withMessage("Cannot clone without sample");
    Object issue = myValues.get("issue");
    // A missing or non-map "issue" entry yields an empty map, which then fails the summary check
    // below.
    myIssueData =  issue instanceof Map ? RestUtil.getInputDataMap((Map<String, Object>) issue) : ImmutableMap.<String, String[]>of();
    if (StringUtils.isBlank(StructureUtil.getSingleParameter(myIssueData, "summary")))
      throw StructureError.INVALID_PARAMETER.withMessage("Cannot create issue without summary");
  }

  /**
   * Returns 0 without sampleItemId; otherwise the value must parse as an issue identity, whose
   * long id is returned.
   */
  private long getSample() throws StructureException {
    String sampleItemId = StructureUtil.getSingleParameter(myValues, "sampleItemId");
    if (sampleItemId == null)
      return 0;
    ItemIdentity id;
    try {
      id = ItemIdentity.parse(sampleItemId);
      if (!CoreIdentities.isIssue(id))
        throw StructureError.INVALID_PARAMETER.withMessage("Cannot create an issue from something that is not an issue (" + sampleItemId + ")");
      return id.getLongId();
    } catch (ParseException e) {
      throw StructureError.INVALID_PARAMETER.withMessage("Cannot parse sample item Id (" + sampleItemId + ")");
    }
  }

}
