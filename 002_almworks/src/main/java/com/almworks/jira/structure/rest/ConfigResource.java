/*
 * Read-only REST endpoints under /config that report configuration to a client. It returns
 * projects filtered by permission, and issue types, statuses and workflow transitions for a
 * project and type query. It also reports the license, project roles, groups and a time zone. Each
 * endpoint reads the current user through the plugin helper and answers through the
 * AbstractResource builders, so every reply carries the no-cache policy. Bad input is answered
 * with 400 and missing rights with 403.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.rest.data.RestGroup;
import com.almworks.jira.structure.rest.data.RestIssueConstant;
import com.almworks.jira.structure.rest.data.RestIssueConstants;
import com.almworks.jira.structure.rest.data.RestIssueType;
import com.almworks.jira.structure.rest.data.RestLicense;
import com.almworks.jira.structure.rest.data.RestProject;
import com.almworks.jira.structure.rest.data.RestProjectRole;
import com.almworks.jira.structure.rest.data.RestTimeZone;
import com.almworks.jira.structure.rest.data.RestWorkflowTransition;
import com.almworks.jira.structure.rest.data.RestWorkflowTransitions;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.LicenseData;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comparator.ProjectNameComparator;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * Anonymous access is allowed for the whole resource, so any per-endpoint restriction has to be
 * done in the methods themselves. For example, getRoles rejects callers with no user.
 */
@Path("/config")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class ConfigResource extends AbstractResource {
  private final ProjectRoleManager myRoleManager;
  private final TimeZoneManager myTimeZoneManager;

  public ConfigResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
          PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
          StructureLicenseManager licenseManager, ProjectRoleManager roleManager, TimeZoneManager timeZoneManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myRoleManager = roleManager;
    myTimeZoneManager = timeZoneManager;
  }

  @Path("/projects")
  @GET
  public Response getProjects(@QueryParam("permission") String permissionName, @QueryParam("withRoles") boolean withRoles) {
    User user = myHelper.getUser();
    int permission = 10; // default: BROWSE PROJECTS
    // Only permissions 10 and 11 pass isPermissionAllowed. Any other value that
    // Permissions.getType returns for the name gets a 400.
    if (permissionName != null) {
      permission = Permissions.getType(permissionName);
      if (!isPermissionAllowed(permission)) {
        return badRequest("invalid permission requested: " + permissionName);
      }
    }
    // The enabled projects are copied so that removing unpermitted ones below changes only this
    // list, not the configuration's collection.
    List<Project> projects = new ArrayList<Project>(myHelper.getConfiguration().getCurrentlyEnabledProjects());
    Iterator<Project> projectIterator = projects.iterator();
    while (projectIterator.hasNext()) {
      Project project = projectIterator.next();
      if (!myPermissionManager.hasPermission(permission, project, myHelper.getUser()))
        projectIterator.remove();
    }
    // Sorting happens after filtering, so only the visible projects are ordered by name.
    Collections.sort(projects, ProjectNameComparator.COMPARATOR);
    RestProject.Seq r = new RestProject.Seq();
    r.projects = new ArrayList<RestProject>();
    // The set is null when roles are not requested. Every later use is guarded by withRoles.
    final Set<ProjectRole> roleSet = withRoles ? new HashSet<ProjectRole>() : null;
    for (Project project : projects) {
      RestProject rp = RestProject.fromProject(project);
      // Projects the converter returns null for are left out of the reply.
      if (rp == null)
        continue;
      if (withRoles) {
        rp.userRoles = new ArrayList<Long>();
        Collection<ProjectRole> roles = myRoleManager.getProjectRoles(user, project);
        if (roles != null) {
          for (ProjectRole role : roles) {
            // Null roles and roles without an id are skipped. The set gathers each distinct role
            // once across all projects, while each project lists its own role ids.
            Long id = role == null ? null : role.getId();
            if (id != null) {
              rp.userRoles.add(id);
              roleSet.add(role);
            }
          }
        }
      }
      r.projects.add(rp);
    }
    // When no roles were found, the roles field stays unset instead of being an empty list.
    if (withRoles && !roleSet.isEmpty()) {
      r.roles = RestProjectRole.Seq.fromRoles(roleSet).roles;
    }
    return ok(r);
  }

  private boolean isPermissionAllowed(int permission) {
    return permission == 10 || permission == 11;
  }

  @Path("/types")
  @GET
  public Response getTypes(@QueryParam("projects") String projectsQuery) {
    // The projects query is resolved only against the structure projects available to the current
    // user.
    List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
    Collection<IssueType> types = Util.getIssueTypesForProjects(projects);
    RestIssueConstants r = new RestIssueConstants();
    r.constants = RestIssueType.FROM_TYPE.arrayList(types);
    return ok(r);
  }

  @Path("/statuses")
  @GET
  public Response getStatuses(@QueryParam("projects") String projectsQuery, @QueryParam("types") String typesQuery) {
    List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
    List<IssueType> types = Util.getTypesByIdQuery(projects, typesQuery);
    List<JiraWorkflow> workflows = Util.getWorkflows(projects, types);
    // A set is used because workflows often share statuses; the result is sorted before being
    // returned.
    Set<Status> statuses = new HashSet<Status>();
    for (JiraWorkflow workflow : workflows)
      statuses.addAll(workflow.getLinkedStatusObjects());
    RestIssueConstants r = new RestIssueConstants();
    r.constants = RestIssueConstant.FROM_CONSTANT.arrayList(Util.sortedList(statuses));
    return ok(r);
  }

  @Path("/transitions")
  @GET
  public Response getTransitions(@QueryParam("projects") String projectsQuery,
    @QueryParam("types") String typesQuery, @QueryParam("status") String status)
  {
    // A missing status is rejected before any project, type or workflow lookup is done.
    if (status == null || status.length() == 0)
      return badRequest("must have status");
    List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
    List<IssueType> types = Util.getTypesByIdQuery(projects, typesQuery);
    List<JiraWorkflow> workflows = Util.getWorkflows(projects, types);
    // The status is resolved through the constants manager. If it is not found, the request gets a
    // 400 instead of an empty list.
    GenericValue gvStatus = ComponentAccessor.getConstantsManager().getStatus(status);
    if (gvStatus == null)
      return badRequest("unknown status " + status);

    List<RestWorkflowTransition> transitions = new ArrayList<RestWorkflowTransition>();

    for (JiraWorkflow workflow : workflows) {
      StepDescriptor step = workflow.getLinkedStep(gvStatus);
      // Workflows that have no step linked to this status add nothing.
      if (step == null) {
        continue;
      }
      Collection<ActionDescriptor> actions = workflow.getAllActions();
      for (ActionDescriptor action : actions) {
        // Initial actions are skipped.
        if (workflow.isInitialAction(action))
          continue;
        ResultDescriptor r = action.getUnconditionalResult();
        // Only actions whose unconditional result leads to this status's step are kept. For
        // example, if the step id is 3, an action ending in step 3 is listed and one ending in
        // step 5 is dropped.
        if (r == null || (r.getStep() != step.getId()))
          continue;
        transitions.add(new RestWorkflowTransition(workflow, action));
      }
    }

    RestWorkflowTransitions r = new RestWorkflowTransitions();
    r.transitions = transitions;
    return ok(r);
  }

  @AdminRequired
  @Path("/license")
  @GET
  public Response getLicense() {
    // The license is the one the manager reports as effective, formatted with the requesting
    // user's locale.
    LicenseData license = myLicenseManager.getEffectiveLicense();
    return ok(new RestLicense(license, myAuthenticationContext.getLocale()));
  }

  @Path("/roles")
  @GET
  public Response getRoles() {
    // Anonymous callers get a bare 403 with no message.
    if (myHelper.getUser() == null)
      return forbidden();
    List<ProjectRole> roles = myHelper.getAvailableRoles();
    return ok(RestProjectRole.Seq.fromRoles(roles));
  }

  @Path("/groups")
  @GET
  public RestGroup.Seq getGroups(@QueryParam("assignable") boolean assignable) throws ErrorResponseException {
    User user = myHelper.getUser();
    Collection<Group> groups;
    // Assignable groups come from the helper for this user. Listing all groups instead requires
    // administer or browse-users permission through canBrowseUsers.
    if (assignable) {
      groups = myHelper.getAvailableGroups(user);
    } else {
      if (!canBrowseUsers(user)) {
        throw new ErrorResponseException(forbidden("listing all groups requires \"Browse Users\" permission"));
      } else {
        groups = ComponentAccessor.getGroupManager().getAllGroups();
      }
    }
    return RestGroup.Seq.fromGroups(groups);
  }

  @Path("/timezone")
  @GET
  public Response getTimeZone(@QueryParam("name") String name) {
    // A null or empty name selects the logged-in user's zone. Any other value goes to
    // TimeZone.getTimeZone, which returns GMT for IDs it does not recognize.
    final TimeZone zone = StringUtils.isEmpty(name)
            ? myTimeZoneManager.getLoggedInUserTimeZone()
            : TimeZone.getTimeZone(name);
    return ok(new RestTimeZone(zone));
  }
}
