/*
 * Creates a Jira issue from request parameters, optionally copying field values from a sample
 * issue, and returns the new issue's Structure item identity. Both public entry points store the
 * parameter map and error collection in fields, then run readParameters, initializeData,
 * checkPermissions and validateCreateIssue in that order, and each step fills fields that the next
 * one reads. dummyIssue stops after validation and returns the unsaved issue held by the
 * validation result, while process goes on to create the issue and, for sub-tasks, link it to its
 * parent. Bad parameters raise a StructureException; validation and creation failures are added to
 * the caller's error collection and yield null instead.
 */
package com.almworks.jira.structure.extension.item.issue;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.rest.RestUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields after the injected services are overwritten on every call and form the state passed
 * between the steps of one operation.
 */
class CreateIssueOp {
  private static final Logger logger = LoggerFactory.getLogger(CreateIssueOp.class);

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
   * Raw request parameters, read through the single-parameter helpers under the keys sampleItemId,
   * pid, issuetype, mode, parentIssue and issue.
   */
  private Map<String, Object> myValues;
  private ErrorCollection myErrors;
  /**
   * Issue id taken from sampleItemId, or 0 when no sample was given; later steps treat any value
   * not above 0 as no sample.
   */
  private long mySample;
  private long myProjectId;
  private String myIssueTypeId;
  private boolean myCloneMode;
  private long myParentIssueId;
  /**
   * Field values from the "issue" sub-map, passed to Jira as action parameters; fixGreenHopperEpic
   * may add an epic name entry to this map.
   */
  private Map<String, String[]> myIssueData;
  private ApplicationUser myUser;
  @Nullable
  private Issue mySampleIssue;
  private Issue myParentIssue;
  private Project myProject;
  private IssueType myIssueType;
  /**
   * Set only when the latest validation passed, so both entry points use it as the success flag
   * for that step.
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
   * Runs the same steps as process but never calls create, so the returned issue is not stored; it
   * is null when validation failed and its errors went into errors.
   */
  public Issue dummyIssue(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myValues = values;
    myErrors = errors;
    readParameters();
    initializeData();
    checkPermissions();
    validateCreateIssue();
    if (myValidationResult != null) return myValidationResult.getIssue();
    return null;
  }

  /**
   * Returns null when validation or creation failed, and the reasons are then in errors; otherwise
   * returns the long-id issue identity of the created issue.
   */
  public ItemIdentity process(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myValues = values;
    myErrors = errors;
    readParameters();
    initializeData();
    checkPermissions();
    validateCreateIssue();
    if (myValidationResult != null) {
      createIssue();
      if (myCreatedIssue != null) {
        postCreate();
        return ItemIdentity.longId("com.almworks.jira.structure:type-issue", myCreatedIssue.getId());
      }
    }
    return null;
  }

  /**
   * Linking happens only for sub-task types, and a link failure is only logged, so the issue stays
   * created and process still returns its identity.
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

  /**
   * Sub-task types are validated against their parent's id; the assertion relies on initializeData
   * having thrown when a sub-task's parent could not be resolved.
   */
  private void validateCreateIssue() throws StructureException {
    IssueInputParameters ip = prepareInputParameters();
    boolean subTask = myIssueType.isSubTask();
    assert !subTask || myParentIssue != null : mySample + " " + myParentIssueId + " " + myIssueType;
    IssueService.CreateValidationResult vr = subTask ? myIssueService.validateSubTaskCreate(myUser, myParentIssue.getId(), ip) : myIssueService
      .validateCreate(myUser, ip);
    if (vr.isValid()) {
      myValidationResult = vr;
    } else {
      // Cleared on failure so that process does not go on to create from an earlier, stale result.
      myValidationResult = null;
      myErrors.addErrorCollection(vr.getErrorCollection());
    }
  }

  /**
   * Called only with a non-null validation result; on success the stored issue is what postCreate
   * links and process identifies.
   */
  private void createIssue() throws StructureException {
    IssueService.IssueResult ir = myIssueService.create(myUser, myValidationResult);
    if (!ir.isValid()) {
      myErrors.addErrorCollection(ir.getErrorCollection());
    } else {
      myCreatedIssue = ir.getIssue();
    }
  }

  /**
   * Clone values are copied only when clone mode is on and a sample issue was resolved; the
   * caller's issue data, the project and the issue type are applied in every mode.
   */
  private IssueInputParameters prepareInputParameters() throws StructureException {
    assert myProject != null;
    assert myIssueType != null;

    IssueInputParameters ip = myIssueService.newIssueInputParameters();
    ip.setApplyDefaultValuesWhenParameterNotProvided(true);

    Issue sampleIssue = mySampleIssue;
    boolean clone = myCloneMode && sampleIssue != null;
    if (clone) {
      // Skipping the screen check lets copied values for fields absent from the create screen be
      // accepted.
      ip.setSkipScreenCheck(clone);
      ip.setResolutionId(null);
      // The reporter becomes the current user rather than the sample's reporter, and the
      // resolution is cleared so the copy starts unresolved.
      ip.setReporterId(myUser == null ? null : myUser.getName());
      ApplicationUser assignee = sampleIssue.getAssignee();
      ip.setAssigneeId(assignee == null ? null : assignee.getName());
      ip.setEnvironment(sampleIssue.getEnvironment());
      ip.setPriorityId(JiraFunc.ISSUE_PRIORITYID.apply(sampleIssue));
      ip.setSecurityLevelId(sampleIssue.getSecurityLevelId());

      // Only active versions of the sample are copied, while all of its components are.
      ip.setAffectedVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getAffectedVersions())));
      ip.setFixVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getFixVersions())));
      ip.setComponentIds(JiraFunc.PROJECTCONSTANT_ID.array(sampleIssue.getComponentObjects()));

      populateRequiredCustomFields(ip);
    }
    // GH Epic Name fix
    fixGreenHopperEpic(myIssueData);

    ip.getActionParameters().putAll(myIssueData);
    ip.setProjectId(myProject.getId());
    ip.setIssueTypeId(myIssueType.getId());
    return ip;
  }

  /**
   * Applies only when the GreenHopper version check passes, an epic issue type exists and the
   * issue being created is of that type; it changes the map passed in. For example, data with
   * summary ["Login"] and no epic name gains the epic name field id mapped to ["Login"].
   */
  private void fixGreenHopperEpic(Map<String, String[]> map) {
    if (myGreenHopperIntegration.getGreenHopperVersion() < 60100) return;
    IssueType epicType;
    if ((epicType = myGreenHopperIntegration.getEpicIssueType()) == null) return;
    if (myIssueType.equals(epicType)) { // creating an epic
      CustomField epicNameCf = myGreenHopperIntegration.getEpicNameCustomField();
      if (epicNameCf == null) return;
      // corrections are applied only if epic name custom field id is known
      // If epic name custom field not set, use summary as an epic name
      String epicName = StructureUtil.getSingleParameter(map, epicNameCf.getId());
      if (epicName == null || "".equals(epicName)) {
        String summary = StructureUtil.getSingleParameter(map, "summary");
        if (summary != null) {
          map.put(epicNameCf.getId(), new String[]{summary});
        }
      }
    }
  }

  /**
   * Builds an unsaved issue in the target project and type only to obtain the create screen's
   * field layout; the predicate limits the renderer to custom fields.
   */
  private void populateRequiredCustomFields(IssueInputParameters ip) {
    Issue issue = mySampleIssue;
    assert issue != null;
    MutableIssue transientIssue = myIssueFactory.getIssue();
    transientIssue.setProjectObject(myProject);
    transientIssue.setIssueTypeObject(myIssueType);
    // get visible orderable fields from the screen for the given project and issue type
    FieldScreenRenderer renderer =
      myFieldScreenRendererFactory
        .getFieldScreenRenderer(transientIssue, IssueOperations.CREATE_ISSUE_OPERATION, new Predicate<Field>() {
          @Override
          public boolean evaluate(Field field) {
            return field instanceof CustomField;
          }
        });
    FieldLayout fieldLayout = renderer.getFieldLayout();
    List<FieldLayoutItem> items =
      fieldLayout.getVisibleLayoutItems(myUser, myProject, new ArrayList<String>(Arrays.asList(myIssueType.getId())));
    for (FieldLayoutItem item : items) {
      OrderableField field = item.getOrderableField();
      if (!(field instanceof CustomField)) continue; // Only deal with custom fields here
      
      String fieldId = field.getId();
      // copy value only for copyable fields
      if (!JiraFieldUtils.isFieldCopiedFromSample(fieldId, item)) continue;
      
      // Writes the sample issue's value for this field into the input parameters.
      Util.reconstructActionParametersForCustomFieldValue(ip, issue, (CustomField) field, null);
    }
  }

  /**
   * Explicit parameters take precedence over the sample: pid over the sample's project, issuetype
   * over its type, parentIssue over its parent. For example, a sample in project A with pid naming
   * project B creates the issue in B. Any item that cannot be resolved raises INVALID_PARAMETER.
   */
  private void initializeData() throws StructureException {
    ApplicationUser user = myAuthenticationContext.getLoggedInUser();
    myUser = user;

    if (mySample > 0) {
      mySampleIssue = myIssueManager.getIssueObject(mySample);
      // 10 is the legacy "browse" permission id
      if (mySampleIssue == null || !myPermissionManager.hasPermission(10, mySampleIssue, user)) {
        throw StructureErrors.INVALID_PARAMETER.forIssue(mySample)
                                               .withMessage("Issue " + mySample + " is not found or not accessible");
      }
    }
    if (myProjectId > 0) {
      myProject = myProjectManager.getProjectObj(myProjectId);
    } else if (mySampleIssue != null) {
      myProject = mySampleIssue.getProjectObject();
    }
    if (myProject == null) {
      throw StructureErrors.INVALID_PARAMETER.forIssue(mySample)
                                             .withMessage("Project " + myProjectId + "(" + mySample + ") is not found or not accessible");
    }
    if (myIssueTypeId != null && !myIssueTypeId.isEmpty()) {
      myIssueType = myConstantsManager.getIssueType(myIssueTypeId);
    } else if (mySampleIssue != null) {
      myIssueType = mySampleIssue.getIssueType();
    }
    if (myIssueType == null) {
      throw StructureErrors.INVALID_PARAMETER.forIssue(mySample)
                                             .withMessage("Issue type " + myIssueTypeId + "(" + mySample + ") is not found");
    }
    // A parent is resolved only for sub-task types, and the user must be able to browse it, just
    // as for the sample.
    if (myIssueType.isSubTask()) {
      if (myParentIssueId > 0) {
        myParentIssue = myIssueManager.getIssueObject(myParentIssueId);
      } else if (mySampleIssue != null) {
        myParentIssue = mySampleIssue.getParentObject();
      }
      if (myParentIssue == null || !myPermissionManager.hasPermission(10, myParentIssue, user)) {
        throw StructureErrors.INVALID_PARAMETER.forIssue(mySample)
                                               .withMessage("Parent issue " + myParentIssueId + "(" + mySample + ") is not found or not accessible");
      }
    }
  }

  private void checkPermissions() throws StructureException {
    // do nothing
  }

  /**
   * Rejects requests lacking both a sample and a complete project/type pair, clone mode without a
   * sample, and a blank summary.
   */
  private void readParameters() throws StructureException {
    mySample = getSample();
    myProjectId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(myValues, "pid"));
    myIssueTypeId = StructureUtil.getSingleParameter(myValues, "issuetype");
    // without an explicit mode, clone whenever a sample is given
    String mode = StructureUtil.getSingleParameter(myValues, "mode");
    // A mode of "clone" in any letter case turns cloning on; any other mode turns it off even when
    // a sample is given.
    myCloneMode = mode != null ? "clone".equalsIgnoreCase(mode) : mySample > 0;
    myParentIssueId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(myValues, "parentIssue"));
    if (mySample <= 0 && (myProjectId <= 0 || myIssueTypeId == null)) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot create issue without sample issue or project/type pair");
    }
    
    if (myCloneMode && mySample <= 0) throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot clone without sample");
    
    Object issue = myValues.get("issue");
    // When "issue" is missing or not a map the data is empty, so the summary check below rejects
    // the request.
    myIssueData = issue instanceof Map ? RestUtil.getInputDataMap((Map) issue) : ImmutableMap.<String, String[]>of();
    if (StringUtils.isBlank(StructureUtil.getSingleParameter(myIssueData, "summary"))) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot create issue without summary");
    }
  }

  /**
   * Returns 0 when sampleItemId is absent; an id that parses but is not an issue identity raises
   * its own error, which the ParseException handler does not catch.
   */
  private long getSample() throws StructureException {
    String sampleItemId = StructureUtil.getSingleParameter(myValues, "sampleItemId");
    if (sampleItemId == null) return 0;
    try {
      ItemIdentity id = ItemIdentity.parse(sampleItemId);
      if (!CoreIdentities.isIssue(id)) throw StructureErrors.INVALID_PARAMETER.withMessage(
        "Cannot create an issue from something that is not an issue (" + sampleItemId + ")");
      return id.getLongId();
    } catch (ParseException e) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot parse sample item Id (" + sampleItemId + ")");
    }
  }
}
