/*
 * Serves the `/structure` REST endpoints for reading, listing, searching, creating, updating and
 * deleting structures, plus per-user favorites, recents, quick transforms and the
 * description-shown flag. Most endpoints first check the caller's permission level through the
 * structure manager, either with `checkForbidden`, `isAccessible` or a permission-checked
 * `getStructure`. Full structure responses are built with `RestStructure.fromStructureNN`, which
 * receives the current user's generator and effector rights and the description rendered by
 * `getDescriptionHtml`. `getList` gathers recent, favorite, default and anchor-containing
 * structures into one id-keyed map, so each structure is serialized once while the sections carry
 * only ids. The injected managers are the only shared state, and the wiki renderer is resolved
 * once at construction.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestFavorite;
import com.almworks.jira.structure.rest.v1.data.RestTransform;
import com.almworks.jira.structure.rest.v1.data.RestTransformGroup;
import com.almworks.jira.structure.rest.v1.data.RestTransformItem;
import com.almworks.jira.structure.rest.v2.data.RestDescriptionShown;
import com.almworks.jira.structure.rest.v2.data.RestStructureList;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.RestStructureError;
import com.almworks.structure.commons.rest.data.RestStructure;
import com.almworks.structure.commons.rest.data.TransferFormat;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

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

@Path("/structure")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class StructureResource extends AbstractStructurePluginResource {
  private final StructureManager myStructureManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureRecentsManager myRecentsManager;
  private final StructureConfiguration myStructureConfiguration;
  private final ProjectManager myProjectManager;
  private final IssueManager myIssueManager;
  private final GlobalPermissionManager myPermissionManager;
  private final StructurePropertyService myStructurePropertyService;
  private final ApplicationProperties myApplicationProperties;
  private final AOBasedSyncManager mySyncManager;
  // May be null; `getDescriptionHtml` then falls back to HTML-encoding the raw description instead
  // of rendering wiki markup.
  @Nullable private final JiraRendererPlugin myRendererPlugin;

  public StructureResource(StructureManager structureManager, StructureFavoriteManager favoriteManager,
    StructureRecentsManager recentsManager, StructureConfiguration structureConfiguration, ProjectManager projectManager,
    IssueManager issueManager, StructurePluginHelper helper, GlobalPermissionManager permissionManager,
    ApplicationProperties applicationProperties, StructurePropertyService structurePropertyService,
    AOBasedSyncManager syncManager, RendererManager rendererManager)
  {
    super(helper);
    myStructureManager = structureManager;
    myFavoriteManager = favoriteManager;
    myRecentsManager = recentsManager;
    myStructureConfiguration = structureConfiguration;
    myProjectManager = projectManager;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myStructurePropertyService = structurePropertyService;
    myApplicationProperties = applicationProperties;
    mySyncManager = syncManager;
    myRendererPlugin = rendererManager.getRendererForType("atlassian-wiki-renderer");
  }

  // A null or non-positive id gets a 400 without any lookup. Otherwise `getStructure` with `VIEW`
  // supplies the structure, and any `StructureException` it throws is not caught here.
  @GET
  @Path("/{id}")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
  public Response getStructure(@PathParam("id") Long structureId, @QueryParam("withPermissions") boolean withPermissions,
    @QueryParam("withOwner") boolean withOwner)
    throws StructureException
  {
    if (structureId != null && structureId > 0) {
      Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
      return ok(RestStructure.fromStructureNN(structure, withPermissions, withOwner, canBrowseUsers(myPermissionManager),
        myStructureManager.isGeneratorConfigurationAllowed(structureId, StructureAuth.getUser()),
        myStructureManager.isEffectorConfigurationAllowed(structureId, StructureAuth.getUser()),
        myStructureManager.isEffectorExecutionAllowed(structureId, StructureAuth.getUser()),
        getDescriptionHtml(structure)
      ));
    } else {
      return badRequest();
    }
  }

  // Builds the structure picker data: recent, favorite, default and, with a valid anchor issue,
  // the structures containing that issue. Each section is a list of ids, and `structures` holds
  // the serialized structures once each.
  @GET
  @Path("/list")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
  public RestStructureList getList(@QueryParam("anchorIssue") Long anchorIssue, @QueryParam("forProject") String forProject)
  {
    RestStructureList r = new RestStructureList();
    ApplicationUser user = StructureAuth.getUser();
    // An anchor issue for which `getIssueError` reports an error is dropped. The request then runs
    // as if no anchor was given, so there is no anchor section and the defaults are not derived
    // from the issue's project.
    if (anchorIssue != null && myHelper.getIssueError(anchorIssue, false) != null)
      anchorIssue = null;

    List<Structure> recents = myRecentsManager.getRecentStructures(user);
    // Computed from the full recents list before trimming, so recently used structures can be
    // moved to the front of this section.
    List<Structure> containingAnchor = getStructuresWithAnchor(anchorIssue, recents);
    List<Structure> favorites = myFavoriteManager.getFavorites(user);
    List<Structure> defaults = getDefaultStructures(anchorIssue, forProject);

    // Totals are taken before trimming, so the client can tell how many entries exist beyond the
    // lists it receives.
    r.totalFavorites = favorites.size();
    if (anchorIssue != null) {
      r.totalContainingAnchor = containingAnchor.size();
    }
    // The result is half the dropdown size minus one, never below 4. For example, 20 gives
    // 20/2-1=9, and 6 gives 2, which is raised to 4. The lists are then trimmed to two more than
    // this, 11 or 6.
    r.maxItems = Math.max(4, Util.getMaxDropdownItems(myApplicationProperties) / 2 - 1);
    int maxItems = r.maxItems + 2; // by 2 more

    // `defaults` is not trimmed, since `getDefaultStructures` returns at most two entries.
    recents = limit(recents, maxItems);
    containingAnchor = limit(containingAnchor, maxItems);
    favorites = limit(favorites, maxItems);

    // Keying by id merges structures that appear in several sections into one entry. The capacity
    // allows for four full sections.
    Map<Long,Structure> structures = new HashMap<Long, Structure>(maxItems * 4);
    StructureFunc.STRUCTURE_ID.mapInto(recents, structures);
    StructureFunc.STRUCTURE_ID.mapInto(favorites, structures);
    StructureFunc.STRUCTURE_ID.mapInto(defaults, structures);
    StructureFunc.STRUCTURE_ID.mapInto(containingAnchor, structures);

    r.recent = StructureFunc.STRUCTURE_ID.arrayList(recents);
    r.favorites = StructureFunc.STRUCTURE_ID.arrayList(favorites);
    r.defaults = StructureFunc.STRUCTURE_ID.arrayList(defaults);
    if (anchorIssue != null) {
      r.containingAnchor = StructureFunc.STRUCTURE_ID.arrayList(containingAnchor);
      r.anchorIssue = anchorIssue;
    }
    // Converts the merged structures to their REST form, and `La.notNull` removes any null entries
    // before the list is returned.
    r.structures = La.notNull()
      .filter(RestStructure.REST_FROM_STRUCTURE.arrayList(structures.values()));
    return r;
  }


  // Returns a `subList` view backed by the given list rather than a copy when the list is too
  // long.
  private List<Structure> limit(List<Structure> list, int maxItems) {
    if (list.size() <= maxItems) return list;
    return list.subList(0, maxItems);
  }

  // Returns an empty list without a lookup when there is no anchor. Otherwise the viewable
  // structures containing the issue are reordered so that recent ones come first.
  @NotNull
  private List<Structure> getStructuresWithAnchor(@Nullable Long anchorIssue, @NotNull List<Structure> recents) {
    if (anchorIssue == null)
      return Collections.emptyList();

    List<Structure> r = myStructureManager.getViewableStructuresWithIssue(anchorIssue);
    r = putRecentFirst(r, recents);
    return r;
  }

  // Example: structures [A,B,C] and putFirst [C,X,A] give [C,A,B]. Matching recents keep their
  // recents order, X is left out because it is not in `structures`, and the remaining entries keep
  // their original order.
  @NotNull
  private List<Structure> putRecentFirst(@NotNull List<Structure> structures, @NotNull List<Structure> putFirst) {
    if (structures.isEmpty() || putFirst.isEmpty())
      return structures;
    List<Structure> result = new ArrayList<Structure>(structures.size());
    Set<Long> ids = StructureFunc.STRUCTURE_ID.hashSet(structures);
    for (Structure s : putFirst) {
      if (ids.contains(s.getId()))
        result.add(s);
    }
    // Reuses `ids` for the recents' ids, so the second pass skips the structures already placed by
    // the first.
    ids = StructureFunc.STRUCTURE_ID.hashSet(putFirst);
    for (Structure s : structures) {
      if (!ids.contains(s.getId()))
        result.add(s);
    }
    return result;
  }

  // Searches all structures visible at the requested permission level. It filters by name or id
  // text and by the skip list, optionally sorts for an id search, then pages the result.
  @GET
  public RestStructure.Seq searchStructures(
    @QueryParam("name") String name, @QueryParam("limit") Integer limit, @QueryParam("page")Integer page,
    @QueryParam("permission") String permission, @QueryParam("withPermissions") boolean withPermissions,
    @QueryParam("withOwner") boolean withOwner, @QueryParam("archived") boolean searchArchivedStructures,
    @QueryParam("filterById") boolean filterById, @QueryParam("skip") String skipIds
  ) throws InvalidDataException {
    // Turns the `permission` text into a level. An invalid value surfaces as the declared
    // `InvalidDataException`.
    PermissionLevel effectiveLevel = TransferFormat.getSearchPermissionLevel(permission);
    List<Structure> structures = myStructureManager.getAllStructures(effectiveLevel, searchArchivedStructures);
    List<Structure> result = new ArrayList<Structure>();
    name = StringUtils.trimToNull(name);
    if (name != null) {
      for (Structure structure : structures) {
        // Name matching is a case-insensitive substring test. With `filterById`, the decimal id is
        // also matched as a substring, so "12" matches ids 12, 112 and 1203.
        if (StringUtils.containsIgnoreCase(structure.getName(), name) || filterById && String.valueOf(structure.getId()).contains(name)) {
          result.add(structure);
        }
      }
    } else {
      result.addAll(structures);
    }
    LongSet skip = parseSkipIds(skipIds);
    if(!skip.isEmpty()) {
      result.removeIf(s -> skip.contains(s.getId()));
    }
    // Only when `lvn` turns the search text into an id does the list get re-sorted: the exact id
    // first, then ascending id. Otherwise the manager's order is kept.
    Long searchedId = filterById ? TypeUtils.lvn(name) : null;
    if(searchedId != null) {
      result.sort(
        Comparator.comparingInt((Structure s) -> s.getId() == searchedId ? 0 : 1) // structure with given id gets highest priority
        .thenComparingLong(Structure::getId) // order by id
      );
    }
    // use page to implement pagination
    Boolean haveMore = null;
    // `page` is 1-based, and null or values below 1 mean the first page. Example: limit 10 and
    // page 3 give from=20. With 25 results, to=25 and `haveMore` stays null. With 40 results,
    // to=30 and `haveMore` is true. `haveMore` is never set to false. Without a positive limit,
    // `page` is ignored.
    if (limit != null && limit > 0) {
      int from = page == null ? 0 : (Math.max(page, 1) - 1) * limit; // page specifies offset in pages
      if (from >= result.size()) {
        result = Collections.emptyList();
      } else {
        int to = Math.min(from + limit, result.size());
        if (to < result.size()) haveMore = true;
        result = result.subList(from, to);
      }
    }
    // The three permission checks are passed as functions, so they are evaluated per structure in
    // the returned page only.
    return RestStructure.Seq.fromStructures(result, haveMore, withPermissions, withOwner, canBrowseUsers(myPermissionManager),
      s -> myStructureManager.isGeneratorConfigurationAllowed(s.getId(), StructureAuth.getUser()),
      s -> myStructureManager.isEffectorConfigurationAllowed(s.getId(), StructureAuth.getUser()),
      s -> myStructureManager.isEffectorExecutionAllowed(s.getId(), StructureAuth.getUser())
    );
  }

  // Splits on dots. `StringTokenizer` skips empty tokens, so "5..7" yields {5, 7}. Tokens that
  // `lv` turns into 0, its given fallback, are dropped. An empty or null input gives the shared
  // empty set.
  private LongSet parseSkipIds(@Nullable String skipIds) {
    if(StringUtils.isNotEmpty(skipIds)) {
      LongOpenHashSet result = new LongOpenHashSet();
      StringTokenizer st = new StringTokenizer(skipIds, ".");
      while(st.hasMoreTokens()) {
        long id = StructureUtil.lv(st.nextToken(), 0);
        if(id != 0) {
          result.add(id);
        }
      }
      return result;
    } else {
      return LongSet.EMPTY;
    }
  }

  // Checks `VIEW` access first. An anonymous caller always gets false.
  @GET
  @Path("/{id}/favorite")
  public RestFavorite isFavorite(@PathParam("id") Long structureId) throws ErrorResponseException {
    ApplicationUser user = StructureAuth.getUser();
    checkForbidden(structureId, PermissionLevel.VIEW);
    return new RestFavorite(user != null && myFavoriteManager.isFavorite(structureId, user));
  }

  // After the `VIEW` check, an anonymous caller gets false and nothing is stored. Otherwise the
  // flag is saved for the user and the request body is echoed back.
  @PUT
  @Path("/{id}/favorite")
  public RestFavorite setFavorite(@PathParam("id") Long structureId, RestFavorite restFavorite) throws ErrorResponseException {
    ApplicationUser user = StructureAuth.getUser();
    checkForbidden(structureId, PermissionLevel.VIEW);
    if (user == null)
      return new RestFavorite(false);
    myFavoriteManager.setFavorite(structureId, user, restFavorite.favorite);
    return restFavorite;
  }

  // Always answers 204, passing the possibly null current user through to the recents manager.
  @POST
  @Path("/recents")
  public Response addToRecents(@QueryParam("id") Long structureId) {
    myRecentsManager.markStructureRecent(StructureAuth.getUser(), structureId);
    return noContent();
  }

  // Uses one 403 for both a missing structure and too little permission, so the response does not
  // reveal whether the id exists.
  private void checkForbidden(Long structureId, PermissionLevel level) throws ErrorResponseException {
    if (!myStructureManager.isAccessible(structureId, level)) {
      throw new ErrorResponseException(Response.Status.FORBIDDEN, "structure " + structureId + " does not exist or you don't have enough permissions to view it");
    }
  }

  // Requires `ADMIN` on the structure. The whole list is stored as one JSON string under the
  // "quick-transforms" property, which `getQuickTransforms` returns as-is.
  @PUT
  @Path("/{id}/quick-transforms")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response setQuickTransforms(@PathParam("id") Long structureId, List<RestTransformItem> restTransforms) throws ErrorResponseException {
    checkForbidden(structureId, PermissionLevel.ADMIN);

    if (restTransforms == null) return error(Response.Status.BAD_REQUEST);
    // A repeated id anywhere in the list, including inside groups, rejects the whole update with
    // 409, and nothing is stored.
    if (hasDuplicates(restTransforms)) {
      logger.error("Quick transformations with duplicated IDs were found for a structure Id " + structureId);
      return error(Response.Status.CONFLICT);
    }
    myStructurePropertyService.setValue(structureId, "quick-transforms", JsonUtil.toJson(restTransforms));
    return noContent();
  }

  @GET
  @Path("/{id}/quick-transforms")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getQuickTransforms(@PathParam("id") Long structureId) throws ErrorResponseException {
    // Needs only `VIEW`. A structure that never had quick transforms yields "[]".
    checkForbidden(structureId, PermissionLevel.VIEW);
    return ok(myStructurePropertyService.getString(structureId, "quick-transforms", "[]"));
  }

  // Group ids, their transform ids and top-level item ids all share one set. So a transform id
  // inside a group that equals a top-level item's id, or a transform id in another group, also
  // counts as a duplicate.
  private static boolean hasDuplicates(List<RestTransformItem> items) {
    HashSet<String> set = new HashSet<String>();
    for (RestTransformItem item : items) {
      if (item instanceof RestTransformGroup) {
        RestTransformGroup group = (RestTransformGroup) item;
        if (!set.add(group.getId())) return true;
        for (RestTransform transform : group.transforms) {
          if (!set.add(transform.getId())) return true;
        }
      } else if (!set.add(item.getId())) return true;
    }
    return false;
  }

  // Checks the create permission before the body, so an unauthorized caller gets the permission
  // error even with an empty body. The owner is set only for a logged-in user, and `saveChanges`
  // persists everything before the 201 response is built.
  @POST
  public Response createStructure(RestStructure restStructure) throws StructureException, InvalidDataException
  {
    ApplicationUser user = StructureAuth.getUser();
    if (!myHelper.isCreateStructureAllowed(user))
      return permissionViolationObject();

    if (restStructure == null)
      return badRequestWithEntity(RestStructureError.text("Request body was null"));

    Structure structure = myStructureManager.createStructure();
    restStructure.fillStructure(structure, true);
    if (user != null)
      structure.setOwner(user);
    structure.saveChanges();
    return createdStructureResponse(structure);
  }


  // The body is checked before the structure is loaded. Loading with `ADMIN` throws the
  // `StructureException` if the caller lacks that level.
  @POST
  @Path("/{id}/update")
  public Response updateStructure(@PathParam("id") long structureId, RestStructure restStructure)
    throws StructureException, InvalidDataException
  {
    if (restStructure == null)
      return badRequestWithEntity(RestStructureError.text("Request body was null"));

    Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.ADMIN);
    restStructure.fillStructure(structure, false);

    boolean shouldDisableAutoSync = false;
    // archived is applied separately from fillStructure
    if (restStructure.isArchived != null) {
      // Computed before `setArchived` because, afterwards, `isArchived()` would already report the
      // new state. Only a change from unarchived to archived disables the synchronizers, and that
      // happens after `saveChanges`.
      shouldDisableAutoSync = restStructure.isArchived && !structure.isArchived();
      structure.setArchived(restStructure.isArchived);
    }

    String ownerKey = restStructure.owner;
    // The owner field is ignored unless `canManageOwner` allows it. A "user:" prefix is stripped,
    // so "user:abc" becomes "abc". An unknown key is only logged, and the other changes are still
    // saved.
    if (ownerKey != null && canManageOwner(structure)) {
      if (ownerKey.startsWith("user:")) ownerKey = ownerKey.substring("user:".length());
      if (myHelper.getUserManager().getUserByKey(ownerKey) != null) {
        structure.setOwnerUserKey(ownerKey);
      } else {
        logger.warn("Cannot set owner because the user \"{}\" is not found", ownerKey);
      }
    }
    structure.saveChanges();
    if(shouldDisableAutoSync) {
      mySyncManager.disableSynchronizers(structureId);
    }
    // The update response always includes permissions and owner, whatever the caller asked for.
    RestStructure responseEntity = RestStructure.fromStructureNN(structure, true, true,
        canBrowseUsers(myPermissionManager),
        myStructureManager.isGeneratorConfigurationAllowed(structureId, StructureAuth.getUser()),
        myStructureManager.isEffectorConfigurationAllowed(structureId, StructureAuth.getUser()),
        myStructureManager.isEffectorExecutionAllowed(structureId, StructureAuth.getUser()),
        getDescriptionHtml(structure)
    );
    return ok(responseEntity);
  }


  // A null or non-positive id gets 400. A structure that cannot be viewed is reported as not
  // existing or not accessible. One that is viewable but not administrable gets a
  // permission-violation response.
  @Path("/{id}")
  @DELETE
  public Response deleteStructure(@PathParam("id") Long structureId) throws StructureException {
    if (structureId != null && structureId > 0) {
      if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW))
        return errorObject(new StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId));
      if (!myStructureManager.isAccessible(structureId, PermissionLevel.ADMIN))
        return permissionViolationObject();
      myStructureManager.deleteStructure(structureId);
      return noContent();
    } else {
      return badRequest();
    }
  }

  // A missing property reaches `parseBoolean(null)`, which is false, so the description counts as
  // hidden by default.
  @GET
  @Path("/{id}/description-shown")
  public RestDescriptionShown isDescriptionShown(@PathParam("id") Long structureId) throws ErrorResponseException {
    checkForbidden(structureId, PermissionLevel.VIEW);
    return new RestDescriptionShown(Boolean.parseBoolean(myStructurePropertyService.getString(structureId, "showDescription", null)));
  }

  // A Jira admin always qualifies. Anyone else needs the global `USER_PICKER` permission and
  // either `ADMIN` on the structure or ownership of it, because `&&` binds tighter than `||`.
  public boolean canManageOwner(Structure structure) {
    return myHelper.isAdmin() ||
      myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, myHelper.getUser()) &&
        (structure.getEffectivePermission().includes(PermissionLevel.ADMIN) || Objects.equals(structure.getOwner(), myHelper.getUser()));
  }

  // Answers 201 with a relative Location of "/"+id. If that URI cannot be built, the answer is a
  // 500 whose message says the structure was still created.
  private Response createdStructureResponse(Structure structure) throws StructureException {
    long id = structure.getId();
    if (logger.isDebugEnabled())
      logger.debug(this + ": successfully created structure " + id);

    RestStructure createdStructureResource = RestStructure.fromStructureNN(structure, true, true, canBrowseUsers(myPermissionManager),
      myStructureManager.isGeneratorConfigurationAllowed(id, StructureAuth.getUser()),
      myStructureManager.isEffectorConfigurationAllowed(id, StructureAuth.getUser()),
      myStructureManager.isEffectorExecutionAllowed(id, StructureAuth.getUser()),
      getDescriptionHtml(structure)
    );
    try {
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


  // A project key takes precedence over the issue, whose project is used only when no key is
  // given. The project default comes first, then the global default if it differs. With no
  // resolved project, only the global default is returned, so the list never holds two entries for
  // the same id.
  private List<Structure> getDefaultStructures(Long withIssue, String projectKey) {
    Project project = null;
    if (projectKey != null) {
      project = myProjectManager.getProjectObjByKey(projectKey);
    } else if (withIssue != null) {
      MutableIssue issue = myIssueManager.getIssueObject(withIssue);
      project = issue != null ? issue.getProjectObject() : null;
    }
    List<Structure> list = new ArrayList<Structure>(2);
    Structure defaultStructure = getDefaultStructure(project);
    if (defaultStructure != null)
      list.add(defaultStructure);

    if (project != null) {
      Structure globalStructure = getDefaultStructure(null);
      if (globalStructure != null && (defaultStructure == null || defaultStructure.getId() != globalStructure.getId()))
        list.add(globalStructure);
    }

    return list;
  }

  // A non-positive configured id means none is set. A default the user cannot view, which throws,
  // or one that is archived is treated as absent.
  private Structure getDefaultStructure(Project project) {
    long structureId = myStructureConfiguration.getDefaultStructureId(project);
    if (structureId > 0) {
      try {
        Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        if (structure.isArchived()) return null;
        return structure;
      } catch (StructureException e) {
        return null;
      }
    }
    return null;
  }

  // Renders the description as wiki markup when the renderer exists. Otherwise it is HTML-encoded
  // so it can still be shown as text.
  private String getDescriptionHtml(Structure structure) {
    String description = structure.getDescription();
    return myRendererPlugin != null
      ? myRendererPlugin.render(description, null)
      : Util.htmlEncode(description);
  }
}
