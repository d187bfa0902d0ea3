/*
 * REST endpoints under /view let the current user list, fetch, create, update, publish, inspect
 * and delete structure views. Each handler gets the user from the plugin helper and asks the view
 * manager for the view at a permission level that fits the operation: VIEW for reads, EDIT for the
 * specification, and ADMIN for other updates and for publishing. Results are turned into RestView
 * transfer objects. Changes go through a fluent chain that ends in saveChanges(user, false). Bad
 * input gets a bad-request response before the manager is called.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.rest.data.InvalidDataException;
import com.almworks.jira.structure.rest.data.RestEmpty;
import com.almworks.jira.structure.rest.data.RestStructure;
import com.almworks.jira.structure.rest.data.RestView;
import com.almworks.jira.structure.rest.data.RestViewAssociations;
import com.almworks.jira.structure.rest.data.RestViewSpecification;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.NameSearcher;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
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

@Path("/view")
@Produces(MediaType.APPLICATION_JSON)
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class ViewResource extends AbstractResource {
  // Every endpoint hands lookup, access checks and persistence to this manager.
  private final StructureViewManager myViewManager;

  public ViewResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    StructureLicenseManager licenseManager, StructureViewManager viewManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myViewManager = viewManager;
  }


  // Both query parameters are optional. The three false flags leave permission, owner and
  // user-browsing details out of each menu entry.
  @GET
  @Path("/menu")
  public RestView.Seq getMenu(@QueryParam("forStructure") Long structure, @QueryParam("forPage") String pageId)
    throws ErrorResponseException
  {
    User user = myHelper.getUser();
    List<StructureViewMenuItem> items = myViewManager.getMenuItems(structure, page(pageId), user, false);
    return RestView.Seq.fromItems(items, user, false, false, false);
  }

  // Scans the same menu that getMenu returns and answers with the first item marked preferred. If
  // no item is preferred, it returns an empty object instead of an error, so clients test for
  // absence rather than handle a failure.
  @GET
  @Path("/default")
  public Response getDefaultView(@QueryParam("forStructure") Long structure, @QueryParam("forPage") String pageId)
    throws ErrorResponseException
  {
    User user = myHelper.getUser();
    List<StructureViewMenuItem> items = myViewManager.getMenuItems(structure, page(pageId), user, false);
    for (StructureViewMenuItem item : items) {
      if (item.isPreferred())
        return ok(RestView.fromView(item.getView(), user, false, false, false));
    }
    return ok(new RestEmpty());
  }

  // A null id is never rejected here. Only a non-null id that forId cannot resolve causes a 400
  // "unknown page". The error is thrown rather than returned so that callers can keep their own
  // return types.
  private StructurePage page(String pageId) throws ErrorResponseException {
    StructurePage page = StructurePage.forId(pageId);
    if (pageId != null && page == null)
      throw new ErrorResponseException(badRequest("unknown page " + pageId));
    return page;
  }

  // Reading needs only VIEW permission. JAX-RS sets withPermissions and withOwner to false when
  // they are absent from the query. The last flag comes from canBrowseUsers(user).
  @Path("/{id}")
  @GET
  public Response getView(@PathParam("id") Long id, @QueryParam("withPermissions") boolean withPermissions,
    @QueryParam("withOwner") boolean withOwner) throws StructureException
  {
    if (id == null)
      return badRequest();
    User user = myHelper.getUser();
    StructureView view = myViewManager.getView(id, user, PermissionLevel.VIEW, false);
    return ok(RestView.fromView(view, user, withPermissions, withOwner, canBrowseUsers(user)));
  }

  // Changing the general view properties needs ADMIN. The body may omit its id, but if it has one
  // it must match the path. For example, path 5 with body id 7 gives a 400, while path 5 with body
  // id 5 or no id goes ahead. The response always includes permissions and owner.
  @POST
  @Path("/{id}/update")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateView(@PathParam("id") Long id, RestView rv) throws StructureException, InvalidDataException {
    if (id == null)
      return badRequest("no id");
    if (rv == null)
      return badRequest("no view");
    if (rv.id != null && !id.equals(rv.id))
      return badRequest("cannot reassign view id");
    User user = myHelper.getUser();
    StructureView view = myViewManager.getView(id, user, PermissionLevel.ADMIN, false);
    StructureViewBean.Builder builder = rv.toBeanBuilder();
    view.update(builder).saveChanges(user, false);
    return ok(RestView.fromView(view, user, true, true, canBrowseUsers(user)));
  }

  // This overload has the same Java name as the one above. It is told apart by its /updateSpec
  // path and its body type. It needs only EDIT, so a user can change the specification without
  // ADMIN rights.
  @POST
  @Path("/{id}/updateSpec")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateView(@PathParam("id") Long id, RestViewSpecification specification) throws StructureException,
    InvalidDataException
  {
    if (id == null)
      return badRequest("no id");
    if (specification == null)
      return badRequest("no specification");
    User user = myHelper.getUser();
    StructureView view = myViewManager.getView(id, user, PermissionLevel.EDIT, false);
    view.setSpecification(specification.toSpecBuilder()).saveChanges(user, false);
    return ok(RestView.fromView(view, user, true, true, canBrowseUsers(user)));
  }

  // POST to /view itself. The server assigns the id, so a body that carries one is rejected. The
  // name is trimmed before the check, so a name made only of spaces, such as "  ", has length 0
  // and is refused.
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response createView(RestView view) throws InvalidDataException, StructureException {
    if (view == null)
      return badRequest("no view");
    if (view.id != null)
      return badRequest("created view cannot have id parameter");
    final String name = Util.nn(view.name).trim();
    if (name.length() == 0)
      return badRequest("created view must have a name");
    User user = myHelper.getUser();
    // A fresh view is filled from the body and saved. The object that saveChanges returns is what
    // gets rendered.
    final StructureView createdView = myViewManager.createView().update(view.toBeanBuilder()).saveChanges(user, false);
    return ok(RestView.fromView(createdView, user, true, true, canBrowseUsers(user)));
  }

  // Works in two modes. If ids is given, each view is fetched one by one at the requested level.
  // If not, every view the user reaches at that level is taken. In both modes the optional name
  // filter is applied afterwards.
  @GET
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
  public Response search(
    @QueryParam("ids") String ids,
    @QueryParam("name") String name,
    @QueryParam("permission") String permission,
    @QueryParam("withPermissions") boolean withPermissions,
    @QueryParam("withOwner") boolean withOwner) throws InvalidDataException
  {
    PermissionLevel effectiveLevel = TransferFormat.getSearchPermissionLevel(permission);
    List<StructureView> filteredViews = null;
    User user = myHelper.getUser();
    if (ids != null) { // direct request
      LongArray viewIds = getViewIds(ids);
      // Reached when no element of ids gave a positive number, for example "-1,0". A list with
      // some valid entries, such as "4,-1", goes on with just [4].
      if (viewIds.isEmpty()) {
        return badRequest("specify correct view ids");
      }

      filteredViews = new ArrayList<StructureView>(viewIds.size());
      // Any id that fails lookup, because it is missing or below the requested level, is dropped
      // without notice. The result can therefore be shorter than the id list.
      for (LongIterator viewId : viewIds) {
        try {
          filteredViews.add(myViewManager.getView(viewId.value(), user, effectiveLevel, false));
        } catch (StructureException e) {
          // discard
        }
      }
    } else { // get all user views - we need to do some light filtering of available views
      filteredViews = myViewManager.getViews(user, effectiveLevel, false);
    }
    if (name != null) {
      NameSearcher searcher = new NameSearcher(name);
      // An invalid pattern leaves the list unfiltered instead of emptying it. Matching views are
      // removed in place through the iterator while it walks the list.
      if (searcher.isValid()) {
        Iterator<StructureView> ii = filteredViews.iterator();
        while (ii.hasNext()) {
          StructureView view = ii.next();
          if (!searcher.matches(view.getName()))
            ii.remove();
        }
      }
    }
    return ok(RestView.Seq.fromViews(filteredViews, user, withPermissions, withOwner, canBrowseUsers(user)));
  }

  // Needs ADMIN. Calling it on a view that is already public saves nothing, so repeated calls are
  // harmless. It returns the RestView directly rather than wrapping it in a Response.
  @POST
  @Path("/{id}/makePublic")
  public RestView makePublic(@PathParam("id") Long id) throws StructureException {
    User user = myHelper.getUser();
    StructureView view = myViewManager.getView(id, user, PermissionLevel.ADMIN, false);
    if (!view.isPublic())
      view.makePublic().saveChanges(user, false);
    return RestView.fromView(view, user, true, true, canBrowseUsers(user));
  }

  @GET
  @Path("/{id}/associations")
  public Response getViewAssociations(@PathParam("id") Long viewId) throws StructureException {
    User user = myHelper.getUser();
    // VIEW access is checked before anything is read, so a caller without access gets 403 and no
    // association data.
    if (!myViewManager.isAccessible(viewId, user, PermissionLevel.VIEW, false))
      return forbidden();
    List<Structure> structures = myViewManager.getAssociatedStructures(viewId, user, false);
    RestViewAssociations r = new RestViewAssociations();
    r.associatedStructures = RestStructure.Seq.fromStructures(structures, user, false, false, false).structures;
    ViewSettings settings = myViewManager.getDefaultViewSettings();
    // associatedDefault is only ever set to true, and only when the default view settings refer to
    // this view.
    if (settings.hasView(viewId))
      r.associatedDefault = true;
    return ok(r);
  }

  // A missing id or one that is 0 or less gets 400. A view that does not exist and one the user
  // cannot see both get the same structured error, so the response does not show which case
  // applies. On success it answers 204 with no body.
  @Path("/{id}")
  @DELETE
  public Response deleteView(@PathParam("id") Long viewId) throws StructureException {
    if (viewId == null || viewId <= 0)
      return badRequest();
    User user = myHelper.getUser();
    if (!myViewManager.isAccessible(viewId, user, PermissionLevel.VIEW, false))
      return errorObject(StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage());
    myViewManager.deleteView(viewId, user, false);
    return noContent();
  }

  // Splits on commas and keeps the positive values in their input order, duplicates included. For
  // example, "3,-1,3" gives [3,3]. An element is skipped when Util.lv, called with default 0,
  // returns 0 or less. A null input gives an empty array.
  private LongArray getViewIds(String ids) {
    LongArray r = new LongArray();
    if (ids != null) {
      String[] elems = ids.split(",");
      for (String elem : elems) {
        long id = Util.lv(elem, 0L);
        if (id > 0) {
          r.add(id);
        }
      }
    }
    return r;
  }
}
