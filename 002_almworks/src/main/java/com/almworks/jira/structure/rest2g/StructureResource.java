/*
 * Serves the REST endpoints under /structure for reading, searching, listing, creating, updating
 * and deleting structures, and for per-user favorites and recents. Each request reads the current
 * user from StructureAuth and delegates storage and permission checks to the structure, favorites,
 * recents and configuration managers. Most answers are built as RestStructure objects, which carry
 * owner and permission details on request plus the current user's automation-access flag. getList
 * combines recents, favorites, default structures and structures containing an anchor issue into
 * one response, sending each structure once and the sublists as id lists.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.rest.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.data.RestFavorite;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.rest2g.data.RestStructure;
import com.almworks.jira.structure.rest2g.data.RestStructureList;
import com.almworks.jira.structure.services2g.StructureRecentsManager;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.RestStructureError;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Function;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Anonymous access is allowed for the whole resource, so each method must cope with a null user
 * and relies on the manager's permission levels for access control.
 */
@Path("/structure")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@AnonymousAllowed
public class StructureResource extends AbstractStructurePluginResource {
  private final StructureManager myStructureManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureRecentsManager myRecentsManager;
  private final StructureConfiguration myStructureConfiguration;
  private final ProjectManager myProjectManager;
  private final IssueManager myIssueManager;
  private final StructurePluginHelper myHelper;
  private final GlobalPermissionManager myPermissionManager;

  public StructureResource(StructureManager structureManager, StructureFavoriteManager favoriteManager,
    StructureRecentsManager recentsManager, StructureConfiguration structureConfiguration,
    ProjectManager projectManager, IssueManager issueManager, StructurePluginHelper helper,
    GlobalPermissionManager permissionManager)
  {
    super(helper);
    myStructureManager = structureManager;
    myFavoriteManager = favoriteManager;
    myRecentsManager = recentsManager;
    myStructureConfiguration = structureConfiguration;
    myProjectManager = projectManager;
    myIssueManager = issueManager;
    // The helper goes to the superclass and is also kept here for the anchor-issue check and the
    // create-permission check.
    myHelper = helper;
    myPermissionManager = permissionManager;
  }

  @GET
  @Path("/{id}")
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
  public Response getStructure(@PathParam("id") Long structureId,
    @QueryParam("withPermissions") boolean withPermissions, @QueryParam("withOwner") boolean withOwner)
    throws StructureException
  {
    // Null, zero and negative ids are answered with a bad request before any manager call.
    if (structureId == null || structureId <= 0)
      return badRequest();

    // Visibility is enforced only by asking the manager for VIEW level; there is no separate
    // isAccessible call as in deleteStructure.
    Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
    return ok(RestStructure.fromStructureNN(structure, withPermissions, withOwner,
            canBrowseUsers(myPermissionManager), myStructureManager.isAutomationAccessAllowed(structureId, StructureAuth.getUser())));
  }

  /**
   * Returns a relevant list of structures for structure selection popups in Jira UI.
   *
   * @param anchorIssue optional - id of an issue. If present and accessible, structures containing it are listed,
   *                    and its project is used to pick default structures when forProject is not given
   * @param forProject optional - project key used to pick default structures
   *
   * @return a list of structures with these sublists
   *
   * <ol>
   * <li>recent - a limited number of most recently opened structures</li>
   * <li>favorites - a limited number of structures that the current user has added to favorites</li>
   * <li>defaults - the default structure of the resolved project (if set) plus the global default structure
   * (if set and different). If no project is resolved, contains only the global default</li>
   * <li>containingAnchor - optional. If anchor is specified, contains list of structures visible by current user
   * that contain the anchoring issue</li>
   * <li>anchorIssue - anchor issue id</li>
   * </ol>
   */
  @GET
  @Path("/list")
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
  public RestStructureList getList(@QueryParam("anchorIssue") Long anchorIssue,
    @QueryParam("forProject") String forProject)
  {
    RestStructureList r = new RestStructureList();
    final ApplicationUser user = StructureAuth.getUser();

    // An anchor the helper reports an error for is treated as absent from here on: no
    // containingAnchor list, no anchorIssue in the response, and defaults are not picked from its
    // project.
    if (anchorIssue != null) {
      if (myHelper.getIssueError(anchorIssue, false) != null)
        anchorIssue = null;
    }

    List<Structure> recents = myRecentsManager.getRecentStructures(user);
    // Computed before recents is trimmed, so the reordering considers every recent structure, not
    // just the ones shown.
    List<Structure> containingAnchor = getStructuresWithAnchor(anchorIssue, recents);
    List<Structure> favorites = myFavoriteManager.getFavorites(user);
    List<Structure> defaults = getDefaultStructures(anchorIssue, forProject);

    // Totals are taken before trimming so the client can tell how many exist beyond the shown
    // items.
    r.totalFavorites = favorites.size();
    if (anchorIssue != null)
      r.totalContainingAnchor = containingAnchor.size();

    // Example: a dropdown maximum of 20 gives 20 / 2 - 1 = 9; a maximum of 8 gives 3, raised to
    // the floor of 4. Each list is then cut to maxItems + 2, e.g. 11.
    r.maxItems = Math.max(4, Util.getMaxDropdownItems() / 2 - 1);
    int maxItems = r.maxItems + 2;

    recents = limit(recents, maxItems);
    containingAnchor = limit(containingAnchor, maxItems);
    favorites = limit(favorites, maxItems);

    // Keyed by id, so a structure found in several lists is serialized once; capacity is sized for
    // the four lists.
    Map<Long,Structure> structures = new HashMap<Long, Structure>(maxItems * 4);
    StructureFunc.STRUCTURE_ID.mapInto(recents, structures);
    StructureFunc.STRUCTURE_ID.mapInto(favorites, structures);
    StructureFunc.STRUCTURE_ID.mapInto(defaults, structures);
    StructureFunc.STRUCTURE_ID.mapInto(containingAnchor, structures);

    // Sublists carry only ids because HashMap values have no defined order; clients must rebuild
    // the order from these lists.
    r.recent = StructureFunc.STRUCTURE_ID.arrayList(recents);
    r.favorites = StructureFunc.STRUCTURE_ID.arrayList(favorites);
    r.defaults = StructureFunc.STRUCTURE_ID.arrayList(defaults);

    if (anchorIssue != null) {
      r.containingAnchor = StructureFunc.STRUCTURE_ID.arrayList(containingAnchor);
      r.anchorIssue = anchorIssue;
    }

    r.structures = La.notNull().filter(RestStructure.REST_FROM_STRUCTURE.arrayList(structures.values()));
    return r;
  }

  // Returns the input itself when short enough, otherwise a subList view of the first maxItems
  // entries, e.g. 15 items with a limit of 11 keep indices 0 to 10.
  private List<Structure> limit(List<Structure> list, int maxItems) {
    if (list.size() <= maxItems)
      return list;
    return list.subList(0, maxItems);
  }

  @NotNull
  private List<Structure> getStructuresWithAnchor(@Nullable Long anchorIssue, @NotNull List<Structure> recents) {
    // With no anchor, an empty immutable list is returned and no manager query is made.
    if (anchorIssue == null)
      return Collections.emptyList();
    List<Structure> r = myStructureManager.getViewableStructuresWithIssue(anchorIssue);
    r = putRecentFirst(r, recents);
    return r;
  }

  /**
   * Returns a list of the same structures, reordered
   * @return ordered list of the same structures
   */
  @NotNull
  private List<Structure> putRecentFirst(@NotNull List<Structure> structures, @NotNull List<Structure> putFirst) {
    // Example: structures [A, B, C] and putFirst [C, X, A] give [C, A, B]: the first pass keeps C
    // and A in recent order and skips X, which is not in structures, and the second pass appends
    // B, which is not recent.
    if (structures.isEmpty() || putFirst.isEmpty())
      return structures;
    List<Structure> result = new ArrayList<Structure>(structures.size());
    Set<Long> ids = StructureFunc.STRUCTURE_ID.hashSet(structures);
    for (Structure s : putFirst) {
      if (ids.contains(s.getId()))
        result.add(s);
    }
    ids = StructureFunc.STRUCTURE_ID.hashSet(putFirst);
    for (Structure s : structures) {
      if (!ids.contains(s.getId()))
        result.add(s);
    }
    return result;
  }

  @GET
  public RestStructure.Seq searchStructures(
          @QueryParam("name") String name,
          @QueryParam("limit") Integer limit,
          @QueryParam("permission") String permission,
          @QueryParam("withPermissions") boolean withPermissions,
          @QueryParam("withOwner") boolean withOwner,
          @QueryParam("archived") boolean searchArchivedStructures
          ) throws InvalidDataException
  {
    // The permission parameter chooses the level every returned structure must satisfy, and the
    // archived flag chooses whether archived structures are searched.
    PermissionLevel effectiveLevel = TransferFormat.getSearchPermissionLevel(permission);
    List<Structure> structures = myStructureManager.getAllStructures(effectiveLevel, searchArchivedStructures);

    List<Structure> result = new ArrayList<Structure>();
    // A blank or whitespace-only name becomes null and disables name filtering.
    name = StringUtils.trimToNull(name);
    if (name != null) {
      for (Structure structure : structures) {
        // Case-insensitive substring match; the loop stops once the number of matches equals the
        // limit. A limit of zero or less never stops it and never truncates below.
        if (StringUtils.containsIgnoreCase(structure.getName(), name)) {
          result.add(structure);
          if (limit != null && result.size() == limit)
            break;
        }
      }
    } else {
      result.addAll(structures);
    }

    // Applies the limit when no name was given, as a subList view over the full list.
    if (limit != null && limit > 0 && limit < result.size()) {
      result = result.subList(0, limit);
    }

    // The automation flag is computed per structure by this function, which looks up the current
    // user on each call.
    return RestStructure.Seq.fromStructures(result, withPermissions, withOwner, canBrowseUsers(myPermissionManager),
        new Function<Structure, Boolean>() {
          @Override
          public Boolean get(Structure structure) {
            return myStructureManager.isAutomationAccessAllowed(structure.getId(), StructureAuth.getUser());
          }
        }
    );
  }

  @GET
  @Path("/{id}/favorite")
  public RestFavorite isFavorite(@PathParam("id") Long structureId) throws ErrorResponseException {
    ApplicationUser user = StructureAuth.getUser();
    // The access check runs before the null-user check, so anonymous callers also get 403 for a
    // structure they cannot view.
    checkForbidden(structureId, PermissionLevel.VIEW);
    // An anonymous user is never reported as having a favorite.
    return new RestFavorite(user != null && myFavoriteManager.isFavorite(structureId, user));
  }

  @PUT
  @Path("/{id}/favorite")
  public RestFavorite setFavorite(@PathParam("id") Long structureId, RestFavorite restFavorite)
    throws ErrorResponseException
  {
    ApplicationUser user = StructureAuth.getUser();
    checkForbidden(structureId, PermissionLevel.VIEW);
    // Anonymous users cannot store favorites, so false is returned and the request body is not
    // stored.
    if (user == null)
      return new RestFavorite(false);

    myFavoriteManager.setFavorite(structureId, user, restFavorite.favorite);
    // On success the request body itself is echoed back as the response.
    return restFavorite;
  }

  @POST
  @Path("/recents")
  public Response addToRecents(@QueryParam("id") Long structureId) {
    // The id and user are handed to the recents manager as given, and the response is always
    // noContent().
    myRecentsManager.markStructureRecent(StructureAuth.getUser(), structureId);
    return noContent();
  }

  // The same 403 message covers a missing structure and an inaccessible one, so callers cannot
  // tell the two apart.
  private void checkForbidden(Long structureId, PermissionLevel level) throws ErrorResponseException {
    if (!myStructureManager.isAccessible(structureId, level))
      throw new ErrorResponseException(Response.Status.FORBIDDEN,
        "structure " + structureId + " does not exist or you don't have enough permissions to view it");
  }

  @POST
  public Response createStructure(RestStructure restStructure) throws StructureException, InvalidDataException {
    ApplicationUser user = StructureAuth.getUser();
    // Permission is checked before the body, so an unauthorized caller gets the permission error
    // even when the body is null.
    if (!myHelper.isCreateStructureAllowed(user))
      return permissionViolationObject();

    if (restStructure == null)
      return badRequestWithEntity(RestStructureError.text("Request body was null"));

    // The new structure is filled from the request, given an owner, and only then saved, so
    // everything is stored in one saveChanges call.
    Structure structure = myStructureManager.createStructure();
    restStructure.fillStructure(structure, true);

    // When the creator is anonymous, no owner is set.
    if (user != null)
      structure.setOwner(new PermissionSubject.JiraUser(user));
    structure.saveChanges();

    return createdStructureResponse(structure);
  }

  @POST
  @Path("/{id}/update")
  public Response updateStructure(@PathParam("id") long structureId, RestStructure restStructure)
    throws StructureException, InvalidDataException
  {
    if (restStructure == null)
      return badRequestWithEntity(RestStructureError.text("Request body was null"));

    // Updating needs ADMIN level on the structure; fillStructure is called with false here and
    // with true on creation.
    Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.ADMIN);
    restStructure.fillStructure(structure, false);
    structure.saveChanges();

    // The update response always includes permissions and owner, whatever the client asked for.
    RestStructure responseEntity = RestStructure.fromStructureNN(structure, true, true, canBrowseUsers(myPermissionManager),
            myStructureManager.isAutomationAccessAllowed(structureId, StructureAuth.getUser()));
    return ok(responseEntity);
  }

  @Path("/{id}")
  @DELETE
  public Response deleteStructure(@PathParam("id") Long structureId) throws StructureException {
    if (structureId == null || structureId <= 0)
      return badRequest();
    // A missing structure and one without ADMIN access both yield the same
    // not-exists-or-not-accessible error.
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.ADMIN))
      return errorObject(new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId));
    myStructureManager.deleteStructure(structureId);
    return noContent();
  }

  // Builds the 201 Created answer with a Location relative to this resource. If the URI cannot be
  // built, it logs and returns 500 that still carries the new id, so the client learns the
  // structure exists.
  private Response createdStructureResponse(Structure structure) throws StructureException {
    long id = structure.getId();
    if (logger.isDebugEnabled())
      logger.debug(this + ": successfully created structure " + id);

    RestStructure createdStructureResource = RestStructure.fromStructureNN(structure, true, true, canBrowseUsers(myPermissionManager),
            myStructureManager.isAutomationAccessAllowed(id, StructureAuth.getUser()));
    try {
      // Example: id 42 gives the location "/42".
      URI relativeLocation = new URI("/" + id);
      return Response.created(relativeLocation).entity(createdStructureResource).build();
    } catch (URISyntaxException e) {
      logger.error(this + ": could not create location URI for a new structure " + createdStructureResource);
      RestStructureError err = new RestStructureError();
      err.structureId = id;
      err.error = "Internal server error";
      err.message = "Structure has been created successfully, but the server encountered an internal error while building the response";
      return errorObject(err, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  // The project comes from the key when one is given, otherwise from the anchor issue's project;
  // an unknown key or issue leaves it null, and then only the global default is looked up.
  private List<Structure> getDefaultStructures(Long withIssue, String projectKey) {
    Project project = null;
    if (projectKey != null)
      project = myProjectManager.getProjectObjByKey(projectKey);
    else if (withIssue != null) {
      MutableIssue issue = myIssueManager.getIssueObject(withIssue);
      project = (issue != null ? issue.getProjectObject() : null);
    }

    List<Structure> list = new ArrayList<Structure>(2);
    Structure defaultStructure = getDefaultStructure(project);
    if (defaultStructure != null)
      list.add(defaultStructure);
    // With no project, getDefaultStructure(null) above already returned the global default, so it
    // is added again only when a project was resolved. Example: project default 7 and global 7
    // give [7]; no project default and global 3 give [3].
    if (project != null) {
      Structure globalStructure = getDefaultStructure(null);
      if (globalStructure != null && (defaultStructure == null || defaultStructure.getId() != globalStructure.getId()))
        list.add(globalStructure);
    }
    return list;
  }

  private Structure getDefaultStructure(Project project) {
    // An id of zero or less means no default is configured.
    long structureId = myStructureConfiguration.getDefaultStructureId(project);
    if (structureId > 0) {
      try {
        Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        // Archived defaults are hidden, and a structure the manager refuses at VIEW level yields
        // null, so the defaults list just omits it.
        if (structure.isArchived())
          return null;
        return structure;
      } catch (StructureException e) {
        return null;
      }
    }
    return null;
  }

}
