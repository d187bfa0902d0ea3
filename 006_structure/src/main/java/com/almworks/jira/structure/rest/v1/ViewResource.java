/*
 * Serves JSON endpoints under /view for structure views: menu listing, the preferred default for a
 * structure and page, reading, creating, updating, searching, publishing, choosing defaults,
 * reporting associations and deleting. Each endpoint asks the StructureViewManager for the view at
 * the permission level the operation needs (VIEW, EDIT or ADMIN). Changes go through a builder and
 * are persisted by saveChanges, and results are converted with RestView.fromView for the current
 * user. Owner and permission details appear in responses only when the caller asks for them or
 * after a write, and the page helper validates the optional page id for the menu, default and
 * makeDefault endpoints.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.rest.v1.data.RestView;
import com.almworks.jira.structure.rest.v1.data.RestViewAssociations;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.jira.structure.util.NameSearcher;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.RestEmpty;
import com.almworks.structure.commons.rest.data.RestStructureSeq;
import com.almworks.structure.commons.rest.data.TransferFormat;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/view")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class ViewResource extends AbstractStructurePluginResource {
  /**
   * Single source for view lookups, access checks, persistence and default-view settings.
   */
  private final StructureViewManager myViewManager;
  /**
   * Used only through canBrowseUsers, whose result becomes the last boolean flag of the RestView
   * conversion.
   */
  private final GlobalPermissionManager myGlobalPermissionsManager;

  @Inject
  public ViewResource(
    StructurePluginHelper helper,
    StructureViewManager viewManager,
    GlobalPermissionManager globalPermissionsManager)
  {
    super(helper);
    myViewManager = viewManager;
    myGlobalPermissionsManager = globalPermissionsManager;
  }

  /**
   * Lists the menu items for an optional structure and page; both may be null. Permission, owner
   * and user-browsing details are all left out.
   */
  @GET
  @Path("/menu")
  public RestView.Seq getMenu(@QueryParam("forStructure") Long structure, @QueryParam("forPage") String pageId) throws ErrorResponseException {
    ApplicationUser user = myHelper.getUser();
    List<StructureViewMenuItem> items = myViewManager.getMenuItems(structure, page(pageId));
    return RestView.Seq.fromItems(items, user, false, false, false, myHelper);
  }

  /**
   * Scans the same menu list as getMenu, and the first item marked preferred wins. When no item is
   * preferred the answer is still a success, with an empty object rather than an error status.
   */
  @GET
  @Path("/default")
  public Response getDefaultView(@QueryParam("forStructure") Long structure, @QueryParam("forPage") String pageId) throws ErrorResponseException {
    ApplicationUser user = myHelper.getUser();
    List<StructureViewMenuItem> items = myViewManager.getMenuItems(structure, page(pageId));
    for (StructureViewMenuItem item : items) {
      if (item.isPreferred())
        return ok(RestView.fromView(item.getView(), user, false, false, false, myHelper));
    }
    return ok(new RestEmpty());
  }

  /**
   * A missing pageId is not an error, and the forId result is passed through; only a non-null id
   * that resolves to no page gives a bad request.
   */
  private StructurePage page(String pageId) throws ErrorResponseException {
    StructurePage page = StructurePage.forId(pageId);
    if (pageId != null && page == null)
      throw new ErrorResponseException(badRequest("unknown page"));
    return page;
  }

  @Path("/{id}") @GET
  public Response getView(@PathParam("id") Long id, @QueryParam("withPermissions") boolean withPermissions, @QueryParam("withOwner") boolean withOwner) throws StructureException {
    if (id == null)
      return badRequest();
    // VIEW is enough for reading; a failure from the manager propagates as StructureException
    // instead of becoming a response here.
    StructureView view = myViewManager.getView(id, PermissionLevel.VIEW);
    ApplicationUser user = myHelper.getUser();
    return ok(RestView.fromView(view, user, withPermissions, withOwner, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST @Path("/{id}/update") @Consumes(MediaType.APPLICATION_JSON)
  public Response updateView(@PathParam("id") Long id, RestView rv) throws StructureException, InvalidDataException {
    if (id == null)
      return badRequest("no id");
    if (rv == null)
      return badRequest("no view");
    // The body may leave out its id, but if it carries one it must match the path id.
    if (rv.id != null && !id.equals(rv.id))
      return badRequest("cannot reassign view id");

    // An owner given by name alone, without a userKey, must resolve to an existing user; otherwise
    // the caller gets a localized error before any change is made.
    if (rv.owner != null && rv.owner.userKey == null) {
      ApplicationUser newOwner = myHelper.getUserManager().getUserByName(rv.owner.name);
      if (newOwner == null) {
        return badRequest(myHelper.getI18n().getText("s.w.view.d.det.user-not-found"));
      }
    }

    // A full bean update needs ADMIN, while the specification-only update below needs only EDIT.
    StructureView view = myViewManager.getView(id, PermissionLevel.ADMIN);
    StructureViewBean.Builder builder = rv.toBeanBuilder();
    // The builder is applied to the loaded view and persisted, and the response is built from that
    // same view object.
    view.update(builder).saveChanges();
    ApplicationUser user = myHelper.getUser();
    return ok(RestView.fromView(view, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST @Path("/{id}/updateSpec") @Consumes(MediaType.APPLICATION_JSON)
  public Response updateView(@PathParam("id") Long id, RestViewSpecification specification) throws StructureException, InvalidDataException {
    if (id == null)
      return badRequest("no id");
    if (specification == null)
      return badRequest("no specification");
    // Only the specification is replaced here, so EDIT access suffices.
    StructureView view = myViewManager.getView(id, PermissionLevel.EDIT);
    view.setSpecification(specification.toSpecBuilder()).saveChanges();
    ApplicationUser user = myHelper.getUser();
    return ok(RestView.fromView(view, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST @Consumes(MediaType.APPLICATION_JSON)
  public Response createView(RestView view) throws InvalidDataException, StructureException {
    if (view == null)
      return badRequest("no view");
    if (view.id != null)
      return badRequest("created view cannot have id parameter");
    // The trimmed name must be non-empty, so a name made only of whitespace is rejected.
    String name = StructureUtil.nn(view.name).trim();
    if (name.isEmpty())
      return badRequest("created view must have a name");
    ApplicationUser user = myHelper.getUser();
    // The new view is created, filled from the request bean and saved in one chain; an id in the
    // body was already refused above.
    StructureView createdView = myViewManager.createView().update(view.toBeanBuilder()).saveChanges();
    return ok(RestView.fromView(createdView, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }


  @GET @Consumes({MediaType.APPLICATION_JSON, "application/xml", MediaType.APPLICATION_FORM_URLENCODED})
  public Response search(@QueryParam("ids") String ids, @QueryParam("name") String name, @QueryParam("permission") String permission,
    @QueryParam("withPermissions") boolean withPermissions, @QueryParam("withOwner") boolean withOwner)
    throws InvalidDataException
  {
    // The permission query string sets the level used both for the per-id lookups and for the full
    // listing.
    PermissionLevel effectiveLevel = TransferFormat.getSearchPermissionLevel(permission);

    List<StructureView> filteredViews;
    // With ids given, each one is fetched on its own, so the result keeps the order of the id
    // list. Views that fail the lookup at the chosen level are dropped silently, so the result can
    // be shorter than the list. A list that yields no valid ids at all is a bad request.
    if (ids != null) {
      LongArray viewIds = getViewIds(ids);
      if (viewIds.isEmpty()) {
        return badRequest("specify correct view ids");
      }
      filteredViews = new ArrayList<>(viewIds.size());
      for (LongIterator viewId : viewIds) {
        try {
          filteredViews.add(myViewManager.getView(viewId.value(), effectiveLevel));
        } catch (StructureException e) {
          // ignore and just don't add this view
        }
      }
    } else {
      // Without ids, every view the user can reach at the chosen level is listed.
      filteredViews = myViewManager.getViews(effectiveLevel);
    }
    // The name filter runs after either branch. A searcher that reports itself invalid leaves the
    // list unfiltered rather than empty.
    if (name != null) {
      NameSearcher searcher = new NameSearcher(name);
      if (searcher.isValid())
        filteredViews.removeIf(view -> !searcher.matches(view.getName()));
    }
    ApplicationUser user = myHelper.getUser();
    return ok(RestView.Seq.fromViews(filteredViews, user, withPermissions, withOwner, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST @Path("/{id}/makePublic")
  public RestView makePublic(@PathParam("id") Long id) throws StructureException {
    ApplicationUser user = myHelper.getUser();
    StructureView view = myViewManager.getView(id, PermissionLevel.ADMIN);
    // Publishing is idempotent: a view that is already public is not saved again.
    if (!view.isPublic()) {
      view.makePublic().saveChanges();
    }
    return RestView.fromView(view, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper);
  }

  @POST
  @Path("/{id}/makeDefault")
  public RestView makeDefault(@PathParam("id") Long viewId, @QueryParam("forStructure") Long structureId, @QueryParam("forPage") String pageId) throws ErrorResponseException, StructureException {
    // The VIEW lookup comes first, so an inaccessible view fails before any default setting
    // changes. The structure id may be null.
    StructureView view = myViewManager.getView(viewId, PermissionLevel.VIEW);
    myViewManager.makeDefaultForStructure(viewId, structureId, page(pageId));
    return RestView.fromView(view, myHelper.getUser(), false, false, false, myHelper);
  }

  @GET
  @Path("/{id}/associations")
  public Response getViewAssociations(@PathParam("id") Long viewId) throws StructureException {
    // The access check returns 403 directly instead of throwing.
    if (!myViewManager.isAccessible(viewId, PermissionLevel.VIEW)) {
      return forbidden();
    }
    List<Structure> structures = myViewManager.getAssociatedStructures(viewId);
    RestViewAssociations r = new RestViewAssociations();
    r.associatedStructures = RestStructureSeq.fromStructures(structures).getStructures();
    ViewSettings settings = myViewManager.getDefaultViewSettings();
    // associatedDefault is set only when the default view settings contain this view; otherwise it
    // keeps the field's initial value.
    if (settings.hasView(viewId))
      r.associatedDefault = true;
    return ok(r);
  }

  @Path("/{id}") @DELETE
  public Response deleteView(@PathParam("id") Long viewId) throws StructureException {
    // A null, zero or negative id is a bad request.
    if (viewId != null && viewId > 0) {
      if (!myViewManager.isAccessible(viewId, PermissionLevel.VIEW)) {
        // Missing and inaccessible views get the same error, so the response does not reveal
        // whether the view exists.
        return errorObject(StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage());
      }
      // The result is discarded; the call acts as the ADMIN check, and an exception from it stops
      // the deletion.
      myViewManager.getView(viewId, PermissionLevel.ADMIN);
      myViewManager.deleteView(viewId);
      return noContent();
    } else {
      return badRequest();
    }
  }


  /**
   * Splits a comma-separated id list and keeps only entries whose StructureUtil.lv value, with 0
   * as fallback, is positive. An input such as "0,-1" therefore gives an empty array, which search
   * rejects.
   */
  private LongArray getViewIds(String ids) {
    LongArray r = new LongArray();
    if (ids != null) {
      String[] elems = ids.split(",");
      for (String elem : elems) {
        long id = StructureUtil.lv(elem, 0);
        if (id > 0) {
          r.add(id);
        }
      }
    }
    return r;
  }
}
