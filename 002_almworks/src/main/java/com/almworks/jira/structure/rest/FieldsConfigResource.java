/*
 * REST resource that returns Jira field editor HTML fragments, so a client can edit an existing
 * issue or fill in fields for a new one. Both endpoints check Structure access, then obtain an
 * issue: the stored one for editing, or a fresh in-memory issue for creation that can be seeded
 * from a sample issue. loadFields then asks a FieldScreenRenderer for the screen items matching
 * the requested field ids. It fills a shared values map through IssueFieldsPseudoAction and
 * records HTML or an error message per field in a RestIssueFields. Unknown or unbrowsable issues
 * come back as an error inside a 200 response, while missing parameters give a bad request.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.rest.data.RestIssueFields;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.actions.StructureActionSupport;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueTypeSystemField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.Predicate;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@Path("/config/fields")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@AnonymousAllowed
public class FieldsConfigResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(FieldsConfigResource.class);
  // Fields left out when the client asks for all fields; they are still rendered if requested
  // explicitly by id, because the filter then checks only the requested set.
  private static final Set<String> UNEDITABLE_INLINE =
    Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("issuelinks", "worklog", "attachment")));

  private final FieldScreenRendererFactory myFieldScreenRendererFactory;
  private final IssueFactory myIssueFactory;
  private final ApplicationProperties myApplicationProperties;

  public FieldsConfigResource(IssueManager issueManager,
    JiraAuthenticationContext authenticationContext, PermissionManager permissionManager,
    StructurePluginHelper helper, StructureManager structureManager, FieldScreenRendererFactory fieldScreenRendererFactory,
    IssueFactory issueFactory, ApplicationProperties properties, StructureLicenseManager licenseManager) {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myFieldScreenRendererFactory = fieldScreenRendererFactory;
    myIssueFactory = issueFactory;
    myApplicationProperties = properties;
  }

  @Path("/forUpdate")
  @GET
  public Response getUpdateFields(@QueryParam("issue") Long issueId, @QueryParam("field") List<String> fieldNames) {
    if (!isStructureAvailableToUser())
      return permissionViolation();

    // A non-existent id is not rejected here: getIssueObject may return null, and loadFields then
    // reports bad-issue-id inside an OK response.
    if (issueId == null)
      return badRequest("no issues requested");

    RestIssueFields r = new RestIssueFields();
    r.issue = issueId;

    Issue issue = myIssueManager.getIssueObject(issueId);
    // No precomputed values are passed for editing, so loadFields fills the values holder from the
    // stored issue itself.
    loadFields(r, issue, fieldNames, IssueOperations.EDIT_ISSUE_OPERATION, null);
    return ok(r);
  }

  @Path("/forCreate")
  @GET
  public Response getCreateFields(@QueryParam("sample") Long sampleIssueId, @QueryParam("project") Long projectId,
    @QueryParam("issuetype") String issueTypeId, @QueryParam("field") List<String> fieldNames)
  {
    if (!isStructureAvailableToUser())
      return permissionViolation();

    // Shortcut for a request like field=project&field=issuetype with no sample: only the two
    // selectors are returned, and any project or issuetype parameters are ignored.
    if (fieldNames != null && !fieldNames.isEmpty() && sampleIssueId == null) {
      // if only project and issue type are requested and there's no sample issue,
      // use a special handler to get just these two fields
      List<String> otherFields = new ArrayList<String>(fieldNames);
      boolean hasProject = otherFields.remove("project");
      boolean hasType = otherFields.remove("issuetype");
      if (hasProject && hasType && otherFields.isEmpty())
        return getProjectAndIssueTypeFieldsForCreate();
    }

    // Either a sample issue is required, or both project and type are, because the fresh issue
    // below needs both to pick a create screen.
    if (sampleIssueId == null && (projectId == null || issueTypeId == null))
      return badRequest("specify either sample issue, or project and type or both");

    RestIssueFields r = new RestIssueFields();
    r.issue = sampleIssueId;
    r.forCreate = true;

    MutableIssue sample = null;
    if (sampleIssueId != null) {
      sample = myIssueManager.getIssueObject(sampleIssueId);
      // A missing or unbrowsable sample is reported in the body with status 200, like the edit
      // path's bad-issue-id case.
      if (sample == null || !(myPermissionManager.hasPermission(Permissions.BROWSE, sample, myHelper.getUser()))) {
        r.error = myAuthenticationContext.getI18nHelper().getText("s.rest.config.fields.bad-issue-id");
        return ok(r);
      }
      // Explicit parameters win over the sample; the sample only fills whichever of project or
      // type was not given.
      if (projectId == null) projectId = JiraFunc.ISSUE_PROJECTID.apply(sample);
      if (issueTypeId == null) issueTypeId = JiraFunc.ISSUE_ISSUETYPEID.apply(sample);
    }

    r.project = projectId;
    r.issueType = issueTypeId;

    // A new unsaved issue that only carries the chosen project, type and values; nothing here
    // stores it.
    MutableIssue issue = myIssueFactory.getIssue();
    try {
      // An unknown project id surfaces as an IllegalArgumentException, which is turned into a bad
      // request carrying its message.
      issue.setProjectId(projectId);
    } catch (IllegalArgumentException e) {
      return badRequest(e.getMessage());
    }
    issue.setIssueTypeId(issueTypeId);
    if (issue.getIssueType() == null) return badRequest("cannot find issue type " + issueTypeId);
    // For a sub-task sample the parent is copied, so the create screen and defaults are those of a
    // sub-task under the same parent.
    boolean subTask = sample != null && sample.isSubTask();
    if (subTask)
      issue.setParentId(sample.getParentId());

    Map values = null;
    // If project or type is still null here, values stays null and loadFields starts from an empty
    // values holder.
    if (projectId != null && issueTypeId != null) {
      FieldScreenRenderer renderer =
        myFieldScreenRendererFactory.getFieldScreenRenderer(myHelper.getUser(), issue, IssueOperations.CREATE_ISSUE_OPERATION, false);
      values = new HashMap();
      // Each create-screen item is first populated into values, from the sample or from defaults,
      // then written into the in-memory issue by updateIssue. This lets later items and the
      // rendering in loadFields see the earlier fields' values.
      for (FieldScreenRenderLayoutItem item : (List<FieldScreenRenderLayoutItem>) renderer.getAllScreenRenderItems()) {
        OrderableField field = item.getOrderableField();
        String fieldId = field.getId();
        // Project and summary are always skipped; issue type is skipped only when not a sub-task.
        if ("project".equals(fieldId) || ("issuetype".equals(fieldId) && !subTask) || "summary".equals(fieldId))
          continue; // these fields are not filled from the sample or defaults
        if (sample != null && CreateIssueOp.isFieldCopiedFromSample(fieldId, item.getFieldLayoutItem())) {
          field.populateFromIssue(values, sample);
        } else {
          field.populateDefaults(values, issue);
        }
        field.updateIssue(item.getFieldLayoutItem(), issue, values);
      }
    }

    // values seeds the pseudo action's holder, so the rendered create HTML shows the copied or
    // default values.
    loadFields(r, issue, fieldNames, IssueOperations.CREATE_ISSUE_OPERATION, values);
    return ok(r);
  }

  // Builds only the project and issue-type selectors on an empty issue, with no project or type
  // context, plus the projects where Structure may be used.
  private Response getProjectAndIssueTypeFieldsForCreate() {
    RestIssueFields r = new RestIssueFields();
    r.forCreate = true;
    MutableIssue issue = myIssueFactory.getIssue();

    IssueFieldsPseudoAction action = new IssueFieldsPseudoAction(IssueOperations.CREATE_ISSUE_OPERATION);

    FieldManager fm = ComponentAccessor.getFieldManager();
    ProjectSystemField projectField = (ProjectSystemField) fm.getField("project");
    IssueTypeSystemField typeField = (IssueTypeSystemField) fm.getField("issuetype");
    // Each field is run through updateIssue with a null layout item and the still-empty values
    // holder before its HTML is requested.
    projectField.updateIssue(null, issue, action.getFieldValuesHolder());
    typeField.updateIssue(null, issue, action.getFieldValuesHolder());

    r.fields = new HashMap<String, RestIssueFields.FieldData>();
    putFieldCreateHtml(r, projectField, issue, action);
    putFieldCreateHtml(r, typeField, issue, action);

    StructureConfiguration configuration = myHelper.getConfiguration();
    // When Structure is not enabled everywhere, the list is the intersection of projects where the
    // user may create issues and projects with Structure enabled; otherwise structuredProjects is
    // left unset.
    if (!configuration.isEnabledForAllProjects()) {
      Set<Project> projects = new HashSet<Project>(myPermissionManager.getProjectObjects(Permissions.CREATE_ISSUE, myHelper.getUser()));
      projects.retainAll(configuration.getCurrentlyEnabledProjects());
      r.structuredProjects = JiraFunc.PROJECT_ID.arrayList(projects);
    }

    return ok(r);
  }

  private void putFieldCreateHtml(RestIssueFields r, OrderableField field, MutableIssue issue, IssueFieldsPseudoAction action) {
    RestIssueFields.FieldData fd = new RestIssueFields.FieldData();
    fd.createHtml = field.getCreateHtml(null, action, action, issue, createDisplayParams());
    // Null or empty HTML is kept as is, but it also gets a load-got-nothing error naming the field
    // id.
    if (fd.createHtml == null || fd.createHtml.isEmpty())
      fd.error = myAuthenticationContext.getI18nHelper().getText("s.w.config.fields.load-got-nothing", field.getId());
    r.fields.put(field.getId(), fd);
  }

  private void loadFields(RestIssueFields r, @Nullable Issue issue, List<String> fieldNames,
    ScreenableIssueOperation operation, @Nullable Map values)
  {
    // A null or empty field list means all screen fields except UNEDITABLE_INLINE.
    final boolean allFields = fieldNames == null || fieldNames.isEmpty();
    IssueFieldsPseudoAction action = new IssueFieldsPseudoAction(operation);
    if (values != null)
      action.values.putAll(values);
    User user = myHelper.getUser();
    I18nHelper i18nHelper = myAuthenticationContext.getI18nHelper();
    // An issue with no project object skips the browse check; a null issue or a denied browse
    // permission ends in bad-issue-id with no fields map.
    if (issue != null && (issue.getProjectObject() == null || myPermissionManager.hasPermission(Permissions.BROWSE, issue, user))) {
      r.fields = new HashMap<String, RestIssueFields.FieldData>();
      Long timeSpent = issue.getTimeSpent();
      // The original estimate stays changeable unless time has been logged and legacy time
      // tracking is on; for example, timeSpent 3600 with the legacy option set gives false.
      r.canChangeOriginalEstimate = timeSpent == null || timeSpent <= 0 || !isTimeTrackingLegacyMode();
      // A mutable copy: ids are removed as screen items are rendered, so whatever remains
      // afterwards was requested but is not on the screen.
      final Set<String> fields = allFields ? null : new HashSet<String>(fieldNames);
      FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(user, issue, operation, new Predicate<Field>() {
        @Override
        public boolean evaluate(Field input) {
          if (input == null) return false;
          String id = input.getId();
          if (allFields) {
            return !UNEDITABLE_INLINE.contains(id);
          } else {
            return fields.contains(id);
          }
        }
      });
      // Without a renderer the response carries an empty fields map and an error naming the issue
      // key.
      if (renderer == null) {
        r.error = i18nHelper.getText("s.rest.config.fields.no-renderer", Util.nn(issue.getKey()));
        return;
      }
      List<FieldScreenRenderLayoutItem> items = renderer.getAllScreenRenderItems();
      // Only stored issues are read back into the values holder; for creation the holder was
      // already seeded by the caller. A failing item is logged at debug level and skipped, so one
      // field cannot abort the others.
      if (issue.isCreated()) {
        for (FieldScreenRenderLayoutItem item : items) {
          try {
            if (item.isShow(issue))
              item.populateFromIssue(action.values, issue);
          } catch (Exception e) {
            if (logger.isDebugEnabled())
              logger.debug("cannot render " + item);
          }
        }
      }
      // Each screen item gets a FieldData entry with a localized name, even when it is hidden or
      // fails to render.
      for (FieldScreenRenderLayoutItem item : items) {
        OrderableField field = item.getFieldLayoutItem().getOrderableField();
        String id = field.getId();
        if (fields != null) fields.remove(id);
        RestIssueFields.FieldData fieldData = new RestIssueFields.FieldData();
        r.fields.put(id, fieldData);
        fieldData.name = i18nHelper.getText(Util.nn(field.getNameKey()));
        try {
          if (item.isShow(issue)) {
            // The operations are compared by identity, so only the IssueOperations constants
            // select a branch; any other value reaches the assertion, which is checked only when
            // assertions are enabled.
            if (operation == IssueOperations.CREATE_ISSUE_OPERATION) {
              fieldData.createHtml = item.getCreateHtml(action, action, issue, createDisplayParams());
            } else {
              assert operation == IssueOperations.EDIT_ISSUE_OPERATION : operation;
              fieldData.editHtml = item.getEditHtml(action, action, issue, createDisplayParams());
            }
          } else
            fieldData.error = i18nHelper.getText("s.rest.config.fields.not-applicable", fieldData.name, issue.getKey());
        } catch (Exception e) {
          fieldData.error = i18nHelper.getText("s.rest.config.fields.not-applicable", fieldData.name, issue.getKey());
          if (logger.isDebugEnabled())
            logger.debug("cannot render " + item, e);
        }
      }
      // Example: field=foo where foo is on no screen leaves foo in the set, and it gets an entry
      // holding only a load-got-nothing error.
      if (fields != null) {
        for (String id : fields) {
          RestIssueFields.FieldData fieldData = new RestIssueFields.FieldData();
          fieldData.error = i18nHelper.getText("s.w.config.fields.load-got-nothing", id);
          r.fields.put(id, fieldData);
        }
      }
    } else {
      r.error = i18nHelper.getText("s.rest.config.fields.bad-issue-id");
    }
  }

  private boolean isTimeTrackingLegacyMode() {
    // Reads Jira's legacy estimate option, which is used to decide whether the original estimate
    // may change after work is logged.
    return myApplicationProperties.getOption("jira.timetracking.estimates.legacy.behaviour");
  }

  // A fresh map is built per call, so one renderer changing its parameters cannot affect another
  // field.
  private static Map<String, Object> createDisplayParams() {
    Map<String, Object> displayParams = new HashMap<String, Object>();
    displayParams.put("theme", "aui");
    displayParams.put("noHeader", "true");

    // Pretend it is the first and last field
    displayParams.put("isFirstField", true);
    displayParams.put("isLastField", true);
    return displayParams;
  }

  // Stands in for a webwork action so field renderers can be called outside a page request: it
  // supplies the operation, and it supplies the values map used as the field values holder.
  private class IssueFieldsPseudoAction extends StructureActionSupport implements OperationContext {
    private final Map values = new HashMap();
    private final ScreenableIssueOperation myIssueOperation;

    public IssueFieldsPseudoAction(ScreenableIssueOperation operation) {
      super(myHelper);
      myIssueOperation = operation;
    }

    /**
     * Never run as a real action; it exists only to satisfy the base class.
     */
    @Override
    protected String action() throws ResultException {
      return null;
    }

    public Map getFieldValuesHolder() {
      return values;
    }

    public IssueOperation getIssueOperation() {
      return myIssueOperation;
    }
  }
}
