/*
 * Serves read-only lookups of Jira configuration: visible projects, issue types, statuses,
 * transitions into a status, licenses, roles, groups, time zones and date format styles. Most GET
 * handlers get the caller from the helper, query the injected Jira managers, and convert the
 * results to Rest data objects wrapped with ok, or return badRequest or forbidden. The types,
 * statuses and transitions handlers share one path: a project id query narrows the caller's
 * Structure projects, then issue types are chosen, then workflows. The only fields are the final
 * injected services, so no state is kept between requests.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.data.RestGroup;
import com.almworks.jira.structure.rest.v1.data.RestIssueConstants;
import com.almworks.jira.structure.rest.v1.data.RestIssueStatus;
import com.almworks.jira.structure.rest.v1.data.RestIssueType;
import com.almworks.jira.structure.rest.v1.data.RestLicense;
import com.almworks.jira.structure.rest.v1.data.RestProject;
import com.almworks.jira.structure.rest.v1.data.RestProjectRole;
import com.almworks.jira.structure.rest.v1.data.RestTimeZone;
import com.almworks.jira.structure.rest.v1.data.RestWorkflowTransition;
import com.almworks.jira.structure.rest.v1.data.RestWorkflowTransitions;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.comparator.ProjectNameComparator;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.Maps;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * AnonymousAllowed lets requests without a logged-in user reach every handler, so each handler
 * applies its own checks: AdminRequired on the license endpoints, a null-user check on roles, and
 * a permission check on listing all groups.
 */
@Path("/config")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class ConfigResource extends AbstractStructurePluginResource {
  private final StructureLicenseManager myLicenseManager;
  private final ProjectRoleManager myRoleManager;
  private final TimeZoneManager myTimeZoneManager;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final GroupManager myGroupManager;
  private final ConstantsManager myConstantsManager;
  private final IssueTypeSchemeManager myIssueTypeSchemeManager;
  private final WorkflowSchemeManager myWorkflowSchemeManager;
  private final WorkflowManager myWorkflowManager;
  private final FormatHelper myFormatHelper;
  private final ApplicationProperties myAppPropertiesService;
  private final ExtensionService myExtensionService;
  private final AvatarService myAvatarService;

  public ConfigResource(StructurePluginHelper helper, GroupManager groupManager, ConstantsManager constantsManager,
                        StructureLicenseManager licenseManager, ProjectRoleManager roleManager, TimeZoneManager timeZoneManager,
                        GlobalPermissionManager globalPermissionManager, IssueTypeSchemeManager issueTypeSchemeManager,
                        WorkflowSchemeManager workflowSchemeManager, WorkflowManager workflowManager, FormatHelper formatHelper,
                        ApplicationProperties appPropertiesService, ExtensionService extensionService,
                        AvatarService avatarService)
  {
    super(helper);
    myLicenseManager = licenseManager;
    myRoleManager = roleManager;
    myTimeZoneManager = timeZoneManager;
    myGlobalPermissionManager = globalPermissionManager;
    myGroupManager = groupManager;
    myConstantsManager = constantsManager;
    myIssueTypeSchemeManager = issueTypeSchemeManager;
    myWorkflowSchemeManager = workflowSchemeManager;
    myWorkflowManager = workflowManager;
    myFormatHelper = formatHelper;
    myAppPropertiesService = appPropertiesService;
    myExtensionService = extensionService;
    myAvatarService = avatarService;
  }

  // Lists enabled projects on which the caller holds the requested permission, sorted by name.
  // When no permission parameter is given, BROWSE_PROJECTS is used. Only that key and
  // CREATE_ISSUES are accepted; any other result of the lookup gets a 400. With withRoles, each
  // project carries the ids of the caller's roles in it, and the distinct roles are listed once at
  // the top level.
  @Path("/projects")
  @GET
  public Response getProjects(@QueryParam("permission") String permissionName, @QueryParam("withRoles") boolean withRoles) {
    @Nullable ApplicationUser user = myHelper.getUser();
    ProjectPermissionKey permission = ProjectPermissions.BROWSE_PROJECTS;
    if(permissionName != null) {
      permission = ProjectPermissions.systemProjectPermissionKeyByShortName(permissionName);
      if(!isPermissionAllowed(permission)) {
        return badRequest("invalid permission requested");
      }
    }

    // Copying into a new list lets the iterator remove unpermitted projects without touching the
    // configuration's own collection.
    List<Project> projects = new ArrayList<Project>(myHelper.getConfiguration().getCurrentlyEnabledProjects());
    for(Iterator<Project> ii = projects.iterator(); ii.hasNext();) {
      Project project = ii.next();
      if(!myHelper.hasPermission(permission, project, user)) {
        ii.remove();
      }
    }

    // Sorting happens after filtering, so only the permitted projects are ordered by name.
    projects.sort(ProjectNameComparator.COMPARATOR);

    RestProject.Seq r = new RestProject.Seq();
    r.projects = new ArrayList<RestProject>();
    // Collects distinct roles across all projects. It is null unless withRoles is set, which is
    // why every later use is guarded by withRoles.
    Set<ProjectRole> roleSet = withRoles ? new HashSet<ProjectRole>() : null;
    for(Project project : projects) {
      RestProject rp = RestProject.fromProject(project);
      // Projects that fromProject cannot convert are dropped silently and never get an icon or
      // roles.
      if (rp == null) {
        continue;
      }
      rp.iconUrl = myAvatarService.getProjectAvatarURL(project, Avatar.Size.SMALL).toString();
      if(withRoles) {
        rp.userRoles = new ArrayList<Long>();
        // Anonymous users get an empty userRoles list rather than null. The roles the user holds
        // are queried per project.
        Collection<ProjectRole> roles = user == null ? null : myRoleManager.getProjectRoles(user, project);
        if(roles != null) {
          for(ProjectRole role : roles) {
            // Null roles and roles without ids are skipped, so userRoles and roleSet contain only
            // roles that have ids.
            Long id = role == null ? null : role.getId();
            if(id != null) {
              rp.userRoles.add(id);
              roleSet.add(role);
            }
          }
        }
      }
      r.projects.add(rp);
    }
    // roles stays unset when no project gave the caller a role. For an anonymous caller roleSet is
    // always empty, so roles is never set.
    if(withRoles && !roleSet.isEmpty()) {
      r.roles = RestProjectRole.Seq.fromRoles(roleSet).roles;
    }

    return ok(r);
  }

  // Acts as a whitelist that limits which permissions a caller may probe projects with.
  private boolean isPermissionAllowed(ProjectPermissionKey permission) {
    return permission == ProjectPermissions.BROWSE_PROJECTS || permission == ProjectPermissions.CREATE_ISSUES;
  }

  // Returns the issue types available across the projects chosen by the projects query, taken from
  // the Structure projects visible to the current user.
  @Path("/types")
  @GET
  public Response getTypes(@QueryParam("projects") String projectsQuery) {
    List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
    Collection<IssueType> types = Util.getIssueTypesForProjects(projects, myIssueTypeSchemeManager);

    RestIssueConstants r = new RestIssueConstants();
    r.constants = RestIssueType.FROM_TYPE.arrayList(types);
    return ok(r);
  }

  @Path("/statuses")
  @GET
  public Response getStatuses(@QueryParam("projects") String projectsQuery, @QueryParam("types") String typesQuery) {
    List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
    List<IssueType> types = Util.getTypesByIdQuery(projects, typesQuery, myIssueTypeSchemeManager);
    List<JiraWorkflow> workflows = Util.getWorkflows(projects, types, myWorkflowSchemeManager, myWorkflowManager);

    // LinkedHashSet merges statuses shared by several workflows and keeps the order in which they
    // were first seen. The stable sort below then groups them by status category without
    // reordering statuses within a category.
    Set<Status> statuses = new LinkedHashSet<>();
    for (JiraWorkflow workflow : workflows) {
      statuses.addAll(workflow.getLinkedStatusObjects());
    }

    RestIssueConstants r = new RestIssueConstants();
    r.constants = statuses.stream()
            .sorted(Comparator.comparing(Status::getStatusCategory))
            .map(RestIssueStatus.FROM_STATUS)
            .collect(Collectors.toList());
    return ok(r);
  }

  // Lists the non-initial transitions in the selected workflows whose unconditional result leads
  // into the given status. A missing or empty status gets a 400, and so does a status the
  // constants manager cannot resolve. Projects, types and workflows are resolved before that
  // lookup.
  @Path("/transitions")
  @GET
  public Response getTransitions(@QueryParam("projects") String projectsQuery, @QueryParam("types") String typesQuery,
      @QueryParam("status") String status) {
    if (status == null || status.length() == 0) {
      return badRequest("must have status");
    }
    List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
    List<IssueType> types = Util.getTypesByIdQuery(projects, typesQuery, myIssueTypeSchemeManager);
    List<JiraWorkflow> workflows = Util.getWorkflows(projects, types, myWorkflowSchemeManager, myWorkflowManager);
    Status gvStatus = myConstantsManager.getStatus(status);
    if (gvStatus == null) {
      return badRequest("unknown status");
    }
    List<RestWorkflowTransition> transitions = new ArrayList<>();
    for (JiraWorkflow workflow : workflows) {
      StepDescriptor step = workflow.getLinkedStep(gvStatus);
      if (step == null) {
        continue; // this workflow cannot move issues into target status
      }
      Collection<ActionDescriptor> actions = workflow.getAllActions();
      for (ActionDescriptor action : actions) {
        // Initial actions create issues instead of moving them out of a status, so they are not
        // transitions into the target.
        if (workflow.isInitialAction(action)) {
          continue;
        }
        // Only the unconditional result is checked, so an action that reaches the step only
        // through a conditional result is not listed. For example, if the status is linked to step
        // 3, every action whose unconditional result has step 3 matches.
        ResultDescriptor r = action.getUnconditionalResult();
        if (r != null && r.getStep() == step.getId()) {
          transitions.add(new RestWorkflowTransition(workflow, action));
        }
      }
    }
    RestWorkflowTransitions r = new RestWorkflowTransitions();
    r.transitions = transitions;
    return ok(r);
  }

  // Returns Structure's effective license, formatted in the caller's locale.
  @AdminRequired
  @Path("/license")
  @GET
  public Response getLicense() {
    LicenseData license = myLicenseManager.getEffectiveLicense();
    return ok(new RestLicense(license, myHelper.getLocale()));
  }

  @AdminRequired
  @Path("/licenses")
  @GET
  public Response getLicenses() {
    // Keyed by product key. Structure itself goes under its own key, plus one entry for each core
    // extension that reports app support info. The map is a HashMap, so key order in the response
    // is unspecified. An extension reporting a product key already present replaces that earlier
    // entry.
    Map<String, RestLicense> response = Maps.newHashMap();

    Locale locale = myHelper.getLocale();

    response.put("com.almworks.jira.structure", new RestLicense(myLicenseManager.getEffectiveLicense(), locale));

    Map<String, StructureCoreExtension> extensions = myExtensionService.getCoreExtensions();
    for(StructureCoreExtension e : extensions.values()) {
      AppSupportInfo appInfo = e.getAppSupportInfo();
      if(appInfo != null) {
        response.put(appInfo.getProductKey(), new RestLicense(appInfo.getLicense(), locale));
      }
    }

    return ok(response);
  }

  @Path("/roles")
  @GET
  public Response getRoles() {
    // Anonymous callers get 403 instead of an empty role list.
    if(myHelper.getUser() == null) {
      return forbidden();
    }
    List<ProjectRole> roles = myHelper.getAvailableRoles();
    return ok(RestProjectRole.Seq.fromRoles(roles));
  }

  // When assignable is set, returns the groups the helper offers the current user. Otherwise it
  // returns all groups, but only if canBrowseUsers passes; if not, it throws
  // ErrorResponseException carrying a 403 response. It returns the entity itself rather than a
  // Response, so errors must travel as exceptions.
  @Path("/groups")
  @GET
  public RestGroup.Seq getGroups(@QueryParam("assignable") boolean assignable) throws ErrorResponseException {
    Collection<Group> groups;
    if(assignable) {
      groups = myHelper.getAvailableGroupsForCurrentUser();
    } else {
      if(!canBrowseUsers(myGlobalPermissionManager)) {
        throw new ErrorResponseException(forbidden("listing all groups requires \"Browse Users\" permission"));
      }
      groups = myGroupManager.getAllGroups();
    }
    return RestGroup.Seq.fromGroups(groups);
  }

  @Path("/timezone")
  @GET
  public Response getTimeZone(@QueryParam("name") String name) {
    // A missing or empty name falls back to the logged-in user's zone. TimeZone.getTimeZone
    // returns GMT for an ID it does not recognise, so a bad name yields GMT rather than an error.
    TimeZone zone = StringUtils.isEmpty(name)
      ? myTimeZoneManager.getLoggedInUserTimeZone()
      : TimeZone.getTimeZone(name);
    return ok(new RestTimeZone(zone));
  }

  // Returns a bare Boolean that says whether the user from StructureAuth holds the global
  // USER_PICKER permission.
  @Path("/userPickerPermission")
  @GET
  public Boolean hasUserPickerPermission() {
    return myGlobalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, StructureAuth.getUser());
  }

  // Lists the date format styles for the current user, with the current time passed in as the
  // date.
  @Path("/dateFormatStyle")
  @GET
  public RestDateFormatStyleList getDateFormatStyles() {
    return RestDateFormatStyleList.from(myFormatHelper.listStylesForCurrentUser(new Date()));
  }
}
