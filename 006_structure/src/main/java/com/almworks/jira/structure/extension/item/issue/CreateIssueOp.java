/*
 * Creates a Jira issue from a REST-style parameter map, either from an explicit project and issue
 * type or by cloning a sample issue, and can also validate alone to produce a dummy issue. Both
 * entry points share one pipeline: readParameters parses the map into fields, initializeData
 * resolves the project, issue type, sample and parent, and validateCreateIssue builds
 * IssueInputParameters and validates them. process then creates the issue and links a sub-task to
 * its parent. All of these steps pass state through mutable instance fields, so one instance
 * handles one call at a time. Bad parameters throw StructureException, while validation and
 * creation failures are added to the ErrorCollection and produce a null result.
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
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.Predicate;
import com.google.common.collect.ImmutableMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
   * Raw inputs filled by readParameters; zero in mySample, myProjectId or myParentIssueId means
   * the value was not given.
   */
  private Map<String, Object> myValues;
  private ErrorCollection myErrors;
  private long mySample;
  private long myProjectId;
  private String myIssueTypeId;
  private boolean myCloneMode;
  private long myParentIssueId;
  private Map<String, String[]> myIssueData;

  /**
   * Resolved objects set by initializeData and the later steps, then read by the steps that
   * follow.
   */
  private ApplicationUser myUser;
  @Nullable
  private Issue mySampleIssue;
  private Issue myParentIssue;
  private Project myProject;
  private IssueType myIssueType;
  private IssueService.CreateValidationResult myValidationResult;
  private MutableIssue myCreatedIssue;

  public CreateIssueOp(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, SubTaskManager subtaskManager,
    IssueService issueService, ProjectManager projectManager,
    ConstantsManager constantsManager, FieldScreenRendererFactory fieldScreenRendererFactory,
    IssueFactory issueFactory, GreenHopperIntegration greenHopperIntegration)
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
   * Runs the same parsing and validation as process but never creates anything; returns the issue
   * held in the validation result, or null after adding the validation errors.
   */
  public Issue dummyIssue(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myValues = values;
    myErrors = errors;
    readParameters();
    initializeData();
    checkPermissions();
    validateCreateIssue();
    if (myValidationResult != null)
      return myValidationResult.getIssue();
    else
      return null;
  }

  /**
   * Returns the new issue's identity under the issue item type key, or null when validation or
   * creation failed; in that case the reasons are in errors.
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
   * A failed parent link is only logged, so process still returns the identity of an issue that
   * was created but not linked.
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
   * initializeData throws for sub-task types without a resolvable parent, which is what the assert
   * relies on; sub-tasks are validated against the parent's id.
   */
  private void validateCreateIssue() throws StructureException {
    IssueInputParameters ip = prepareInputParameters();
    final boolean subTask = myIssueType.isSubTask();
    assert !subTask || myParentIssue != null : mySample + " " + myParentIssueId + " " + myIssueType;
    final IssueService.CreateValidationResult vr =
      subTask ? myIssueService.validateSubTaskCreate(myUser, myParentIssue.getId(), ip)
        : myIssueService.validateCreate(myUser, ip);
    if (vr.isValid()) myValidationResult = vr;
    else {
      // Clearing the result makes process skip creation after a failed validation.
      myValidationResult = null;
      myErrors.addErrorCollection(vr.getErrorCollection());
    }
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private void createIssue() throws StructureException {
    final IssueService.IssueResult ir = myIssueService.create(myUser, myValidationResult);
    // Reset first so a failed creation leaves null, which process uses to skip postCreate.
    myCreatedIssue = null;
    if (ir.isValid())
      myCreatedIssue = ir.getIssue();
    else myErrors.addErrorCollection(ir.getErrorCollection());
  }

  private IssueInputParameters prepareInputParameters() throws StructureException {
    assert myProject != null;
    assert myIssueType != null;

    IssueInputParameters ip = myIssueService.newIssueInputParameters();
    // Fields absent from the parameters get their configured defaults instead of being left empty.
    ip.setApplyDefaultValuesWhenParameterNotProvided(true);

    final Issue sampleIssue = mySampleIssue;
    // Clone mode alone is not enough; a resolved sample issue is also required before any values
    // are copied.
    final boolean clone = myCloneMode && sampleIssue != null;

    if (clone) {
      // Copied values may belong to fields that are not on the create screen, so the screen check
      // is skipped in clone mode.
      ip.setSkipScreenCheck(clone);

      // The resolution is cleared and the current user becomes reporter, while the assignee,
      // environment, priority, security level, versions and components come from the sample.
      ip.setResolutionId(null);
      ip.setReporterId(myUser == null ? null : myUser.getName());
      ApplicationUser assignee = sampleIssue.getAssignee();
      ip.setAssigneeId(assignee == null ? null : assignee.getName());
      ip.setEnvironment(sampleIssue.getEnvironment());
      ip.setPriorityId(JiraFunc.ISSUE_PRIORITYID.apply(sampleIssue));
      ip.setSecurityLevelId(sampleIssue.getSecurityLevelId());
      // Versions pass through the JiraFunc.VERSION_ACTIVE filter before their ids are taken;
      // components are copied without filtering.
      ip.setAffectedVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getAffectedVersions())));
      ip.setFixVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(sampleIssue.getFixVersions())));
      ip.setComponentIds(JiraFunc.PROJECTCONSTANT_ID.array(sampleIssue.getComponentObjects()));

      populateRequiredCustomFields(ip);
    }
    // The caller's issue data is added after the cloned values, and the project and issue type are
    // set last of all.
    fixGreenHopperEpic(myIssueData);
    ip.getActionParameters().putAll(myIssueData);

    ip.setProjectId(myProject.getId());
    ip.setIssueTypeId(myIssueType.getId());
    return ip;
  }

  /**
   * Only acts when the target type is the epic type and an epic name field exists. For example,
   * summary "Login" with no or empty epic name puts {"Login"} under the epic name field id; the
   * map is changed in place.
   */
  private void fixGreenHopperEpic(Map<String, String[]> map) {
    IssueType epicType = myGreenHopperIntegration.getEpicIssueType();
    if (epicType == null || !myIssueType.equals(epicType)) return;
    CustomField epicNameCf = myGreenHopperIntegration.getEpicNameCustomField();
    if (epicNameCf == null) return;
    String epicName = StructureUtil.getSingleParameter(map, epicNameCf.getId());
    if (epicName == null || "".equals(epicName)) {
      String summary = StructureUtil.getSingleParameter(map, "summary");
      if (summary != null) {
        map.put(epicNameCf.getId(), new String[] {summary});
      }
    }
  }

  /**
   * Builds a transient issue with the target project and type only to get the create-operation
   * field layout filtered to custom fields. Then, for each custom field visible to the user, it
   * copies the sample's value into the parameters when JiraFieldUtils.isFieldCopiedFromSample
   * allows it.
   */
  private void populateRequiredCustomFields(IssueInputParameters ip) {
    Issue issue = mySampleIssue;
    assert issue != null;
    MutableIssue transientIssue = myIssueFactory.getIssue();
    transientIssue.setProjectObject(myProject);
    transientIssue.setIssueTypeObject(myIssueType);
    final FieldScreenRenderer renderer =
      myFieldScreenRendererFactory.getFieldScreenRenderer(transientIssue,
        IssueOperations.CREATE_ISSUE_OPERATION,
        new Predicate<Field>() {
          @Override
          public boolean evaluate(Field field) {
            return field instanceof CustomField;
          }
        });
    FieldLayout fieldLayout = renderer.getFieldLayout();
    List<FieldLayoutItem> items = fieldLayout.getVisibleLayoutItems(myUser, myProject, new ArrayList<String>(Arrays.asList(myIssueType.getId())));
    for (FieldLayoutItem item : items) {
      OrderableField field = item.getOrderableField();
      if (!(field instanceof CustomField)) continue;
      String fieldId = field.getId();
      if (!JiraFieldUtils.isFieldCopiedFromSample(fieldId, item)) continue;
      Util.reconstructActionParametersForCustomFieldValue(ip, issue, (CustomField) field, null);
    }
  }

  /**
   * The resolved fields are reset first so a reused instance keeps no earlier sample, type or
   * parent; the sample must exist and be browsable by the logged-in user.
   */
  private void initializeData() throws StructureException {
    ApplicationUser user = myAuthenticationContext.getLoggedInUser();
    myUser = user;
    mySampleIssue = null;
    myIssueType = null;
    myParentIssue = null;
    if (mySample > 0) {
      mySampleIssue = myIssueManager.getIssueObject(mySample);
      if (mySampleIssue == null || !myPermissionManager.hasPermission(Permissions.BROWSE, mySampleIssue, user))
        throw StructureErrors.INVALID_PARAMETER
          .forIssue(mySample).withMessage("Issue " + mySample + " is not found or not accessible");
    }

    // when both exist we use explicitly specified value.
    if (myProjectId > 0) {
      myProject = myProjectManager.getProjectObj(myProjectId);
    } else if (mySampleIssue != null) {
      myProject = mySampleIssue.getProjectObject();
    }

    // Reached when the explicit project id matches no project, or when neither a project id nor a
    // sample was given.
    if (myProject == null)
      throw StructureErrors.INVALID_PARAMETER
        .forIssue(mySample).withMessage("Project " + myProjectId + "(" + mySample + ") is not found or not accessible");

    // An explicit type wins; an empty string falls back to the sample's type, and with no sample
    // it leads to the exception below.
    if (myIssueTypeId != null && !myIssueTypeId.isEmpty()) {
      myIssueType = myConstantsManager.getIssueType(myIssueTypeId);
    } else if (mySampleIssue != null) {
      myIssueType = mySampleIssue.getIssueType();
    }

    if (myIssueType == null)
      throw StructureErrors.INVALID_PARAMETER
        .forIssue(mySample).withMessage("Issue type " + myIssueTypeId + "(" + mySample + ") is not found");

    // A parent is only resolved for sub-task types: the explicit parentIssue id is used first,
    // otherwise the sample's own parent, and it must be browsable. For example, cloning a sub-task
    // with no parentIssue places the copy under the same parent as the original.
    if (myIssueType.isSubTask()) {
      if (myParentIssueId > 0) {
        myParentIssue = myIssueManager.getIssueObject(myParentIssueId);
      } else if (mySampleIssue != null) {
        myParentIssue = mySampleIssue.getParentObject();
      }

      if (myParentIssue == null || !myPermissionManager.hasPermission(Permissions.BROWSE, myParentIssue, user))
        throw StructureErrors.INVALID_PARAMETER
          .forIssue(mySample)
          .withMessage("Parent issue " + myParentIssueId + "(" + mySample + ") is not found or not accessible");
    }
  }

  /**
   * Performs no checks; browse access to the sample and parent is enforced in initializeData.
   */
  private void checkPermissions() throws StructureException {
  }

  /**
   * An explicit mode clones only when it equals "clone" ignoring case, and any other value
   * disables cloning; without a mode, a sample turns cloning on. Either a sample or both pid and
   * issuetype must be given, and a non-blank summary in the "issue" map is always required.
   */
  private void readParameters() throws StructureException {
    mySample = getSample();
    myProjectId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(myValues, "pid"));
    myIssueTypeId = StructureUtil.getSingleParameter(myValues, "issuetype");
    String mode = StructureUtil.getSingleParameter(myValues, "mode");
    myCloneMode = mode != null ? "clone".equalsIgnoreCase(mode) : mySample > 0;
    myParentIssueId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(myValues, "parentIssue"));
    if (mySample <= 0 && (myProjectId <= 0 || myIssueTypeId == null))
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot create issue without sample issue or project/type pair");
    if (myCloneMode && mySample <= 0)
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot clone without sample");

    final Object issue = myValues.get("issue");
    // A non-map "issue" value becomes an empty map, which then fails the summary check below.
    myIssueData = issue instanceof Map ? RestUtil.getInputDataMap((Map<String, Object>) issue) : ImmutableMap.<String, String[]>of();
    if (StringUtils.isBlank(StructureUtil.getSingleParameter(myIssueData, "summary")))
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot create issue without summary");
  }

  /**
   * A missing sampleItemId returns 0, meaning no sample. An unparsable id or a non-issue identity
   * is turned into INVALID_PARAMETER; the non-issue case throws StructureException, which the
   * ParseException catch does not intercept.
   */
  private long getSample() throws StructureException {
    String sampleItemId = StructureUtil.getSingleParameter(myValues, "sampleItemId");
    if (sampleItemId == null)
      return 0L;
    try {
      ItemIdentity id = ItemIdentity.parse(sampleItemId);
      if (!CoreIdentities.isIssue(id))
        throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot create an issue from something that is not an issue (" + sampleItemId + ")");
      return id.getLongId();
    } catch (ParseException e) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Cannot parse sample item Id (" + sampleItemId + ")");
    }
  }
}
