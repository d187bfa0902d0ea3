/*
 * Serves REST endpoints under /config/fields that return HTML editors for Jira issue fields, or
 * for one field of a generic Structure item, so a client can edit values inline or prepare a new
 * issue. Issue requests end in loadFields, which builds a field screen renderer for the edit or
 * create operation and filters it to the requested ids. It then fills an IssueFieldsPseudoAction's
 * value holder and stores HTML or a localized error per field id in a RestIssueFields. The create
 * endpoint first builds an unsaved template issue from a sample issue and/or a project and type,
 * filling it with sample values or defaults. Generic items are resolved through a field accessor
 * and a StructureField whose type renders the editor.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.item.issue.IssueTransitionHelper;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.rest.v1.data.RestIssueFields;
import com.almworks.jira.structure.rest.v1.data.RestItemFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.StatusEditorRenderer;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeSystemField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/fields")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class FieldsConfigResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(FieldsConfigResource.class);
  // Field ids left out only when the caller names no fields; the filter in loadFields consults
  // this set just in that case, so an explicitly requested id here is still rendered.
  private static final Set<String> UNEDITABLE_INLINE = ImmutableSet.of("issuelinks", "worklogged", "attachment");

  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;
  private final FieldScreenRendererFactory myFieldScreenRendererFactory;
  private final IssueFactory myIssueFactory;
  private final ApplicationProperties myApplicationProperties;
  private final FieldManager myFieldManager;
  private final IssueTransitionHelper myIssueTransitionHelper;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldAccessorManager myGenericItemFieldAccessorManager;

  public FieldsConfigResource(IssueManager issueManager,
      PermissionManager permissionManager, StructurePluginHelper helper,
      FieldScreenRendererFactory fieldScreenRendererFactory, IssueFactory issueFactory,
      ApplicationProperties properties, FieldManager fieldManager,
      WorkflowManager workflowManager, StructureFieldManager structureFieldManager,
      GenericItemFieldAccessorManager genericItemFieldAccessorManager) {
    super(helper);
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myFieldScreenRendererFactory = fieldScreenRendererFactory;
    myIssueFactory = issueFactory;
    myApplicationProperties = properties;
    myFieldManager = fieldManager;
    // Built here from the workflow manager; it lists the statuses reachable from an issue's
    // current status for the status editor in loadFields.
    myIssueTransitionHelper = new IssueTransitionHelper(workflowManager);
    myStructureFieldManager = structureFieldManager;
    myGenericItemFieldAccessorManager = genericItemFieldAccessorManager;
  }

  @Path("/forUpdate")
  @GET
  public Response getUpdateFields(@QueryParam("issue") Long issueId, @QueryParam("field") List<String> fieldNames) {
    if (!isStructureAvailableToUser())
      return permissionViolation();
    if (issueId == null)
      return badRequest("no issues requested");
    RestIssueFields r = new RestIssueFields();
    r.issue = issueId;
    Issue issue = myIssueManager.getIssueObject(issueId);

    loadFields(r, issue, fieldNames, IssueOperations.EDIT_ISSUE_OPERATION, null);
    return ok(r);
  }

  @Path("/forMemoUpdate")
  @GET
  public Response getMemoUpdateFields(@QueryParam("memoId") Long memoId, @QueryParam("fieldId") String fieldId) {
    // Shorthand for the generic endpoint with the simple type "memo".
    return getGenericItemUpdateFields("memo", memoId, fieldId);
  }

  @Path("/forGenericItemUpdate")
  @GET
  public Response getGenericItemUpdateFields(@QueryParam("type") String simpleType,
      @QueryParam("id") long id, @QueryParam("field") String fieldId) {
    if (!isStructureAvailableToUser())
      return permissionViolation();
    if (simpleType == null)
      return badRequest("no item type requested");
    if (fieldId == null)
      return badRequest("no field requested");
    // The simple type is expanded to a full item type, e.g. type "memo" with id 42 gives an
    // identity of type "com.almworks.jira.structure:type-memo" and long id 42.
    String itemType = "com.almworks.jira.structure:type-" + simpleType;
    ItemIdentity itemId = ItemIdentity.longId(itemType, id);
    if (!GenericItemFieldsUtil.isFieldSupportingGenericItem(itemId))
      return badRequest("item type is not supported");
    // The id, identity string and item type are echoed even when loading the field later sets an
    // error instead of fields.
    RestItemFields r = new RestItemFields();
    r.id = id;
    r.itemId = itemId.toString();
    r.itemType = itemType;

    loadGenericItemField(r, itemId, fieldId);
    return ok(r);
  }

  @Path("/forCreate")
  @GET
  public Response getCreateFields(@QueryParam("sample") Long sampleIssueId, @QueryParam("project") Long projectId,
      @QueryParam("issuetype") String issueTypeId, @QueryParam("field") List<String> fieldNames)
  {
    if (!isStructureAvailableToUser())
      return permissionViolation();

    // get only project and issue type
    if (fieldNames != null && !fieldNames.isEmpty() && sampleIssueId == null) {
      List<String> otherFields = new ArrayList<String>(fieldNames);
      boolean hasProject = otherFields.remove("project");
      boolean hasType = otherFields.remove("issuetype");
      if (hasProject && hasType && otherFields.isEmpty()) {
        return getProjectAndIssueTypeFieldsForCreate();
      }
    }

    // With a sample, a missing project or type is taken from the sample below; without one, both
    // must be given.
    if (sampleIssueId == null && (projectId == null || issueTypeId == null))
      return badRequest("specify either sample issue, or project and type or both");

    RestIssueFields r = new RestIssueFields();
    r.issue = sampleIssueId;
    r.forCreate = true;

    MutableIssue sample = null;
    if (sampleIssueId != null) {
      sample = myIssueManager.getIssueObject(sampleIssueId);
      // An unknown sample, or one the user may not browse, yields an OK response carrying an error
      // rather than an HTTP error status.
      if (sample == null || !myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, sample, StructureAuth.getUser())) {
        r.error = myHelper.getI18n().getText("s.rest.config.fields.bad-issue-id");
        return ok(r);
      }
      if (projectId == null)
        projectId = JiraFunc.ISSUE_PROJECTID.apply(sample);
      if (issueTypeId == null)
        issueTypeId = JiraFunc.ISSUE_ISSUETYPEID.apply(sample);
    }
    r.project = projectId;
    r.issueType = issueTypeId;

    // A fresh unsaved issue from the factory serves as the template the create screen is rendered
    // against.
    MutableIssue issue = myIssueFactory.getIssue();
    try {
      // An IllegalArgumentException from setting the project becomes a bad request carrying its
      // message.
      issue.setProjectId(projectId);
    } catch (IllegalArgumentException e) {
      return badRequest(e.getMessage());
    }
    issue.setIssueTypeId(issueTypeId); 
    // An unknown type id leaves getIssueType null, which is rejected before any rendering.
    if (issue.getIssueType() == null) {
      return badRequest("cannot find issue type");
    }
    
    // For a sub-task sample the template gets the sample's parent, so the screen is rendered as
    // for a sub-task.
    boolean subTask = sample != null && sample.isSubTask(); 
    if (subTask)
      issue.setParentId(sample.getParentId());

    Map values = null;
    if (projectId != null && issueTypeId != null) {
      FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.CREATE_ISSUE_OPERATION);
      values = new HashMap();
      // Each create-screen field is filled from the sample when JiraFieldUtils says that field is
      // copied, otherwise with its defaults, and is then written into the template issue. The same
      // values map is later handed to loadFields to seed the action's value holder.
      for (FieldScreenRenderLayoutItem item : renderer.getAllScreenRenderItems()) {
        OrderableField field = item.getOrderableField();
        String fieldId = field.getId();
        // Since && binds tighter than ||, project and summary are always skipped. Issuetype is
        // skipped only for non-sub-tasks, so for a sub-task sample it is populated like any other
        // field.
        if ("project".equals(fieldId) || "issuetype".equals(fieldId) && !subTask || "summary".equals(fieldId))
          continue;
        if (sample != null && JiraFieldUtils.isFieldCopiedFromSample(fieldId, item.getFieldLayoutItem()))
          //noinspection unchecked
          field.populateFromIssue(values, sample);
        else
          //noinspection unchecked
          field.populateDefaults(values, issue);
        //noinspection unchecked
        field.updateIssue(item.getFieldLayoutItem(), issue, values);
      }
    }
    loadFields(r, issue, fieldNames, IssueOperations.CREATE_ISSUE_OPERATION, values);
    return ok(r);
  }

  // Renders only the project and issue type selectors against a blank issue. Both system fields
  // first update that issue from the action's empty value holder. When Structure is not enabled
  // for every project, structuredProjects also lists project ids so the client can narrow the
  // choice.
  private Response getProjectAndIssueTypeFieldsForCreate() {
    RestIssueFields r = new RestIssueFields();
    r.forCreate = true;
    MutableIssue issue = myIssueFactory.getIssue();
    IssueFieldsPseudoAction action = new IssueFieldsPseudoAction(IssueOperations.CREATE_ISSUE_OPERATION, myHelper);
    ProjectSystemField projectField = (ProjectSystemField) myFieldManager.getField(IssueFieldConstants.PROJECT);
    IssueTypeSystemField typeField = (IssueTypeSystemField) myFieldManager.getField(IssueFieldConstants.ISSUE_TYPE);
    //noinspection unchecked
    projectField.updateIssue(null, issue, action.getFieldValuesHolder());
    //noinspection unchecked
    typeField.updateIssue(null, issue, action.getFieldValuesHolder());
    r.fields = new HashMap<>();
    putFieldCreateHtml(r, projectField, issue, action);
    putFieldCreateHtml(r, typeField, issue, action);
    StructureConfiguration configuration = myHelper.getConfiguration();
    if (!configuration.isEnabledForAllProjects()) {
      // Projects the permission manager returns for the current user are kept only if they are
      // also currently enabled for Structure.
      Set<Project> projects = new HashSet<>(myPermissionManager.getProjects(11, myHelper.getUser()));
      projects.retainAll(configuration.getCurrentlyEnabledProjects());
      r.structuredProjects = JiraFunc.PROJECT_ID.arrayList(projects);
    }
    return ok(r);
  }

  private void putFieldCreateHtml(RestIssueFields r, OrderableField field, MutableIssue issue,
      IssueFieldsPseudoAction action)
  {
    RestIssueFields.FieldData fd = new RestIssueFields.FieldData();
    // The pseudo-action is passed both as the action and as the operation context the renderer
    // expects.
    fd.createHtml = field.getCreateHtml(null, action, action, issue,
      IssueFieldsPseudoAction.createDisplayParams());
    // Null or empty HTML records a "got nothing" error, but the entry is stored either way.
    if (fd.createHtml == null || fd.createHtml.isEmpty())
      fd.error = myHelper.getI18n().getText("s.w.config.fields.load-got-nothing", field.getId());
    r.fields.put(field.getId(), fd);
  }

  // Fills r with per-field HTML or errors for the given operation. The requested ids are copied
  // into a mutable set that serves as a checklist: each rendered id removes itself, and any left
  // at the end get a "got nothing" error, so every requested id appears in the result. Values from
  // the create path are copied into the action's holder before anything is rendered.
  private void loadFields(RestIssueFields r, @Nullable Issue issue, List<String> fieldNames,
      ScreenableIssueOperation operation, @Nullable Map values) 
  {
    final boolean allFields = fieldNames == null || fieldNames.isEmpty();
    IssueFieldsPseudoAction action = new IssueFieldsPseudoAction(operation, myHelper);
    if (values != null)
      action.getFieldValuesHolder().putAll(values);
    ApplicationUser user = StructureAuth.getUser();
    I18nHelper i18nHelper = myHelper.getI18n();
    // Precedence makes this "null issue, or a project-bound issue the user may not browse"; an
    // issue without a project skips the permission check.
    if (issue == null || issue.getProjectObject() != null && !myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user))
      r.error = i18nHelper.getText("s.rest.config.fields.bad-issue-id");
    else {
      r.fields = new HashMap<>();
      Long timeSpent = issue.getTimeSpent();
      // The original estimate stays changeable unless legacy time tracking is on and time has been
      // logged. For example, timeSpent 3600 with legacy on gives false, while timeSpent 0 or null
      // gives true.
      r.canChangeOriginalEstimate = timeSpent == null || timeSpent <= 0 || !isTimeTrackingLegacyMode();
      final Set<String> fields = allFields ? null : new HashSet<>(fieldNames);

      // with no requested fields, all fields except the ones not editable inline are rendered
      FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(
          issue, operation, candidate -> {
        Field input = candidate;
        // Null candidates never pass; with an explicit list, only the named ids pass.
        if (input == null)
          return false;
        String id = input.getId();
        if (allFields)
          return !UNEDITABLE_INLINE.contains(id);
        return fields.contains(id);
      });

      if (renderer == null) {
        // A null renderer ends the method with a localized error that includes the issue key.
        r.error = i18nHelper.getText("s.rest.config.fields.no-renderer", StructureUtil.nn(issue.getKey()));
        return;
      }
      if (fields != null && !fields.isEmpty()) {
        // Status gets its own editor, built from the statuses reachable through the workflow. On
        // success it leaves the checklist so it is not later reported as missing.
        if (fields.contains("status")) {
          RestIssueFields.FieldData fieldData = new RestIssueFields.FieldData();
          try {
            fieldData.name = "status";
            com.almworks.jira.structure.util.Response<List<Status>> statuses = myIssueTransitionHelper.collectAccessibleStatuses(issue, issue.getStatus());
            if (statuses.isError()) {
              I18nText error = statuses.getError();
              // A helper error is rethrown so the catch below handles it like any other rendering
              // failure.
              throw StructureErrors.GENERIC_ERROR.withLocalizedMessage(error.getI18nKey(), error.getArguments());
            }
            fieldData.editHtml = StatusEditorRenderer.renderHtml(issue.getStatus(), statuses.getValue());
            r.fields.put("status", fieldData);
            fields.remove("status");
          } catch (Exception e) {
            // On failure this fieldData is not added to r.fields, and "status" stays in the
            // checklist, so the final loop reports it with the "got nothing" error.
            fieldData.error = i18nHelper.getText("s.rest.config.fields.not-applicable", "status", issue.getKey());
            if (logger.isDebugEnabled()) logger.debug("cannot render status editor");
          }
        }
      }
      List<FieldScreenRenderLayoutItem> items = renderer.getAllScreenRenderItems();

      // For saved issues, current values are loaded into the holder so the editors show them; a
      // template issue relies on values seeded from the create path. A failure on one item is only
      // logged and does not stop the others.
      if (issue.isCreated()) {
        for (FieldScreenRenderLayoutItem item : items) {
          try {
            if (item.isShow(issue))
              //noinspection unchecked
              item.populateFromIssue(action.getFieldValuesHolder(), issue);
          } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug("cannot render " + item);
          }
        }
      }
      // Every rendered screen item gets an entry, even when its HTML cannot be produced.
      for (FieldScreenRenderLayoutItem item : items) {
        OrderableField field = item.getFieldLayoutItem().getOrderableField();
        String id = field.getId();
        if (fields != null)
          fields.remove(id);
        RestIssueFields.FieldData fieldData = new RestIssueFields.FieldData();
        r.fields.put(id, fieldData);
        fieldData.name = i18nHelper.getText(StructureUtil.nn(field.getNameKey()));
        try {
          // Items that do not apply to the issue, or whose rendering throws, get a not-applicable
          // error naming the field and issue key.
          if (item.isShow(issue)) {
            if (operation == IssueOperations.CREATE_ISSUE_OPERATION)
              fieldData.createHtml = item.getCreateHtml(action, action, issue, IssueFieldsPseudoAction.createDisplayParams());
            else {
              // Only the create and edit operations reach this method, so anything that is not
              // create is treated as edit.
              assert operation == IssueOperations.EDIT_ISSUE_OPERATION : operation;
              fieldData.editHtml = item.getEditHtml(action, action, issue, IssueFieldsPseudoAction.createDisplayParams());
            }
          } else
            fieldData.error = i18nHelper.getText("s.rest.config.fields.not-applicable", fieldData.name, issue.getKey());
        } catch (Exception e) {
          fieldData.error = i18nHelper.getText("s.rest.config.fields.not-applicable", fieldData.name, issue.getKey());
          if (logger.isDebugEnabled()) logger.debug("cannot render " + item, e);
        }
      }
      // Ids still in the checklist matched no screen item and were not handled as status.
      if (fields != null)
        for (String id : fields) {
          RestIssueFields.FieldData fieldData = new RestIssueFields.FieldData();
          fieldData.error = i18nHelper.getText("s.w.config.fields.load-got-nothing", id);
          r.fields.put(id, fieldData);
        }
    }
  }

  // Checks in order that an accessor exists for the item, that the field exists and is visible in
  // the accessor's config, and that it is editable. The first failing check sets an error and
  // returns with r.fields left null.
  private void loadGenericItemField(@NotNull RestItemFields r, @NotNull ItemIdentity itemId, @NotNull String fieldId) {
    I18nHelper i18nHelper = myHelper.getI18n();

    GenericItemFieldAccessor fieldAccessor = myGenericItemFieldAccessorManager.getFieldAccessor(itemId);
    if (fieldAccessor == null) {
      r.error = i18nHelper.getText("s.rest.config.fields.bad-item-id");
      return;
    }

    StructureField<?> field = myStructureFieldManager.getStructureField(fieldId);
    StructureFieldConfig fieldConfig = fieldAccessor.getConfig();
    if (field == null || !fieldConfig.isFieldVisible(field)) {
      r.error = i18nHelper.getText("s.rest.config.memo.fields.not-supported", fieldId);
      return;
    }

    if (!fieldConfig.isFieldEditable(field)) {
      r.error = i18nHelper.getText("s.ext.type.memo.error.uneditable-field", field.getNameTranslation(i18nHelper.getLocale()));
      return;
    }

    r.fields = new HashMap<>();
    RestItemFields.FieldData fieldData = new RestItemFields.FieldData();
    r.fields.put(fieldId, fieldData);
    fieldData.id = fieldId;
    fieldData.name = field.getName();
    try {
      fieldData.editHtml = getGenericItemEditHtml(fieldAccessor, field);
    } catch (Exception e) {
      // A rendering failure is stored on the field entry, with the numeric item id in the message,
      // instead of failing the request.
      fieldData.error = i18nHelper.getText("s.rest.config.memo.fields.not-applicable", fieldData.name, r.id.toString());
      if (logger.isDebugEnabled()) logger.debug("cannot render " + r.id, e);
    }
  }

  // The type parameter ties the value read through the accessor to the field's type, so
  // getEditHtml receives a value of the matching type.
  private <T> String getGenericItemEditHtml(@NotNull GenericItemFieldAccessor fieldAccessor, @NotNull StructureField<T> field) {
    T value = fieldAccessor.getFieldValue(field);
    return field.getType().getEditHtml(value, field, fieldAccessor.getConfig());
  }

  // Reads the Jira application option for legacy estimate behaviour, which the original-estimate
  // check in loadFields uses.
  private boolean isTimeTrackingLegacyMode() {
    //noinspection deprecation
    return myApplicationProperties.getOption("jira.timetracking.estimates.legacy.behaviour");
  }
}
