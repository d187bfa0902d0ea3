/*
 * Serves the REST endpoints under /view that list, search, read, create, update, publish,
 * associate and delete views. Single-view operations either fetch the view through
 * StructureViewManager.getView or check isAccessible, at a permission level that fits the action.
 * Reading and making a view default use VIEW, specification changes use EDIT, and metadata
 * updates, publishing and deletion use ADMIN; failures from getView propagate as
 * StructureException. Responses are built with RestView.fromView or RestView.Seq, where flags
 * choose whether permission and owner details are included, along with the caller's ability to
 * browse users. The page helper maps an optional forPage id to a StructurePage.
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
import com.almworks.structure.commons.rest.data.RestStructure;
import com.almworks.structure.commons.rest.data.TransferFormat;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

import static com.almworks.jira.structure.api.util.StructureUtil.lv;
import static com.almworks.jira.structure.api.util.StructureUtil.nn;

@Path("/view")
@Produces(MediaType.APPLICATION_JSON)
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class ViewResource extends AbstractStructurePluginResource {
  private final StructureViewManager myViewManager;
  private final GlobalPermissionManager myGlobalPermissionsManager;

  public ViewResource(StructurePluginHelper helper, StructureViewManager viewManager, GlobalPermissionManager globalPermissionsManager) {
    super(helper);
    myViewManager = viewManager;
    myGlobalPermissionsManager = globalPermissionsManager;
  }

  @GET
  @Path("/menu")
  public RestView.Seq getMenu(@QueryParam("forStructure") Long structure, @QueryParam("forPage") String pageId) throws ErrorResponseException {
    ApplicationUser user = myHelper.getUser();
    List<StructureViewMenuItem> items = myViewManager.getMenuItems(structure, page(pageId));
    return RestView.Seq.fromItems(items, user, false, false, false, myHelper);
  }

  @GET
  @Path("/default")
  public Response getDefaultView(@QueryParam("forStructure") Long structure, @QueryParam("forPage") String pageId) throws ErrorResponseException {
    ApplicationUser user = myHelper.getUser();
    List<StructureViewMenuItem> items = myViewManager.getMenuItems(structure, page(pageId));
    for (StructureViewMenuItem item : items)
      if (item.isPreferred())
        return ok(RestView.fromView(item.getView(), user, false, false, false, myHelper));
    return ok(new RestEmpty());
  }


  // A null pageId yields a null page, which callers pass on unchanged; a non-null id that matches
  // no page, such as "foo", gives a 400 response.
  private StructurePage page(String pageId) throws ErrorResponseException {
    StructurePage page = StructurePage.forId(pageId);
    if (pageId != null && page == null)
      throw new ErrorResponseException(badRequest("unknown page"));
    return page;
  }

  @Path("/{id}")
  @GET
  public Response getView(@PathParam("id") Long id, @QueryParam("withPermissions") boolean withPermissions,
                          @QueryParam("withOwner") boolean withOwner) throws StructureException {
    if (id == null)
      return badRequest();
    // getView throws a StructureException when the view is missing or the caller lacks VIEW
    // permission.
    StructureView view = myViewManager.getView(id, PermissionLevel.VIEW);

    ApplicationUser user = myHelper.getUser();
    return ok(RestView
      .fromView(view, user, withPermissions, withOwner, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST
  @Path("/{id}/update")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateView(@PathParam("id") Long id, RestView rv) throws StructureException, InvalidDataException {
    if (id == null)
      return badRequest("no id");

    if (rv == null)
      return badRequest("no view");

    // The body may omit its id, but a body id that differs from the path id is refused.
    if (rv.id != null && !id.equals(rv.id))
      return badRequest("cannot reassign view id");

    // An owner given by name without a user key must resolve to an existing user, and this is
    // checked before the view is loaded. An unknown name returns a localized 400 response.
    if (rv.owner != null && rv.owner.userKey == null) {
      ApplicationUser newOwner = myHelper.getUserManager().getUserByName(rv.owner.name);
      if (newOwner == null) {
        return badRequest(myHelper.getI18n().getText("s.w.view.d.det.user-not-found"));
      }
    }

    // Changing view metadata requires ADMIN, which is stricter than the EDIT level used for
    // specification-only updates.
    StructureView view = myViewManager.getView(id, PermissionLevel.ADMIN);

    StructureViewBean.Builder builder = rv.toBeanBuilder();
    // update applies the builder's fields, and saveChanges persists them; the same view object is
    // then serialized with the updated values.
    view.update(builder).saveChanges();

    ApplicationUser user = myHelper.getUser();
    return ok(RestView.fromView(view, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST
  @Path("/{id}/updateSpec")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateView(@PathParam("id") Long id, RestViewSpecification specification) throws StructureException, InvalidDataException {
    if (id == null)
      return badRequest("no id");
    if (specification == null)
      return badRequest("no specification");

    StructureView view = myViewManager.getView(id, PermissionLevel.EDIT);
    view.setSpecification(specification.toSpecBuilder()).saveChanges();
    ApplicationUser user = myHelper.getUser();
    return ok(RestView.fromView(view, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response createView(RestView view) throws InvalidDataException, StructureException {
    if (view == null)
      return badRequest("no view");

    if (view.id != null)
      return badRequest("created view cannot have id parameter");

    String name = nn(view.name).trim();
    if (name.length() == 0)
      return badRequest("created view must have a name");

    ApplicationUser user = myHelper.getUser();
    // The new view is created, filled from the bean builder and saved in one chain, and the result
    // of saveChanges is returned.
    StructureView createdView = myViewManager.createView().update(view.toBeanBuilder()).saveChanges();

    return ok(RestView.fromView(createdView, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @GET
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
  public Response search
    (@QueryParam("ids") String ids,
     @QueryParam("name") String name, @QueryParam("permission") String permission,
     @QueryParam("withPermissions") boolean withPermissions,
     @QueryParam("withOwner") boolean withOwner) throws InvalidDataException {
    // The permission parameter selects the minimum level that each returned view must be
    // accessible at.
    PermissionLevel effectiveLevel = TransferFormat.getSearchPermissionLevel(permission);

    List<StructureView> filteredViews = null;
    // With ids given, each view is fetched on its own and failures are silently dropped. If
    // parsing yields no usable id, as with ids="abc,0", the request is rejected.
    if (ids != null) {
      LongArray viewIds = getViewIds(ids);
      if (viewIds.isEmpty())
        return badRequest("specify correct view ids");
      filteredViews = new ArrayList<StructureView>(viewIds.size());
      for (LongIterator viewId : viewIds) {
        try {
          filteredViews.add(myViewManager.getView(viewId.value(), effectiveLevel));
        } catch (StructureException e) {
          // views that are missing or not accessible are skipped
        }
      }
    } else {
      filteredViews = myViewManager.getViews(effectiveLevel);
    }

    // An invalid name pattern disables the name filter instead of rejecting the request.
    if (name != null) {
      NameSearcher searcher = new NameSearcher(name);
      if (searcher.isValid()) {
        // Removes non-matching views in place through the iterator, so the list is filtered
        // without making a copy.
        Iterator<StructureView> ii = filteredViews.iterator();
        while (ii.hasNext()) {
          StructureView view = ii.next();
          if (!searcher.matches(view.getName()))
            ii.remove();
        }
      }
    }

    ApplicationUser user = myHelper.getUser();
    return ok(RestView.Seq.fromViews(filteredViews, user, withPermissions, withOwner, canBrowseUsers(myGlobalPermissionsManager), myHelper));
  }

  @POST
  @Path("/{id}/makePublic")
  public RestView makePublic(@PathParam("id") Long id) throws StructureException {
    ApplicationUser user = myHelper.getUser();
    StructureView view = myViewManager.getView(id, PermissionLevel.ADMIN);
    if (!view.isPublic())
      view.makePublic().saveChanges();
    return RestView.fromView(view, user, true, true, canBrowseUsers(myGlobalPermissionsManager), myHelper);
  }

  @POST
  @Path("/{id}/makeDefault")
  public RestView makeDefault(@PathParam("id") Long viewId, @QueryParam("forStructure") Long structureId,
                              @QueryParam("forPage") String pageId) throws ErrorResponseException, StructureException {
    StructureView view = myViewManager.getView(viewId, PermissionLevel.VIEW);
    myViewManager.makeDefaultForStructure(viewId, structureId, page(pageId));
    return RestView.fromView(view, myHelper.getUser(), false, false, false, myHelper);
  }

  @GET
  @Path("/{id}/associations")
  public Response getViewAssociations(@PathParam("id") Long viewId) throws StructureException {
    // associatedDefault is only ever set to true; otherwise it keeps the value
    // RestViewAssociations starts with.
    if (!myViewManager.isAccessible(viewId, PermissionLevel.VIEW))
      return forbidden();

    List<Structure> structures = myViewManager.getAssociatedStructures(viewId);

    RestViewAssociations r = new RestViewAssociations();
    r.associatedStructures = RestStructure.Seq.fromStructures(structures).structures;
    ViewSettings settings = myViewManager.getDefaultViewSettings();
    if (settings.hasView(viewId)) {
      r.associatedDefault = true;
    }
    return ok(r);
  }

  @Path("/{id}")
  @DELETE
  public Response deleteView(@PathParam("id") Long viewId) throws StructureException {
    if (viewId == null || viewId <= 0) return badRequest();
    if (!myViewManager.isAccessible(viewId, PermissionLevel.VIEW)) {
      return errorObject(StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage());
    }
    if (!myViewManager.isAccessible(viewId, PermissionLevel.ADMIN))
      return forbidden();
    myViewManager.deleteView(viewId);
    return noContent();
  }

  // lv falls back to 0 for unparsable items, and only positive ids are kept. For example,
  // "3,x,-2,7" yields [3, 7]; duplicates are not removed.
  private LongArray getViewIds(String ids) {
    LongArray r = new LongArray();
    if (ids != null) {
      String[] elems = ids.split(",");
      for (String elem : elems) {
        long id = lv(elem, 0);
        if (id > 0) r.add(id);
      }
    }
    return r;
  }



}
