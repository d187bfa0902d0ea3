/*
 * Provides admin-only endpoints that read and change two plugin settings held in
 * StructureConfiguration: which projects the plugin is enabled for, and who holds each app
 * permission. Each setting has GET endpoints and a PUT that replaces it. Each also has POST
 * add/remove endpoints that read the current value, merge the request into a copy, and write back
 * only when the set actually changed. Those endpoints report the outcome in an {"updated":
 * true|false} body. Incoming project ids and permission subjects pass through shared validation
 * helpers, which turn bad input into 400 responses via ErrorResponseException.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAppPermission;
import com.almworks.jira.structure.rest.v2.data.RestEnabledProjects;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.data.RestPermissionSubject;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/configuration")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AdminRequired
public class ConfigurationResource extends AbstractStructurePluginResource {
  private final StructureConfiguration myConfiguration;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myRoleManager;
  private final UserManager myUserManager;

  public ConfigurationResource(StructurePluginHelper helper) {
    super(helper);
    myConfiguration = helper.getConfiguration();
    myProjectManager = helper.getProjectManager();
    myRoleManager = helper.getProjectRoleManager();
    myUserManager = helper.getUserManager();
  }

  @Path("/projects")
  @GET
  public RestEnabledProjects getProjects() {
    RestEnabledProjects rep = new RestEnabledProjects();
    rep.enabledForAllProjects = myConfiguration.isEnabledForAllProjects();
    rep.pickedProjectIds = myConfiguration.getPickedProjectIds().toList();
    return rep;
  }

  @Path("/projects")
  @PUT
  public Response updateProjects(RestEnabledProjects request) throws ErrorResponseException {
    // The request counts as empty when it is null or both of its fields are null. A request that
    // carries just one field updates only that setting and leaves the other untouched.
    checkNotEmpty(request == null || request.enabledForAllProjects == null && request.pickedProjectIds == null);
    if (request.enabledForAllProjects != null)
      myConfiguration.setEnabledForAllProjects(request.enabledForAllProjects);
    if (request.pickedProjectIds != null)
      myConfiguration.setPickedProjectIds(validateProjects(request.pickedProjectIds, true));
    return noContent();
  }

  @Path("/projects/add")
  @POST
  public Response addPickedProjectIds(List<Long> addedIds) throws ErrorResponseException {
    checkNotEmpty(addedIds == null || addedIds.isEmpty());
    Set<Long> projectIds = getCurrentPickedProjectIds();
    // addAll reports whether anything new was added. For example, with current ids {10, 20},
    // adding [20, 30] gives {10, 20, 30} and a write, while adding [20] alone changes nothing and
    // skips the write.
    boolean updated = projectIds.addAll(validateProjects(addedIds, true));
    if (updated) {
      myConfiguration.setPickedProjectIds(projectIds);
    }
    return updated(updated);
  }

  @Path("/projects/remove")
  @POST
  public Response removePickedProjectIds(List<Long> removedIds) throws ErrorResponseException {
    checkNotEmpty(removedIds == null || removedIds.isEmpty());
    Set<Long> projectIds = getCurrentPickedProjectIds();
    // forAdd is false here, so ids are not checked for existence; ids of projects that no longer
    // exist can still be removed from the list.
    boolean updated = projectIds.removeAll(validateProjects(removedIds, false));
    if (updated) {
      myConfiguration.setPickedProjectIds(projectIds);
    }
    return updated(updated);
  }

  @NotNull
  private Set<Long> validateProjects(@NotNull List<Long> projectIds, boolean forAdd) throws ErrorResponseException {
    // A LinkedHashSet keeps the request order and collapses duplicate ids.
    Set<Long> result = new LinkedHashSet<Long>();
    for (Long projectId : projectIds) {
      result.add(validateProject(projectId, forAdd));
    }
    return result;
  }

  @NotNull
  private Long validateProject(@Nullable Long projectId, boolean forAdd) throws ErrorResponseException {
    if (projectId == null)
      throw new ErrorResponseException(badRequest("project ID is null"));
    // Existence is checked only for additions and replacements.
    if (forAdd && myProjectManager.getProjectObj(projectId) == null)
      throw new ErrorResponseException(badRequest("project " + projectId + " does not exist"));
    return projectId;
  }

  @NotNull
  private Set<Long> getCurrentPickedProjectIds() {
    // Returns a mutable copy of the stored ids, so add/remove can modify it and compare the result
    // before writing.
    return new LinkedHashSet<>(myConfiguration.getPickedProjectIds().toList());
  }

  @Path("/permissions")
  @GET
  public Map<String, RestAppPermission> getPermissions() {
    // Insertion order follows CoreAppPermissions.ALL, so the JSON keys come out in that order.
    Map<String, RestAppPermission> result = new LinkedHashMap<String, RestAppPermission>();
    for (StructureAppPermission permission : CoreAppPermissions.ALL) {
      result.put(permission.getKey(), getRestPermission(permission));
    }
    return result;
  }

  @Path("/permissions/{key}")
  @GET
  public RestAppPermission getPermission(@PathParam("key") String key) throws ErrorResponseException {
    return getRestPermission(getAppPermission(key));
  }

  @NotNull
  private StructureAppPermission getAppPermission(@Nullable String key) throws ErrorResponseException {
    StructureAppPermission permission = CoreAppPermissions.byKey(key);
    // Any key that byKey does not resolve produces a 400 that lists the valid permissions.
    if (permission == null)
      throw new ErrorResponseException(badRequest("invalid permission, valid permissions: " + CoreAppPermissions.ALL));
    return permission;
  }

  @NotNull
  private RestAppPermission getRestPermission(@NotNull StructureAppPermission permission) {
    RestAppPermission rap = new RestAppPermission();
    rap.allowedForAnyone = myConfiguration.isAllowedForAnyone(permission);
    rap.subjects = myConfiguration.getPermissionSubjects(permission).stream()
      .map(RestPermissionSubject::fromSubject).collect(Collectors.toList());
    return rap;
  }

  @Path("/permissions")
  @PUT
  public Response updatePermissions(Map<String, RestAppPermission> permissions) throws ErrorResponseException {
    checkNotEmpty(permissions == null || permissions.isEmpty());
    // The update runs in two phases. Every entry is validated first, queuing at most two setter
    // actions per entry (hence the capacity). The actions run only after all entries pass, so one
    // invalid entry leaves every permission unchanged.
    List<Runnable> actions = new ArrayList<Runnable>(2 * permissions.size());
    for (Map.Entry<String, RestAppPermission> e : permissions.entrySet()) {
      updatePermission(e.getKey(), e.getValue(), actions);
    }
    actions.forEach(Runnable::run);
    return noContent();
  }

  @Path("/permissions/{key}")
  @PUT
  public Response updatePermission(@PathParam("key") String key, RestAppPermission rap) throws ErrorResponseException {
    // Uses the same validate-then-apply order as the bulk update, for a single permission.
    List<Runnable> actions = new ArrayList<Runnable>(2);
    updatePermission(key, rap, actions);
    actions.forEach(Runnable::run);
    return noContent();
  }

  private void updatePermission(String key, RestAppPermission rap, @NotNull List<Runnable> actions)
    throws ErrorResponseException
  {
    final StructureAppPermission permission = getAppPermission(key);
    // Each field that is present yields one queued setter; a body with neither field is rejected.
    if (rap == null || rap.allowedForAnyone == null && rap.subjects == null)
      throw new ErrorResponseException(badRequest("empty request for permission '" + key + "'"));
    if (rap.allowedForAnyone != null) {
      // The value is unboxed here, during validation, so the lambda captures a plain boolean.
      final boolean allowedForAnyone = rap.allowedForAnyone;
      actions.add(() -> myConfiguration.setAllowedForAnyone(permission, allowedForAnyone));
    }
    if (rap.subjects != null) {
      // Subjects given here replace the permission's whole subject set, so each one is validated
      // as for an addition.
      Set<PermissionSubject> subjects = validateSubjects(rap.subjects, key, true);
      actions.add(() -> myConfiguration.setPermissionSubjects(permission, subjects));
    }
  }

  @Path("/permissions/{key}/add")
  @POST
  public Response addPermissionSubjects(@PathParam("key") String key, List<RestPermissionSubject> restSubjects)
    throws ErrorResponseException
  {
    checkNotEmpty(restSubjects == null || restSubjects.isEmpty());
    final StructureAppPermission permission = getAppPermission(key);
    // Works on a copy of the current subjects; the write happens only when addAll changed the
    // copy.
    LinkedHashSet<PermissionSubject> subjects = new LinkedHashSet<>(myConfiguration.getPermissionSubjects(permission));
    boolean updated = subjects.addAll(validateSubjects(restSubjects, key, true));
    if (updated) {
      myConfiguration.setPermissionSubjects(permission, subjects);
    }
    return updated(updated);
  }

  @Path("/permissions/{key}/remove")
  @POST
  public Response removePermissionSubjects(@PathParam("key") String key, List<RestPermissionSubject> restSubjects)
    throws ErrorResponseException
  {
    checkNotEmpty(restSubjects == null || restSubjects.isEmpty());
    final StructureAppPermission permission = getAppPermission(key);
    LinkedHashSet<PermissionSubject> subjects = new LinkedHashSet<>(myConfiguration.getPermissionSubjects(permission));
    // forAdd is false, so subjects are only converted, not checked against existing groups, roles
    // or projects. This lets stale entries be removed.
    boolean updated = subjects.removeAll(validateSubjects(restSubjects, key, false));
    if (updated) {
      myConfiguration.setPermissionSubjects(permission, subjects);
    }
    return updated(updated);
  }

  @NotNull
  private Set<PermissionSubject> validateSubjects(List<RestPermissionSubject> restSubjects, String key,
    boolean forAdd)
    throws ErrorResponseException
  {
    Set<PermissionSubject> subjects = new LinkedHashSet<>();
    for (RestPermissionSubject rps : restSubjects) {
      // A null element in the list is rejected explicitly, before conversion.
      if (rps == null)
        throw new ErrorResponseException(badRequest("null subject for permission '" + key + "'"));
      try {
        final PermissionSubject subject = rps.toSubject();
        if (forAdd) {
          validateSubject(subject);
        }
        subjects.add(subject);
      } catch (InvalidDataException ide) {
        // Both conversion failures and failed existence checks end up here as a 400 that names the
        // permission key.
        throw new ErrorResponseException(badRequest("invalid subject for permission '" + key + "': " + ide.getMessage()));
      }
    }
    return subjects;
  }

  /**
   * Accepts only group and project-role subjects. A group must exist by name and a role must exist
   * by id. A role's project must also exist, unless its project id is 0, which skips that lookup.
   */
  private void validateSubject(@NotNull PermissionSubject subject) throws InvalidDataException {
    if (subject instanceof PermissionSubject.JiraGroup) {
      final String groupName = ((PermissionSubject.JiraGroup) subject).getGroupName();
      if (myUserManager.getGroup(groupName) == null)
        throw new InvalidDataException("group '" + groupName + "' does not exist");
    } else if (subject instanceof PermissionSubject.ProjectRole) {
      final long roleId = ((PermissionSubject.ProjectRole) subject).getRoleId();
      if (myRoleManager.getProjectRole(roleId) == null)
        throw new InvalidDataException("role " + roleId + " does not exist");
      long projectId = ((PermissionSubject.ProjectRole) subject).getProjectId();
      if (projectId != 0) {
        if (myProjectManager.getProjectObj(projectId) == null)
          throw new InvalidDataException("project " + projectId + " does not exist");
      }
    } else {
      throw new InvalidDataException("only groups and project roles are allowed");
    }
  }

  /**
   * Callers pass in the emptiness condition they computed, so each endpoint decides what counts as
   * empty.
   */
  private static void checkNotEmpty(boolean empty) throws ErrorResponseException {
    if (empty) {
      throw new ErrorResponseException(badRequest("empty request"));
    }
  }

  @NotNull
  private static Response updated(boolean updated) {
    // This is the body used by every add/remove endpoint: {"updated": true} when the stored set
    // changed, false when the request was a no-op.
    return ok(ImmutableMap.of("updated", updated));
  }
}
