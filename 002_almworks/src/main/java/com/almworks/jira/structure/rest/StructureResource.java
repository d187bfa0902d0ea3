/*
 * Serves the /structure REST endpoints. They list structures for a dropdown, read, create, update
 * and delete a structure, manage favorites, return forest contents and version history, and apply
 * uploaded forest changes. Most endpoints first check access through the structure manager at a
 * permission level, then turn domain objects into Rest* entities for the response. getList passes
 * one insertion-ordered map through several add* helpers, and each helper also fills its own id
 * list in the result. Forest uploads go through the inner UpdateForestRequest: readRequest, then
 * process, then getResponse.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.rest.data.InvalidDataException;
import com.almworks.jira.structure.rest.data.RestFavorite;
import com.almworks.jira.structure.rest.data.RestForestUpdate;
import com.almworks.jira.structure.rest.data.RestStructure;
import com.almworks.jira.structure.rest.data.RestStructureError;
import com.almworks.jira.structure.rest.data.RestStructureList;
import com.almworks.jira.structure.rest.data.RestUpdateForestRequest;
import com.almworks.jira.structure.rest.data.RestUploadResponse;
import com.almworks.jira.structure.rest.data.RestUploadableAction;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.StructureBoardOpenParams;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.util.StructureFunc.STRUCTURE_ID;
import static com.almworks.jira.structure.util.Util.nnl;

@Path("/structure")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_JSON })
@AnonymousAllowed
public class StructureResource extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(StructureResource.class);

    // Used only by getProjectObject to resolve the forProject key.
    private final ProjectManager myProjectManager;
    // Used to uninstall synchronizers after a delete and to build version history responses.
    private final StructureSyncManager mySyncManager;
    private final StructureFavoriteManager myFavoriteManager;
    private final StructureConfiguration myConfiguration;

    // Shared collaborators go to AbstractResource; myHelper, myStructureManager and myIssueManager
    // used below are inherited from it.
    public StructureResource(IssueManager issueManager, ProjectManager projectManager,
        JiraAuthenticationContext authenticationContext, PermissionManager permissionManager,
        StructurePluginHelper structureHelper, StructureManager structureManager, StructureSyncManager syncManager,
        StructureLicenseManager licenseManager, StructureFavoriteManager favoriteManager, StructureConfiguration configuration)
    {
        super(issueManager, authenticationContext, permissionManager, structureHelper, structureManager, licenseManager);
        myProjectManager = projectManager;
        mySyncManager = syncManager;
        myFavoriteManager = favoriteManager;
        myConfiguration = configuration;
    }

    /*
        Collects structures for the dropdown: structures containing the specified issue (if the current user
        can see it), recently viewed and recently updated structures, favorite structures and default structures.
     */
    @GET
    @Path("/list")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
    public RestStructureList getList(@QueryParam("withIssue") Long withIssue, @QueryParam("forProject") String forProject, @CookieParam("structures-04") String structuresCookie) {
        User user = myHelper.getUser();
        // first check whether we have a problem
        if (withIssue != null && myHelper.getIssueError(withIssue, false) != null)
            withIssue = null;
        RestStructureList r = new RestStructureList();
        // Keyed by structure id and kept in insertion order, so a structure that appears in
        // several sections is sent once, at the position where it was first added.
        Map<Long, Structure> structures = new LinkedHashMap<>();
        // For example, a dropdown limit of 10 gives r.maxItems 5 and lets each section hold up to
        // 7 entries; a limit of 6 gives 3, which is raised to 4, so sections hold up to 6.
        r.maxItems = Math.max(4, Util.getMaxDropdownItems() / 2);
        int maxItems = r.maxItems + 2;
        // Read once from the cookie and used twice: to reorder the "with issue" section and as the
        // recently viewed section.
        List<Structure> recentStructures = getRecentStructures(structuresCookie, user);
        if (withIssue != null) {
            addStructuresWithIssue(withIssue, recentStructures, user, r, structures, maxItems);
        }
        addRecentlyViewed(recentStructures, r, structures, maxItems);
        // Recently updated structures only fill the slots that recently viewed ones left free.
        if (r.recent.size() < maxItems)
            addRecentlyUpdated(user, r, structures, maxItems);
        addFavorites(user, r, structures, maxItems);
        addDefaults(withIssue, forProject, user, r, structures);
        // Converts the collected structures in map order; La.notNull().filter drops entries the
        // conversion returns as null.
        r.structures = La.notNull().filter(RestStructure.fromStructure(user).arrayList(structures.values()));
        return r;
    }

    // Decodes each value stored in the "structures-04" cookie and keeps the cookie's order,
    // skipping repeated ids. Structures that are missing or not viewable throw and are skipped,
    // and archived ones are left out.
    private List<Structure> getRecentStructures(String structuresCookie, User user) {
        List<Structure> result = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        // One params object is reused; each successful decode overwrites the structure read from
        // the previous value.
        StructureBoardOpenParams params = new StructureBoardOpenParams();
        ConglomerateCookie cookie = ConglomerateCookie.fromValue("structures-04", structuresCookie);
        for (String config : cookie.getValues()) {
            if (params.decode(config)) {
                Long id = params.getStructure();
                if (ids.add(id)) {
                    try {
                        Structure structure = myStructureManager.getStructure(id, user, PermissionLevel.VIEW, false);
                        if (!structure.isArchived()) // don't show archived structures even if recent
                            result.add(structure);
                    } catch (StructureException e) {
                        // no such structure, ignore
                    }
                }
            }
        }
        return result;
    }

    // Fills the "with issue" section with the viewable, non-archived structures that contain the
    // issue.
    private void addStructuresWithIssue(Long issue, List<Structure> recents, User user, RestStructureList r, Map<Long, Structure> structures, int maxItems) {
        List<Structure> withIssue = myStructureManager.getStructuresWithIssue(issue, user, PermissionLevel.VIEW, false);
        // Returning null makes filter drop the element, which removes nulls and archived
        // structures.
        withIssue = new La<Structure, Structure>() {
            @Override
            public Structure la(Structure argument) {
                return argument != null && !argument.isArchived() ? argument : null;
            }
        }.filter(withIssue);
        // Recorded before truncation, so the count can be larger than the number of ids sent.
        r.withIssueCount = withIssue.size();
        // Reordering happens before truncation, so recently viewed structures survive the cut to
        // maxItems.
        withIssue = putRecentFirst(withIssue, recents);
        if (withIssue.size() > maxItems)
            withIssue = withIssue.subList(0, maxItems);
        STRUCTURE_ID.mapInto(withIssue, structures);
        r.withIssue = STRUCTURE_ID.arrayList(withIssue);
        r.issue = issue;
    }

    // Returns the entries of structures that also appear in putFirst, in putFirst order, followed
    // by the rest of structures in their own order. For example, structures [A,B,C] with putFirst
    // [C,X,A] gives [C,A,B]: C and A come from the first loop (X is skipped), and B from the
    // second. Null or empty input on either side returns structures unchanged.
    private List<Structure> putRecentFirst(List<Structure> structures, List<Structure> putFirst) {
        if (structures == null || structures.isEmpty() || putFirst == null || putFirst.isEmpty())
            return structures;
        List<Structure> result = new ArrayList<>(structures.size());
        Set<Long> ids = STRUCTURE_ID.hashSet(structures);
        for (Structure s : putFirst)
            if (ids.contains(s.getId()))
                result.add(s);
        ids = STRUCTURE_ID.hashSet(putFirst);
        for (Structure s : structures)
            if (!ids.contains(s.getId()))
                result.add(s);
        return result;
    }

    // The project default goes first and the global default (null project) second, so the list
    // holds at most two ids.
    private void addDefaults(Long withIssue, String forProject, User user, RestStructureList r, Map<Long, Structure> structures) {
        Project project = getProjectObject(withIssue, forProject);
        r.defaults = new ArrayList<>(2);
        if (project != null)
            putDefault(r.defaults, structures, project, user);
        putDefault(r.defaults, structures, null, user);
    }

    // An explicit project key takes precedence over the issue's project. The result is null when
    // neither is given or the issue is not found.
    private Project getProjectObject(Long withIssue, String forProject) {
        if (forProject != null) {
            return myProjectManager.getProjectObjByKey(forProject);
        }
        if (withIssue != null) {
            MutableIssue issue = myIssueManager.getIssueObject(withIssue);
            if (issue != null)
                return issue.getProjectObject();
        }
        return null;
    }

    // Adds the configured default structure for the project, or the global default when project is
    // null.
    private void putDefault(List<Long> ids, Map<Long, Structure> map, Project project, User user) {
        long id = myConfiguration.getDefaultStructureId(project);
        // A non-positive id means no default is configured. The contains check stops a global
        // default that equals the project default from being listed twice.
        if (id > 0 && !ids.contains(id)) {
            try {
                if (myStructureManager.isArchived(id))
                    return;
                // A structure the user cannot view throws here, so its id is never added to the
                // defaults list.
                map.put(id, myStructureManager.getStructure(id, user, PermissionLevel.VIEW, false));
                ids.add(id);
            } catch (StructureException e) {
                // ignore
            }
        }
    }

    // The id list built here stays mutable, because addRecentlyUpdated later appends to r.recent.
    private void addRecentlyViewed(List<Structure> recentStructures, RestStructureList r, Map<Long, Structure> structures, int maxItems) {
        if (recentStructures.size() > maxItems)
            recentStructures = recentStructures.subList(0, maxItems);
        STRUCTURE_ID.mapInto(recentStructures, structures);
        r.recent = STRUCTURE_ID.arrayList(recentStructures);
    }

    // Appends recently updated structures that are not already listed, stopping once r.recent
    // reaches maxItems. For example, with maxItems 6, four recent ids, and updates [R1 (already
    // listed), U1, U2, U3], U1 and U2 are added, and the loop breaks at 6.
    private void addRecentlyUpdated(User user, RestStructureList r, Map<Long, Structure> structures, int maxItems) {
        List<Structure> recentlyUpdated = myStructureManager.getRecentlyUpdatedStructures(user, PermissionLevel.VIEW, maxItems);
        for (Structure structure : recentlyUpdated) {
            long id = structure.getId();
            if (id > 0 && !r.recent.contains(id)) {
                r.recent.add(id);
                structures.put(id, structure);
                if (r.recent.size() >= maxItems)
                    break;
            }
        }
    }

    // favoriteCount keeps the full number of favorites, while only the first maxItems ids are
    // listed.
    private void addFavorites(User user, RestStructureList r, Map<Long, Structure> structures, int maxItems) {
        List<Structure> favorites = myFavoriteManager.getFavorites(user);
        r.favoriteCount = favorites.size();
        if (favorites.size() > maxItems)
            favorites = favorites.subList(0, maxItems);
        STRUCTURE_ID.mapInto(favorites, structures);
        r.favorites = STRUCTURE_ID.arrayList(favorites);
    }

    @GET
    @Path("/{id}/forest")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
    public Response getForest(@PathParam("id") Long structureId, @QueryParam("base") Long version, @QueryParam("root") Long root)
            throws StructureException {
        if (!myStructureManager.isAccessible(structureId, myHelper.getUser(), PermissionLevel.VIEW, false)) {
            return forbidden("structure " + structureId
                    + " does not exist or you don't have enough permissions to view it");
        }

        return new ForestUpdateBuilder(myStructureManager, myHelper).build(nnl(structureId), nnl(version), nnl(root))
                .getResponse();
    }

    @GET
    @Path("/{id}")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
    public Response getStructure(@PathParam("id") Long structureId, @QueryParam("withPermissions") boolean withPermissions,
            @QueryParam("withOwner") boolean withOwner) throws StructureException
    {
        User user = myHelper.getUser();
        if (structureId == null || structureId <= 0)
            return badRequest();

        Structure structure = myStructureManager.getStructure(structureId, user, PermissionLevel.VIEW, false);
        RestStructure responseEntity = RestStructure.fromStructureNN(structure, user, withPermissions, withOwner, canBrowseUsers(user));
        return ok(responseEntity);
    }

    @GET
    @Path("/{id}/favorite")
    public RestFavorite isFavorite(@PathParam("id") Long structureId) throws ErrorResponseException {
        User user = myHelper.getUser();
        checkForbidden(structureId, PermissionLevel.VIEW);
        return new RestFavorite(user != null && myFavoriteManager.isFavorite(structureId, user));
    }

    @PUT
    @Path("/{id}/favorite")
    public RestFavorite setFavorite(@PathParam("id") Long structureId, RestFavorite restFavorite) throws ErrorResponseException {
        User user = myHelper.getUser();
        checkForbidden(structureId, PermissionLevel.VIEW);
        if (user == null)
            return new RestFavorite(false);
        myFavoriteManager.setFavorite(structureId, user, restFavorite.favorite);
        return restFavorite;
    }

    // Throwing form of the VIEW/EDIT access check, used by endpoints that return an entity instead
    // of a Response.
    private void checkForbidden(Long structureId, PermissionLevel level) throws ErrorResponseException {
        if (!myStructureManager.isAccessible(structureId, myHelper.getUser(), level, false))
            throw new ErrorResponseException(Response.Status.FORBIDDEN, "structure " + structureId
                    + " does not exist or you don't have enough permissions to view it");
    }

    @GET
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
    public RestStructure.Seq getStructures(@QueryParam("name") String name, @QueryParam("permission") String permission,
        @QueryParam("issueId") Long issueId, @QueryParam("withPermissions") boolean withPermissions,
        @QueryParam("withOwner") boolean withOwner, @QueryParam("archived") boolean searchArchivedStructures) throws StructureException, InvalidDataException
    {
        User user = myHelper.getUser();
        // An issue the user cannot see raises an exception here, instead of quietly producing an
        // empty search.
        verifyIssueVisible(issueId);
        PermissionLevel level = TransferFormat.getSearchPermissionLevel(permission);
        List<Structure> byName = name == null ? null : myStructureManager.getStructuresByName(name, user, level, false, searchArchivedStructures);
        List<Structure> byIssueId = issueId == null ? null : myStructureManager.getStructuresWithIssue(issueId, user, level, false);
        Iterable<Structure> structures = byName == null && byIssueId == null
                ? myStructureManager.getAllStructures(user, level, false, searchArchivedStructures)
                : byName == null ? byIssueId
                : byIssueId == null ? byName
                : Iterables.filter(byIssueId, Predicates.compose(
                Predicates.in(Lists.transform(byName, StructureFunc.STRUCTURE_ID)), StructureFunc.STRUCTURE_ID));
        return RestStructure.Seq.fromStructures(structures, user, withPermissions, withOwner, canBrowseUsers(user));
    }

    // Does nothing for a null id. Otherwise throws a StructureException carrying the helper's
    // error for the issue, if there is one.
    private void verifyIssueVisible(Long issueId) throws StructureException {
        if (issueId == null)
            return;
        StructureError error = myHelper.getIssueError(issueId, false);
        if (error != null)
            throw new StructureException(error, null, issueId);
    }

    @POST
    public Response createStructure(RestStructure restStructure) throws StructureException, InvalidDataException {
        User user = myHelper.getUser();

        if (!myHelper.isCreateStructureAllowed(user))
            return permissionViolationObject();

        if (restStructure == null)
            return badRequestWithEntity(RestStructureError.text("Request body was null"));

        Structure structure = myStructureManager.createStructure();
        restStructure.fillStructure(structure, true);
        if (user != null)
            structure.setOwner(new PermissionSubject.JiraUser(user));
        structure.saveChanges(user, false);
        return createdStructureResponse(user, structure);
    }

    // Answers 201 Created with a Location of "/" plus the new id, and a body that includes
    // permissions and owner.
    private Response createdStructureResponse(User user, Structure structure) throws StructureException {
        long id = structure.getId();
        if (logger.isDebugEnabled())
            logger.debug(this + ": successfully created structure " + id);
        RestStructure createdStructureResource = RestStructure.fromStructureNN(structure, user, true, true, canBrowseUsers(user));
        try {
            URI relativeLocation = new URI("/" + id);
            return Response.created(relativeLocation).entity(createdStructureResource).build();
        } catch (URISyntaxException e) {
            // inconceivable
            logger.error(this + ": could not create location URI for a new structure " + createdStructureResource);
            RestStructureError err = new RestStructureError();
            err.structureId = id;
            err.error = "Internal server error";
            err.message = "Structure has been created successfully, but the server encountered an internal error while building the response";
            return errorObject(err, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @POST
    @Path("/{id}/update")
    public Response updateStructure(@PathParam("id") long structureId, RestStructure restStructure)
        throws StructureException, InvalidDataException
    {
        User user = myHelper.getUser();
        if (restStructure == null)
            return badRequestWithEntity(RestStructureError.text("Request body was null"));
        Structure structure = myStructureManager.getStructure(structureId, user, PermissionLevel.ADMIN, false);
        restStructure.fillStructure(structure, false);
        structure.saveChanges(user, false);
        RestStructure responseEntity = RestStructure.fromStructureNN(structure, user, true, true, canBrowseUsers(user));
        return ok(responseEntity);
    }

    @Path("/{id}")
    @DELETE
    public Response deleteStructure(@PathParam("id") Long structureId) throws StructureException {
        if (structureId == null || structureId <= 0)
            return badRequest();

        User user = myHelper.getUser();
        if (!myStructureManager.isAccessible(structureId, user, PermissionLevel.VIEW, false)) {
            return errorObject(new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE,
                structureId));
        }

        myStructureManager.deleteStructure(structureId, user, false);
        // Runs only after deleteStructure returns, so a failed delete throws before the
        // synchronizers are touched. Success answers 204.
        mySyncManager.uninstallSynchronizersForStructure(structureId);
        return noContent();
    }

    @POST
    @Path("/{id}/forest")
    public Response updateForest(@PathParam("id") Long structureId, RestUpdateForestRequest request)
            throws StructureException, InvalidDataException {
        if (!isStructureLicensed())
            return featureDenied();
        if (!myStructureManager.isAccessible(structureId, myHelper.getUser(), PermissionLevel.EDIT, false))
            return forbidden("structure " + structureId
                    + " does not exist or you don't have enough permissions to edit it");
            if (myStructureManager.isArchived(structureId))
                return forbidden("structure " + structureId + " is archived");
        return new UpdateForestRequest(structureId, request).process().getResponse();
    }

    @GET
    @Path("/{id}/versions")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
    public Response getVersions(@PathParam("id") Long structureId, @QueryParam("minVersion") Integer minVersion,
            @QueryParam("maxVersion") Integer maxVersion, @QueryParam("maxCount") Integer maxCount,
            @QueryParam("withVersion") Integer withVersion)
    {
        if (!myStructureManager.isAccessible(structureId, myHelper.getUser(), PermissionLevel.VIEW, false))
            return forbidden("structure " + structureId
                    + " does not exist or you don't have enough permissions to view it");
        return new ForestHistoryBuilder(myStructureManager, myHelper, mySyncManager).build(structureId, minVersion,
                maxVersion, withVersion, maxCount).getResponse();
    }

    @GET
    @Path("/{id}/version/{v}")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED })
    public Response getVersion(@PathParam("id") Long structureId, @PathParam("v") Integer version)
    {
        if (!myStructureManager.isAccessible(structureId, myHelper.getUser(), PermissionLevel.VIEW, false))
            return forbidden("structure " + structureId
                    + " does not exist or you don't have enough permissions to view it");

        if (version == null)
            return badRequest("no version specified");

        if (!(myStructureManager instanceof BackendBasedStructureManager))
            return serverError();
        BackendBasedStructureManager manager = (BackendBasedStructureManager) myStructureManager;
        ForestVersion forestVersion;
        try {
            forestVersion = manager.getForestVersion(structureId, version, myHelper.getUser(), false);
        } catch (StructureException e) {
            return error(e);
        }
        return ok(new ForestVersionBuilder(myHelper, mySyncManager).createFull(forestVersion));
    }

    // Holds the state of one forest upload. readRequest fills the base version, root and decoded
    // actions; process applies them and sets myResponseEntity; getResponse returns it, so it must
    // come after process.
    private class UpdateForestRequest {
        private final Long myStructureId;
        private final RestUpdateForestRequest myRequest;
        private long myBaseVersion;
        private long myRoot;
        private List<UploadedAction> myActions;
        private RestUploadResponse myResponseEntity;

        public UpdateForestRequest(Long structureId, RestUpdateForestRequest request) {
            myStructureId = structureId;
            myRequest = request;
        }

        /**
         * Used as the prefix of log messages about this request.
         */
        @Override
        public String toString() {
            return "POST /structure/" + myStructureId + "/forest ";
        }

        /**
         * Every accepted action runs inside one forest transaction. A failing action adds error
         * reports but does not stop the ones after it. When base is positive, the response also
         * carries the forest changes since that version, so the client can catch up.
         */
        public UpdateForestRequest process() throws StructureException, InvalidDataException {
            if (!readRequest())
                return this;
            List<ErrorReport> errors = myStructureManager.updateForest(myHelper.getUser(), false,
                    new ForestTransaction<List<ErrorReport>>() {
                        public List<ErrorReport> transaction(ForestAccessor accessor) {
                            return applyAndGetErrors(accessor);
                        }
                    });

            RestForestUpdate update = null;
            if (myBaseVersion > 0) {
                ForestUpdateBuilder builder = new ForestUpdateBuilder(myStructureManager, myHelper);
                try {
                    // A failure here is ignored; the response then carries whatever entity the
                    // builder has.
                    builder.build(nnl(myStructureId), myBaseVersion, myRoot);
                } catch (StructureException e) {
                    // shouldn't happen, ignore anyway
                }
                update = builder.getResponseEntity();
            }
            myResponseEntity = new RestUploadResponse(update, errors);
            return this;
        }

        /**
         * Applies the actions in upload order. Each exception is logged at info level and becomes
         * an ErrorReport holding the error code, the issue and the message.
         */
        private List<ErrorReport> applyAndGetErrors(ForestAccessor db) {
            List<ErrorReport> errors = new ArrayList<>();
            for (UploadedAction action : myActions) {
                List<StructureException> exceptions = action.apply(db);
                for (StructureException e : exceptions) {
                    logger.info(this + ": error applying " + action, e);
                    errors.add(new ErrorReport(e.getError().getCode(), e.getIssue(), e.getMessage()));
                }
            }

            return errors;
        }

        /**
         * base and root are required. Each uploaded action may decode into several actions.
         * Actions that fail the issue access check are dropped with a warning and are not added to
         * the error reports sent back.
         */
        private boolean readRequest() throws InvalidDataException {
            myBaseVersion = requireLong(myRequest.base, "base");
            myRoot = requireLong(myRequest.root, "root");
            myActions = new ArrayList<>();
            for (RestUploadableAction rua : myRequest.actions) {
                for (UploadedAction action : UploadedAction.decode(myStructureId, rua)) {
                    if (action.checkIssueAccess(myHelper)) {
                        myActions.add(action);
                    } else {
                        logger.warn(this + ": access denied for action " + action + ", user=" + myHelper.getUser());
                    }
                }
            }

            return true;
        }

        /**
         * Unboxes a required field. For example, a null base throws InvalidDataException with the
         * message "base is required".
         */
        private long requireLong(Long value, String name) throws InvalidDataException {
            if (value == null)
                throw new InvalidDataException(name + " is required");
            return value;
        }

        /**
         * Wraps the entity set by process in a 200 response.
         */
        public Response getResponse() {
            return ok(myResponseEntity);
        }
    }
}
