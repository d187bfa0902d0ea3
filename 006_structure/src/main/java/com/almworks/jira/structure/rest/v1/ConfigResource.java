/*
 * Serves read-only configuration data under /config for Structure's web client. Endpoints cover
 * permitted projects with roles, issue types, statuses and incoming transitions, licenses, project
 * roles, groups, a time zone, the user picker permission and date format styles. Anonymous callers
 * are allowed at class level, but the two license endpoints require an admin, and roles, groups
 * and projects narrow their output by the current user. Project, type and workflow filters are
 * resolved through Util helpers against the projects Structure exposes to the current user.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.data.RestGroup;
import com.almworks.jira.structure.rest.data.RestIssueConstants;
import com.almworks.jira.structure.rest.v1.data.RestIssueStatus;
import com.almworks.jira.structure.rest.data.RestIssueType;
import com.almworks.jira.structure.rest.data.RestLicense;
import com.almworks.jira.structure.rest.data.RestProject;
import com.almworks.jira.structure.rest.data.RestProjectRole;
import com.almworks.jira.structure.rest.data.RestTimeZone;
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
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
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

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/config")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
@AnonymousSiteAccess
public class ConfigResource extends AbstractStructurePluginResource {
//---------------------------------------------------------------------------------------------------------------------

	private final StructureLicenseManager myLicenseManager;
	private final TimeZoneManager myTimeZoneManager;
	private final GlobalPermissionManager myGlobalPermissionManager;
	private final GroupManager myGroupManager;
	private final ConstantsManager myConstantsManager;
	private final IssueTypeSchemeManager myIssueTypeSchemeManager;
	private final WorkflowSchemeManager myWorkflowSchemeManager;
	private final WorkflowManager myWorkflowManager;
	private final FormatHelper myFormatHelper;
	private final ExtensionService myExtensionService;
	private final AvatarService myAvatarService;

	// Every collaborator is injected once and kept final. The helper goes to the superclass, which
	// exposes it as myHelper for user, locale and permission lookups.
	@Inject
	public ConfigResource(StructurePluginHelper helper, GroupManager groupManager, ConstantsManager constantsManager,
		StructureLicenseManager licenseManager, TimeZoneManager timeZoneManager,
		GlobalPermissionManager globalPermissionManager, IssueTypeSchemeManager issueTypeSchemeManager,
		WorkflowSchemeManager workflowSchemeManager, WorkflowManager workflowManager, FormatHelper formatHelper,
		ExtensionService extensionService, AvatarService avatarService)
	{
		super(helper);
		myLicenseManager = licenseManager;
		myTimeZoneManager = timeZoneManager;
		myGlobalPermissionManager = globalPermissionManager;
		myGroupManager = groupManager;
		myConstantsManager = constantsManager;
		myIssueTypeSchemeManager = issueTypeSchemeManager;
		myWorkflowSchemeManager = workflowSchemeManager;
		myWorkflowManager = workflowManager;
		myFormatHelper = formatHelper;
		myExtensionService = extensionService;
		myAvatarService = avatarService;
	}

	@GET
	@Path("/projects")
	@SuppressWarnings("UnusedDeclaration")
	public Response getProjects(@QueryParam("permission") String permissionName,
		@QueryParam("withRoles") boolean withRoles)
	{
		ApplicationUser user = myHelper.getUser();
		// With no permission parameter the list is filtered by Browse Projects.
		ProjectPermissionKey permission = ProjectPermissions.BROWSE_PROJECTS;
		if (permissionName != null) {
			permission = ProjectPermissions.systemProjectPermissionKeyByShortName(permissionName);
			// Only Browse Projects and Create Issues pass this check, so any other key yields a
			// 400 before projects are read.
			if (!isPermissionAllowed(permission))
				return badRequest("invalid permission requested");
		}

		// The enabled projects are copied into a new list so that the loop below can remove
		// entries without touching the configuration's collection.
		List<Project> projects = new ArrayList<>(myHelper.getConfiguration().getCurrentlyEnabledProjects());

		Iterator<Project> ii = projects.iterator();
		while (ii.hasNext()) {
			Project project = ii.next();
			if (!myHelper.hasPermission(permission, project, user))
				ii.remove();
		}
		// Projects are sorted by name only after filtering, so the response lists them
		// alphabetically.
		projects.sort(ProjectNameComparator.COMPARATOR);
		RestProject.Seq r = new RestProject.Seq();
		r.projects = new ArrayList<RestProject>();
		// roleSet gathers each distinct role once across all projects for the top-level roles
		// list; it exists only when withRoles is set.
		Set<ProjectRole> roleSet = withRoles ? new HashSet<ProjectRole>() : null;
		for (Project project : projects) {
			RestProject rp = RestProject.fromProject(project);
			// Projects that RestProject cannot convert are dropped silently.
			if (rp == null)
				continue;

			rp.iconUrl = myAvatarService.getProjectAvatarURL(project, Avatar.Size.SMALL).toString();
			if (withRoles) {
				rp.userRoles = new ArrayList<Long>();
				// The role list comes from getAvailableRoles with no project argument. An
				// anonymous user gets an empty userRoles list.
				Collection<ProjectRole> roles = user == null ? null : myHelper.getAvailableRoles();
				if (roles != null) {
					for (ProjectRole role : roles) {
						// Null roles and roles without an id are skipped, so userRoles never holds
						// nulls.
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
		// r.roles is assigned only when at least one role was found, so a request with roles but
		// no matches leaves it unassigned.
		if (withRoles && !roleSet.isEmpty())
			r.roles = RestProjectRole.Seq.fromRoles(roleSet).roles;
		return ok(r);
	}

	private boolean isPermissionAllowed(ProjectPermissionKey permission) {
		// only browse project and create issue permissions may be requested
		return permission == ProjectPermissions.BROWSE_PROJECTS || permission == ProjectPermissions.CREATE_ISSUES;
	}

	@GET
	@Path("/types")
	@SuppressWarnings("UnusedDeclaration")
	public Response getTypes(@QueryParam("projects") String projectsQuery) {
		// The projects parameter selects among the projects Structure shows the current user, and
		// the issue types come from those projects' type schemes.
		List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
		Collection<IssueType> types = Util.getIssueTypesForProjects(projects, myIssueTypeSchemeManager);
		RestIssueConstants r = new RestIssueConstants();
		r.constants = RestIssueType.FROM_TYPE.arrayList(types);
		return ok(r);
	}


	@GET
	@Path("/statuses")
	@SuppressWarnings("UnusedDeclaration")
	public Response getStatuses(@QueryParam("projects") String projectsQuery, @QueryParam("types") String typesQuery) {
		List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
		List<IssueType> types = Util.getTypesByIdQuery(projects, typesQuery, myIssueTypeSchemeManager);
		List<JiraWorkflow> workflows = Util.getWorkflows(projects, types, myWorkflowSchemeManager, myWorkflowManager);
		// The LinkedHashSet drops a status that several workflows share and keeps the order in
		// which it was first met.
		Set<Status> statuses = new LinkedHashSet<Status>();
		for (JiraWorkflow workflow : workflows)
			statuses.addAll(workflow.getLinkedStatusObjects());

		RestIssueConstants r = new RestIssueConstants();
		// Stream.sorted is stable on this ordered stream, so statuses in the same category keep
		// their first-seen workflow order.
		r.constants = statuses.stream()
			.sorted(Comparator.comparing(Status::getStatusCategory))
			.map(RestIssueStatus.FROM_STATUS)
			.collect(Collectors.toList());
		return ok(r);
	}

	@GET
	@Path("/transitions")
	@SuppressWarnings("UnusedDeclaration")
	public Response getTransitions(@QueryParam("projects") String projectsQuery, @QueryParam("types") String typesQuery,
		@QueryParam("status") String status)
	{
		// A null or empty status is rejected before any project or workflow lookup.
		if (status == null || status.length() == 0)
			return badRequest("must have status");
		List<Project> projects = Util.getProjectsByPidQuery(projectsQuery, myHelper.getStructureProjectsForCurrentUser());
		List<IssueType> types = Util.getTypesByIdQuery(projects, typesQuery, myIssueTypeSchemeManager);
		List<JiraWorkflow> workflows = Util.getWorkflows(projects, types, myWorkflowSchemeManager, myWorkflowManager);
		// The status parameter is resolved as a status id; an id that resolves to nothing returns
		// a 400.
		Status gvStatus = myConstantsManager.getStatus(status);
		if (gvStatus == null) return badRequest("unknown status");
		List<RestWorkflowTransition> transitions = new ArrayList<RestWorkflowTransition>();
		for (JiraWorkflow workflow : workflows) {
			// Workflows that have no step for this status add nothing.
			StepDescriptor step = workflow.getLinkedStep(gvStatus);
			if (step == null)
				continue;
			Collection<ActionDescriptor> actions = workflow.getAllActions();
			for (ActionDescriptor action : actions) {
				// Initial actions are skipped because they only create issues.
				if (workflow.isInitialAction(action))
					continue;
				ResultDescriptor r = action.getUnconditionalResult();
				// Only actions whose unconditional result lands on the status's step are kept, so
				// the result lists transitions into the status. For example, if status 3 maps to
				// step 4 and action 21 ends in step 4, action 21 is returned, once for each
				// workflow that has it.
				if (r != null && r.getStep() == step.getId())
					transitions.add(new RestWorkflowTransition(workflow, action));
			}
		}
		RestWorkflowTransitions r = new RestWorkflowTransitions();
		r.transitions = transitions;
		return ok(r);
	}

	@GET
	@Path("/license")
	@AdminRequired
	public Response getLicense() {
		// The license text is built with the current user's locale.
		LicenseData license = myLicenseManager.getEffectiveLicense();
		return ok(new RestLicense(license, myHelper.getLocale()));
	}

	@GET
	@Path("/licenses")
	@AdminRequired
	public Response getLicenses() {
		// The map is keyed by product key, with Structure under a fixed key. An extension
		// reporting the same product key overwrites the earlier entry.
		Map<String, RestLicense> response = Maps.newHashMap();
		Locale locale = myHelper.getLocale();
		response.put("com.almworks.jira.structure", new RestLicense(myLicenseManager.getEffectiveLicense(), locale));

		Map<String, StructureCoreExtension> extensions = myExtensionService.getCoreExtensions();
		for(StructureCoreExtension e : extensions.values()) {
			AppSupportInfo appInfo = e.getAppSupportInfo();
			// Core extensions without support info add no license entry.
			if(appInfo != null) {
				response.put(appInfo.getProductKey(), new RestLicense(appInfo.getLicense(), locale));
			}
		}

		return ok(response);
	}

	@GET
	@Path("/roles")
	@SuppressWarnings("UnusedDeclaration")
	public Response getRoles() {
		// Anonymous callers get a 403 here, although the class allows anonymous access.
		if (myHelper.getUser() == null)
			return forbidden();
		List<ProjectRole> roles = myHelper.getAvailableRoles();
		return ok(RestProjectRole.Seq.fromRoles(roles));
	}

	@GET
	@Path("/groups")
	@SuppressWarnings("UnusedDeclaration")
	public RestGroup.Seq getGroups(@QueryParam("assignable") boolean assignable) throws ErrorResponseException {
		Collection<Group> groups;
		if (assignable) {
			groups = myHelper.getAvailableGroupsForCurrentUser();
		} else {
			// Listing every group needs the Browse Users global permission; assignable groups are
			// limited to those available to the current user and need no extra check.
			if (!canBrowseUsers(myGlobalPermissionManager))
				throw new ErrorResponseException(forbidden("listing all groups requires \"Browse Users\" permission"));
			groups = myGroupManager.getAllGroups();
		}
		return RestGroup.Seq.fromGroups(groups);
	}

	@GET
	@Path("/timezone")
	@SuppressWarnings("UnusedDeclaration")
	public Response getTimeZone(@QueryParam("name") String name) {
		// A null or empty name gives the logged-in user's zone. Any other name goes to
		// TimeZone.getTimeZone, which falls back to GMT for an id it does not recognise, so
		// "Not/AZone" gives GMT and never an error.
		TimeZone zone = StringUtils.isEmpty(name) ? myTimeZoneManager.getLoggedInUserTimeZone() : TimeZone.getTimeZone(name);
		return ok(new RestTimeZone(zone));
	}

	@GET
	@Path("/userPickerPermission")
	@SuppressWarnings("UnusedDeclaration")
	public Boolean hasUserPickerPermission() {
		// The user comes from StructureAuth, not from the helper, and the bare Boolean becomes the
		// response body.
		return myGlobalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, StructureAuth.getUser());
	}

	@GET
	@Path("/dateFormatStyle")
	@SuppressWarnings("UnusedDeclaration")
	public RestDateFormatStyleList getDateFormatStyles() {
		// The current moment is passed in, so the listed styles are produced for the current user
		// at request time.
		return RestDateFormatStyleList.from(myFormatHelper.listStylesForCurrentUser(new Date()));
	}

//---------------------------------------------------------------------------------------------------------------------
}
