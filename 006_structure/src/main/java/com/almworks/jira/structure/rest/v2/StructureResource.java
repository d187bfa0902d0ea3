/*
 * Serves the /structure REST endpoints: read, search, create, update and delete structures, plus
 * per-user favorites and recents, quick transforms and the description-shown flag. Each endpoint
 * gets the current user from StructureAuth and checks access through the structure manager. Some
 * do this by calling getStructure with a permission level, which throws on failure; others use
 * checkForbidden or isAccessible, which return an error response instead. Single-structure
 * responses are built by RestStructure.fromStructureNN from the same set of per-user flags, and
 * JSON or XML is chosen from the Accept header. Quick transforms and the showDescription flag are
 * kept as string properties through the structure property service.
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
import com.almworks.structure.commons.rest.data.RestStructureSeq;
import com.almworks.structure.commons.rest.data.SerializationFormat;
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
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.core.type.TypeReference;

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

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>The REST API for Structure.</p>
 *
 */
@Path("/structure")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
@AnonymousSiteAccess
public class StructureResource extends AbstractStructurePluginResource {
  // Type token that lets JsonUtil.fromJson keep the element type of the list, which erasure would
  // otherwise lose.
  private static final TypeReference<List<RestTransformItem>> TRANSFORM_LIST_REF = new TypeReference<List<RestTransformItem>>() {};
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
  // Fetched once in the constructor and may be null; getDescriptionHtml falls back to HTML
  // escaping when it is.
  @Nullable
  private final JiraRendererPlugin myRendererPlugin;

  @Inject
  public StructureResource(StructureManager structureManager, StructureFavoriteManager favoriteManager,
    StructureRecentsManager recentsManager, StructureConfiguration structureConfiguration,
    ProjectManager projectManager, IssueManager issueManager, StructurePluginHelper helper,
    GlobalPermissionManager permissionManager, ApplicationProperties applicationProperties,
    StructurePropertyService structurePropertyService, AOBasedSyncManager syncManager,
    RendererManager rendererManager)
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

  @GET
  @Path("/{id}")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
  public Response getStructure(@PathParam("id") Long structureId,
    @QueryParam("withPermissions") boolean withPermissions, @QueryParam("withOwner") boolean withOwner,
    @Context HttpHeaders headers) throws StructureException {
    // A null, zero or negative id gives 400 without any lookup; a missing or unviewable structure
    // makes getStructure throw StructureException, which leaves this method.
    if (structureId != null && structureId > 0) {
      Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
      SerializationFormat responseFormat = getResponseFormat(headers);
      return ok(RestStructure.fromStructureNN(
          structure,
          withPermissions,
          withOwner,
          canBrowseUsers(myPermissionManager),
          myStructureManager.isGeneratorConfigurationAllowed(structureId, StructureAuth.getUser()),
          myStructureManager.isEffectorConfigurationAllowed(structureId, StructureAuth.getUser()),
          myStructureManager.isEffectorExecutionAllowed(structureId, StructureAuth.getUser()),
          getDescriptionHtml(structure),
          myFavoriteManager.isFavorite(structureId, StructureAuth.getUser()),
          responseFormat
      ));
    } else {
      return badRequest();
    }
  }

  // Builds the data for a structure picker. Each list holds structure ids that point into
  // r.structures, so a structure found in several lists is serialized only once.
  @GET
  @Path("/list")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
  public RestStructureList getList(@QueryParam("anchorIssue") Long anchorIssue,
    @QueryParam("forProject") String forProject)
  {
    RestStructureList r = new RestStructureList();
    ApplicationUser user = StructureAuth.getUser();
    // An anchor for which the helper reports an error is treated as absent: containingAnchor stays
    // empty, defaults come from forProject only, and the response gets no anchor fields.
    if (anchorIssue != null && myHelper.getIssueError(anchorIssue, false) != null) {
      anchorIssue = null;
    }
    // Recents are fetched first because they also decide the order of the structures that contain
    // the anchor.
    List<Structure> recents = myRecentsManager.getRecentStructures(user);
    List<Structure> containingAnchor = getStructuresWithAnchor(anchorIssue, recents);
    List<Structure> favorites = myFavoriteManager.getFavorites(user);
    List<Structure> defaults = getDefaultStructures(anchorIssue, forProject);
    // Totals are taken before trimming, so the client can tell how many exist beyond those shown.
    r.totalFavorites = favorites.size();
    if (anchorIssue != null) r.totalContainingAnchor = containingAnchor.size();
    // Example: if getMaxDropdownItems gives 20, maxItems = max(4, 20/2 - 1) = 9; if it gives 6,
    // 6/2 - 1 = 2 and the floor of 4 applies.
    r.maxItems = Math.max(4, Util.getMaxDropdownItems(myApplicationProperties) / 2 - 1);
    // Lists are trimmed to two more than the advertised maxItems, for example 11 when maxItems is
    // 9. Defaults are not trimmed, since they hold at most two entries.
    int maxItems = r.maxItems + 2;
    recents = limit(recents, maxItems);
    containingAnchor = limit(containingAnchor, maxItems);
    favorites = limit(favorites, maxItems);
    // Keyed by structure id, so a structure found in several lists takes one slot. The capacity
    // allows for four lists of maxItems each.
    Map<Long, Structure> structures = new HashMap<>(maxItems * 4);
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
    // Map values come out in HashMap order, so the order of structures carries no meaning and the
    // id lists carry the ordering. Nulls from the conversion are filtered out.
    r.structures = La.notNull().filter(RestStructure.REST_FROM_STRUCTURE.arrayList(structures.values()));
    return r;
  }

  // Returns a subList view of the input rather than a copy when trimming is needed.
  private List<Structure> limit(List<Structure> list, int maxItems) {
    if (list.size() <= maxItems) return list;
    return list.subList(0, maxItems);
  }

  @NotNull
  private List<Structure> getStructuresWithAnchor(@Nullable Long anchorIssue, @NotNull List<Structure> recents) {
    if (anchorIssue == null) return Collections.emptyList();
    List<Structure> r = myStructureManager.getViewableStructuresWithIssue(anchorIssue);
    r = putRecentFirst(r, recents);
    return r;
  }

  /**
   * Moves the structures that are also in putFirst to the front, in putFirst's order.
   */
  @NotNull
  private List<Structure> putRecentFirst(@NotNull List<Structure> structures, @NotNull List<Structure> putFirst) {
    // Returns the input list itself when either list is empty. Example: structures [A,B,C] and
    // putFirst [C,X,A] give C, A from the first pass (X is not in structures) and then B, so the
    // result is [C,A,B].
    if (structures.isEmpty() || putFirst.isEmpty()) return structures;
    List<Structure> result = new ArrayList<Structure>(structures.size());
    Set<Long> ids = StructureFunc.STRUCTURE_ID.hashSet(structures);
    for (Structure s : putFirst) {
      if (ids.contains(s.getId())) result.add(s);
    }
    ids = StructureFunc.STRUCTURE_ID.hashSet(putFirst);
    for (Structure s : structures) {
      if (!ids.contains(s.getId())) result.add(s);
    }
    return result;
  }

  // Lists structures at the requested permission level, optionally including archived ones. They
  // are then filtered by name or id, skip ids are removed, an exact id match is moved to the
  // front, and the result is paged.
  @GET
  public RestStructureSeq searchStructures(@QueryParam("name") String name, @QueryParam("limit") Integer limit,
    @QueryParam("page") Integer page, @QueryParam("permission") String permission,
    @QueryParam("withPermissions") boolean withPermissions, @QueryParam("withOwner") boolean withOwner,
    @QueryParam("archived") boolean searchArchivedStructures,
    @QueryParam("filterById") boolean filterById,
    @QueryParam("skip") String skipIds,
    @Context HttpHeaders headers) throws InvalidDataException
  {
    PermissionLevel effectiveLevel = TransferFormat.getSearchPermissionLevel(permission);
    List<Structure> structures = myStructureManager.getAllStructures(effectiveLevel, searchArchivedStructures);
    List<Structure> result = new ArrayList<Structure>();

    // look at name/id and filter out non-matching
    name = StringUtils.trimToNull(name);
    // A name that is blank after trimming becomes null, which means no filtering at all.
    if (name != null) {
      for (Structure structure : structures) {
        // Matches a case-insensitive substring of the name, or with filterById a substring of the
        // id's digits. For example, "12" matches ids 12, 120 and 312.
        if (StringUtils.containsIgnoreCase(structure.getName(), name) ||
          (filterById && String.valueOf(structure.getId()).contains(name))) {
          result.add(structure);
        }
      }
    } else {
      result.addAll(structures);
    }

    // remove skipped ids
    LongSet skip = parseSkipIds(skipIds);
    if (!skip.isEmpty())
      result.removeIf(s -> skip.contains(s.getId()));

    // Sorting happens only when filterById is set and lvn yields an id. Example: name "12" with
    // ids [312, 12, 120] gives [12, 120, 312], exact match first and the rest by ascending id.
    // Otherwise the manager's order is kept.
    Long searchedId = filterById ? TypeUtils.lvn(name) : null;
    if (searchedId != null)
      result.sort(Comparator.comparingInt((Structure s) -> s.getId() == searchedId.longValue() ? 0 : 1).thenComparingLong(Structure::getId));

    // apply paging
    Boolean haveMore = null;
    // Pages are 1-based; a null, zero or negative page means the first page. Example: limit 10,
    // page 3 gives from = 20. With 25 results, to = 25 and haveMore stays null; with 31 results,
    // to = 30 and haveMore is true.
    if (limit != null && limit > 0) {
      int from = page == null ? 0 : ((Math.max(page, 1) - 1) * limit);
      // A page past the end gives an empty list rather than an error.
      if (from >= result.size()) {
        result = Collections.emptyList();
      } else {
        int to = Math.min(from + limit, result.size());
        if (to < result.size())
          haveMore = true;
        result = result.subList(from, to);
      }
    }

    SerializationFormat responseFormat = getResponseFormat(headers);

    return RestStructureSeq.fromStructures(result, haveMore, withPermissions, withOwner,
      canBrowseUsers(myPermissionManager),
      s -> myStructureManager.isGeneratorConfigurationAllowed(s.getId(), StructureAuth.getUser()),
      s -> myStructureManager.isEffectorConfigurationAllowed(s.getId(), StructureAuth.getUser()),
      s -> myStructureManager.isEffectorExecutionAllowed(s.getId(), StructureAuth.getUser()),
      responseFormat);
  }

  // Ids are separated by dots, for example "12.34". Each token goes through StructureUtil.lv with
  // default 0, and tokens that yield 0 are dropped. A null or empty string returns the shared
  // LongSet.EMPTY.
  private LongSet parseSkipIds(@Nullable String skipIds) {
    if (StringUtils.isNotEmpty(skipIds)) {
      LongOpenHashSet result = new LongOpenHashSet();
      StringTokenizer st = new StringTokenizer(skipIds, ".");
      while (st.hasMoreTokens()) {
        long id = StructureUtil.lv(st.nextToken(), 0);
        if (id != 0)
          result.add(id);
      }
      return result;
    }
    return LongSet.EMPTY;
  }

  // The access check runs before anything else; an anonymous user gets false instead of an error.
  @GET
  @Path("/{id}/favorite")
  public RestFavorite isFavorite(@PathParam("id") Long structureId) throws ErrorResponseException {
    ApplicationUser user = StructureAuth.getUser();
    checkForbidden(structureId, PermissionLevel.VIEW);
    return new RestFavorite(user != null && myFavoriteManager.isFavorite(structureId, user));
  }

  // Needs VIEW access. An anonymous caller gets false and nothing is stored; otherwise the request
  // body is echoed back after the flag is saved.
  @PUT
  @Path("/{id}/favorite")
  public RestFavorite setFavorite(@PathParam("id") Long structureId, RestFavorite restFavorite)
    throws ErrorResponseException
  {
    ApplicationUser user = StructureAuth.getUser();
    checkForbidden(structureId, PermissionLevel.VIEW);
    if (user == null) {
      return new RestFavorite(false);
    }
    myFavoriteManager.setFavorite(structureId, user, restFavorite.favorite);
    return restFavorite;
  }

  // Marks the structure as recent for the current user and answers 204 with no body.
  @POST
  @Path("/recents")
  public Response addToRecents(@QueryParam("id") Long structureId) {
    myRecentsManager.markStructureRecent(StructureAuth.getUser(), structureId);
    return noContent();
  }

  // A missing structure and too little permission both give the same 403 message.
  private void checkForbidden(Long structureId, PermissionLevel level) throws ErrorResponseException {
    if (!myStructureManager.isAccessible(structureId, level))
      throw new ErrorResponseException(Response.Status.FORBIDDEN,
        "structure " + structureId + " does not exist or you don't have enough permissions to view it");
  }

  // Needs ADMIN. The checks run in this order: permission, then null body (400), then JSON that
  // JsonUtil cannot parse into a list (400), then duplicate ids (409). The parsed items are then
  // serialized again and stored under the "quick-transforms" property, so the stored text is not
  // the raw request text.
  @PUT
  @Path("/{id}/quick-transforms")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response setQuickTransforms(@PathParam("id") Long structureId, String transformsJson) throws ErrorResponseException {
    checkForbidden(structureId, PermissionLevel.ADMIN);
    if (transformsJson == null) {
      return error(Response.Status.BAD_REQUEST);
    }
    List<RestTransformItem> transforms = JsonUtil.fromJson(transformsJson, TRANSFORM_LIST_REF);
    if (transforms == null) {
      return error(Response.Status.BAD_REQUEST);
    }
    if (hasDuplicates(transforms)) {
      logger.error("Quick transformations with duplicated IDs were found for a structure Id {}", structureId);
      return error(Response.Status.CONFLICT);
    }
    myStructurePropertyService.setValue(structureId, "quick-transforms", JsonUtil.toJson(transforms));
    return noContent();
  }

  // Needs only VIEW. Returns the stored JSON text as is, or "[]" when the property was never set.
  @GET
  @Path("/{id}/quick-transforms")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getQuickTransforms(@PathParam("id") Long structureId) throws ErrorResponseException {
    checkForbidden(structureId, PermissionLevel.VIEW);
    return ok(myStructurePropertyService.getString(structureId, "quick-transforms", "[]"));
  }

  // Group ids, the ids of transforms inside groups and top-level item ids all share one set. For
  // example, a group "g1" holding a transform "g1" counts as a duplicate. Groups are looked into
  // one level deep only.
  private static boolean hasDuplicates(List<RestTransformItem> items) {
    HashSet<String> set = new HashSet<>();
    for (RestTransformItem item : items) {
      if (item instanceof RestTransformGroup) {
        RestTransformGroup group = (RestTransformGroup) item;
        if (!set.add(group.getId())) {
          return true;
        }
        for (RestTransform transform : group.transforms) {
          if (!set.add(transform.getId())) {
            return true;
          }
        }
      } else {
        if (!set.add(item.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  // The create permission is checked before the body, so a user without it gets the permission
  // violation even when the body is null. The current user, when present, becomes the owner before
  // the changes are saved.
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response createStructure(RestStructure.RestStructureJson restStructure, @Context HttpHeaders headers)
    throws StructureException, InvalidDataException
  {
    ApplicationUser user = StructureAuth.getUser();
    if (!myHelper.isCreateStructureAllowed(user)) {
      return permissionViolationObject();
    }
    if (restStructure == null) {
      return badRequestWithEntity(RestStructureError.text("Request body was null"));
    } else {
      Structure structure = myStructureManager.createStructure();
      restStructure.fillStructure(structure, true);
      if (user != null) {
        structure.setOwner(user);
      }
      structure.saveChanges();

      SerializationFormat responseFormat = getResponseFormat(headers);

      return createdStructureResponse(structure, responseFormat);
    }
  }

  // Needs ADMIN, which getStructure enforces by throwing. Archiving, owner change, saving and then
  // disabling synchronizers happen in this order, and the response always includes permissions and
  // owner.
  @POST
  @Path("/{id}/update")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateStructure(@PathParam("id") long structureId, RestStructure.RestStructureJson restStructure, @Context HttpHeaders headers)
    throws StructureException, InvalidDataException
  {
    if (restStructure == null) {
      return badRequestWithEntity(RestStructureError.text("Request body was null"));
    } else {
      Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.ADMIN);
      restStructure.fillStructure(structure, false);
      boolean shouldDisableAutoSync = false;
      if (restStructure.isArchived != null) {
        // Must be computed before setArchived, because structure.isArchived() would already be
        // true afterwards. Only a change from unarchived to archived disables synchronizers.
        shouldDisableAutoSync = restStructure.isArchived && !structure.isArchived();
        structure.setArchived(restStructure.isArchived);
      }
      String ownerKey = restStructure.owner;
      // The owner is ignored without notice when the caller cannot manage it. A "user:" prefix is
      // removed, so "user:k1" becomes key "k1". An unknown key is only logged, and the other
      // changes are still saved.
      if (ownerKey != null && canManageOwner(structure)) {
        if (ownerKey.startsWith("user:")) ownerKey = ownerKey.substring("user:".length());
        if (myHelper.getUserManager().getUserByKey(ownerKey) != null) {
          structure.setOwnerUserKey(ownerKey);
        } else {
          logger.warn("Cannot set owner because the user \"{}\" is not found", ownerKey);
        }
      }
      structure.saveChanges();

      // Runs after saveChanges, so synchronizers are turned off only once the archived state has
      // been stored.
      if (shouldDisableAutoSync) {
        mySyncManager.disableSynchronizers(structureId);
      }

      SerializationFormat responseFormat = getResponseFormat(headers);

      RestStructure responseEntity = RestStructure.fromStructureNN(
        structure,
        true,
        true,
        canBrowseUsers(myPermissionManager),
        myStructureManager.isGeneratorConfigurationAllowed(structureId, StructureAuth.getUser()),
        myStructureManager.isEffectorConfigurationAllowed(structureId, StructureAuth.getUser()),
        myStructureManager.isEffectorExecutionAllowed(structureId, StructureAuth.getUser()),
        getDescriptionHtml(structure),
        myFavoriteManager.isFavorite(structureId, StructureAuth.getUser()),
        responseFormat
      );
      return ok(responseEntity);
    }
  }

  @Path("/{id}")
  @DELETE
  public Response deleteStructure(@PathParam("id") Long structureId) throws StructureException {
    // A null or non-positive id gives 400. A structure that is missing or not ADMIN-accessible
    // gives the STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE error; otherwise it is deleted and 204 is
    // returned.
    if (null != structureId && structureId > 0) {
      if (!myStructureManager.isAccessible(structureId, PermissionLevel.ADMIN)) {
        return errorObject(new StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId));
      } else {
        myStructureManager.deleteStructure(structureId);
        return noContent();
      }
    } else {
      return badRequest();
    }
  }

  @GET
  @Path("/{id}/description-shown")
  public RestDescriptionShown isDescriptionShown(@PathParam("id") Long structureId) throws ErrorResponseException {
    checkForbidden(structureId, PermissionLevel.VIEW);
    // Boolean.parseBoolean returns false for null, so an unset property means not shown; only
    // "true" in any letter case gives true.
    return new RestDescriptionShown(
      Boolean.parseBoolean(myStructurePropertyService.getString(structureId, "showDescription", null)));
  }

  // Jira admins may always change the owner. Others need the global user picker permission and
  // also either ADMIN on the structure or to be its current owner.
  public boolean canManageOwner(Structure structure) {
    return myHelper.isAdmin() || (myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, myHelper.getUser())
      && (structure.getEffectivePermission().includes(PermissionLevel.ADMIN) || Objects.equals(structure.getOwner(), myHelper.getUser())));
  }

  // Answers 201 with a Location of "/" plus the new id. The favorite flag is false because the
  // structure was just created.
  private Response createdStructureResponse(Structure structure, SerializationFormat responseFormat) throws StructureException {
    long id = structure.getId();
    if (logger.isDebugEnabled())
      logger.debug(this + ": successfully created structure " + id);
    RestStructure createdStructureResource = RestStructure.fromStructureNN(structure, true, true,
      canBrowseUsers(myPermissionManager),
      myStructureManager.isGeneratorConfigurationAllowed(id, StructureAuth.getUser()),
      myStructureManager.isEffectorConfigurationAllowed(id, StructureAuth.getUser()),
      myStructureManager.isEffectorExecutionAllowed(id, StructureAuth.getUser()),
      getDescriptionHtml(structure), false, responseFormat);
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

  // The project comes from forProject first, and from the anchor issue's project otherwise. The
  // result holds that project's default, then the global default when a project is known and the
  // ids differ. Example: project default 5 and global 7 give [5,7]; both 7 give [7]; no project
  // gives only the global default.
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
    if (defaultStructure != null) list.add(defaultStructure);
    if (project != null) {
      Structure globalStructure = getDefaultStructure(null);
      if (globalStructure != null) {
        // Without this id check the same structure would appear twice when the project and global
        // defaults match.
        if (defaultStructure == null || defaultStructure.getId() != globalStructure.getId()) {
          list.add(globalStructure);
        }
      }
    }
    return list;
  }

  private Structure getDefaultStructure(Project project) {
    // A non-positive id means no default is configured for that project, or globally when project
    // is null.
    long structureId = myStructureConfiguration.getDefaultStructureId(project);
    if (structureId > 0) {
      // An unviewable structure (the exception) and an archived one both count as no default, so
      // the picker never offers them.
      try {
        Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        if (structure.isArchived()) {
          return null;
        } 
        return structure;
      } catch (StructureException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  private String getDescriptionHtml(Structure structure) {
    String description = structure.getDescription();
    // The wiki renderer gets a null render context. Without it, the raw description is
    // HTML-escaped instead.
    return myRendererPlugin != null
      ? myRendererPlugin.render(description, null)
      : Util.htmlEncode(description);
  }

  @NotNull
  private SerializationFormat getResponseFormat(@NotNull HttpHeaders requestHeaders) {
    // The first acceptable type that equals JSON or XML wins, in the order JAX-RS provides.
    // MediaType.equals also compares parameters, so wildcards and types with parameters are
    // skipped. With no match the format is JSON.
    List<MediaType> acceptableMediaTypes = requestHeaders.getAcceptableMediaTypes();
    for (MediaType mediaType : acceptableMediaTypes) {
      if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
        return SerializationFormat.JSON;
      } else if (mediaType.equals(MediaType.APPLICATION_XML_TYPE)) {
        return SerializationFormat.XML;
      }
    }
    return SerializationFormat.JSON;
  }
}
