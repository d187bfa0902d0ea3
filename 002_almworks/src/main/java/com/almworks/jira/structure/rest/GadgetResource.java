/*
 * Serves the REST endpoints behind a dashboard gadget for structures: picker lists of structures
 * and views, either suggested or found by name, a check of a submitted gadget configuration, the
 * metadata the gadget needs to render, and any extra script and style URLs that extensions add.
 * Each endpoint reads the current user from the helper, checks whether structures are available to
 * that user, builds a result and logs it at debug level. The structure and view pickers share
 * createSearchGroup, which turns entities into SearchItem rows inside SearchGroup and SearchResult
 * objects. The nested classes are the JAXB shapes of the responses. Errors usually travel inside
 * an ok response as an ErrorCollection; only the validate endpoint answers with a bad request.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.rest.data.RestEmpty;
import com.almworks.jira.structure.rest.data.RestStructure;
import com.almworks.jira.structure.rest.data.RestUser;
import com.almworks.jira.structure.rest.data.RestView;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.NameSearcher;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.web.StructureBoardOpenParams;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.base.Supplier;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.util.StructureFunc.STRUCTURE_DESCRIPTION;
import static com.almworks.jira.structure.util.StructureFunc.STRUCTURE_ID;
import static com.almworks.jira.structure.util.StructureFunc.STRUCTURE_NAME;
import static com.almworks.jira.structure.util.StructureFunc.VIEW_DESCRIPTION;
import static com.almworks.jira.structure.util.StructureFunc.VIEW_ID;
import static com.almworks.jira.structure.util.StructureFunc.VIEW_MENU_ITEM_VIEW;
import static com.almworks.jira.structure.util.StructureFunc.VIEW_NAME;
import static com.almworks.jira.structure.util.StructureUtil.getTextInCurrentUserLocale;
import static com.almworks.jira.structure.util.Util.abbreviate;
import static com.almworks.jira.structure.util.Util.getIssueOperations;
import static com.almworks.jira.structure.util.Util.lvn;
import static com.almworks.jira.structure.util.Util.nn;
import static com.opensymphony.util.TextUtils.htmlEncode;
import static java.util.Arrays.asList;

/**
 * @noinspection UnusedDeclaration, ClassWithTooManyMethods
 */
@Path("/gadget")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor.class)
public class GadgetResource extends AbstractResource {
  // Caps the picker lists: the combined recents and favorites, the suggested views, and searched
  // groups once they exceed this by more than one.
  private static final int MAX_POPUP_ITEMS = 8;
  // Inclusive bounds for a row count, checked by isValidNumRows and also passed as the two
  // parameters of the bad-numRows message.
  private static final int MIN_ROWS = 2;
  private static final int MAX_ROWS = 50;
  // The validate endpoint expects filterId as this prefix followed by a number, while the meta
  // endpoint takes the bare numeric id.
  private static final String FILTER_PREFIX = "filter-";
  private static final Logger logger = LoggerFactory.getLogger(GadgetResource.class);

  private final SearchRequestService mySearchRequestService;
  private final StructureViewManager myViewManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final ExtensionService myExtensionService;
  // Used only by getWebResourceTags to render the tag markup that getWebResources0 compares.
  private final WebResourceManager myWebResourceManager;

  public GadgetResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper,
    StructureManager structureManager, StructureLicenseManager licenseManager,
    SearchRequestService searchRequestService,
    StructureViewManager viewManager, StructureFavoriteManager favoriteManager, ExtensionService extensionService,
    JiraWebResourceManager webResourceManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    mySearchRequestService = searchRequestService;
    myViewManager = viewManager;
    myFavoriteManager = favoriteManager;
    myExtensionService = extensionService;
    myWebResourceManager = webResourceManager;
  }

  // A query that is null or only whitespace gives suggestions; any other query gives a name search
  // over every structure the user can view. When structures are unavailable, the error still comes
  // back with ok status and the client must look at errorMessages.
  @Path("/structures")
  @GET
  public Response getStructures(@Context HttpServletRequest request, @QueryParam("query") String query) {
    User user = myHelper.getUser();
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/structures query=" + query);
    Response response;
    if (!isStructureAvailableToUser())
      response = generalError("s.g.structure-unavailable");
    else if (query == null || query.trim().isEmpty())
      response = ok(getSuggestedStructures(request, user));
    else
      response = ok(searchForStructures(query, user));
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/structures response: " + RestUtil.toString(response));
    return response;
  }

  private SearchResult searchForStructures(String query, User user) {
    List<Structure> structures = myStructureManager.getAllStructures(user, PermissionLevel.VIEW, false);
    SearchGroup group = createSearchGroup(structures, La.<Structure>self(), STRUCTURE_ID, STRUCTURE_NAME,
      STRUCTURE_DESCRIPTION, RestStructure.fromStructure(user), query, "s.g.config.structureId.search.label", null,
      "s.g.config.structureId.search.n-more");
    return new SearchResult(query, group);
  }

  // Builds the recents list from cookie entries, then tops it up with recently updated structures,
  // and caps recents plus favorites at MAX_POPUP_ITEMS (8, so halfMax is 4). Examples: 2 favorites
  // and 10 recents keep 6 recents; 6 favorites and 3 recents keep 5 favorites; 5 and 7 keep 4 of
  // each. A branch runs only when the sum is over 8, so each subList end is within the list.
  private SearchResult getSuggestedStructures(HttpServletRequest request, User user) {

    // The returned list must be mutable because recently updated structures are appended to it
    // next.
    List<Structure> recents = getStructuresFromCookie(request, user);
    Set<Long> ids = STRUCTURE_ID.hashSet(recents);
    La<Structure, Boolean> notInIds = STRUCTURE_ID.supply(La.<Long>inCollection(ids).not());
    // Asks for recents.size() plus 8 because ids already taken from the cookie are filtered out,
    // which leaves enough to fill the popup without repeating any of those ids.
    recents.addAll(notInIds.filter(myStructureManager.getRecentlyUpdatedStructures(user, PermissionLevel.VIEW, recents.size() + MAX_POPUP_ITEMS)));

    List<Structure> favorites = myFavoriteManager.getFavorites(user);
    if (favorites.size() + recents.size() > MAX_POPUP_ITEMS) {
      int halfMax = MAX_POPUP_ITEMS / 2;
      if (favorites.size() < halfMax)
        recents = recents.subList(0, MAX_POPUP_ITEMS - favorites.size());
      else if (recents.size() < halfMax)
        favorites = favorites.subList(0, MAX_POPUP_ITEMS - recents.size());
      else {
        // This branch is reached only when both lists hold at least halfMax items, so both cuts
        // are in range.
        recents = recents.subList(0, MAX_POPUP_ITEMS - halfMax);
        favorites = favorites.subList(0, halfMax);
      }
    }

    List<SearchGroup> groups = new ArrayList<SearchGroup>(3);
    if (!recents.isEmpty())
      groups.add(createStructureGroup(recents, "s.g.config.structureId.recents.label", user));
    if (!favorites.isEmpty())
      groups.add(createStructureGroup(favorites, "s.g.config.structureId.favorites.label", user));

    // Only the last non-empty group gets the suggestions footer; with no groups there is no
    // footer.
    if (!groups.isEmpty())
      groups.get(groups.size() - 1).footer = getTextInCurrentUserLocale("s.g.config.structureId.suggestions.footer");
    return new SearchResult(null, groups);
  }

  // Keeps cookie order and skips entries whose parameters are not valid. A structure that
  // getStructure rejects with StructureException, for example because it is gone or not viewable,
  // is dropped silently.
  private List<Structure> getStructuresFromCookie(HttpServletRequest request, User user) {
    List<Structure> result = new ArrayList<Structure>();
    ConglomerateCookie cookie = ConglomerateCookie.fromRequest("structures-04", request);
    for (String s : cookie.getValues()) {
      StructureBoardOpenParams params = new StructureBoardOpenParams(s);
      if (params.isValid())
        try {
          result.add(myStructureManager.getStructure(params.getStructure(), user, PermissionLevel.VIEW, false));
        } catch (StructureException ignore) {
        }
    }
    return result;
  }

  // Returns null for a null or empty list; the callers test for emptiness first, so null is never
  // added to a result.
  private SearchGroup createStructureGroup(List<Structure> structures, String title, User user) {
    return structures == null || structures.isEmpty() ? null :
      createSearchGroup(structures, La.<Structure>self(), STRUCTURE_ID, STRUCTURE_NAME, STRUCTURE_DESCRIPTION,
        RestStructure.fromStructure(user), null, title, null, null);
  }

  // Wraps one general error key in an ErrorCollection and returns it with ok status.
  private Response generalError(String i18nKey) {
    ErrorCollection ec = new ErrorCollection();
    ec.addGeneralError(i18nKey);
    return ok(ec);
  }

  private Response fieldError(String field, String i18nKey, String... args) {
    ErrorCollection ec = new ErrorCollection();
    ec.addFieldError(field, i18nKey, args);
    return ok(ec);
  }

  // Collects every problem instead of stopping at the first, so the gadget form can mark all bad
  // fields at once. Success returns RestEmpty.EMPTY; otherwise a bad request carries the
  // ErrorCollection. The canvas view and canvas row count are checked only when useCanvasSettings
  // is true.
  @Path("/validate")
  @GET
  public Response validateConfiguration(@QueryParam("structureId") String structureId,
    @QueryParam("viewId") String viewId, @QueryParam("canvas-viewId") String canvasViewId,
    @QueryParam(value = "filterId") String filterId, @QueryParam("numRows") String numRows,
    @QueryParam("canvas-numRows") String canvasNumRows, @QueryParam("useCanvasSettings") boolean useCanvasSettings)
  {
    User user = myHelper.getUser();
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/validate structure=" + structureId + " view=" + viewId
        + " canvas-viewId=" + canvasViewId + " numRows=" + numRows + " canvas-numRows=" + canvasNumRows);
    ErrorCollection ec = new ErrorCollection();

    // At most one structureId error is reported: unavailability first, then a value lvn turns into
    // null, then a structure the user cannot view.
    Long structure = lvn(structureId);
    if (!isStructureAvailableToUser())
      ec.addFieldError("structureId", "s.g.structure-unavailable");
    else if (structure == null)
      ec.addFieldError("structureId", "s.g.config.err.no.structureId");
    else if (!myStructureManager.isAccessible(structure, user, PermissionLevel.VIEW, false))
      ec.addFieldError("structureId", "s.g.config.err.bad.structureId", String.valueOf(structureId));

    // Views are checked even when the structure check failed, so view errors appear alongside it.
    validateView(viewId, "viewId", user, ec);
    if (useCanvasSettings)
      validateView(canvasViewId, "canvas-viewId", user, ec);

    // A blank filterId means no filter and passes. For example "filter-10100" is looked up as
    // 10100, while "10100" without the prefix is reported as a bad filter.
    if (filterId != null && !filterId.trim().isEmpty()) {
      Long filter = null;
      if (filterId.startsWith(FILTER_PREFIX)) {
        String substring = filterId.substring(FILTER_PREFIX.length());
        filter = lvn(substring);
      }
      if (filter == null)
        ec.addFieldError("filterId", "s.g.config.err.bad.filterId", filterId);
      else {
        JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getUser());
        // A null from getFilter is reported with the same key as a malformed id.
        if (mySearchRequestService.getFilter(context, filter) == null) {
          ec.addFieldError("filterId", "s.g.config.err.bad.filterId", filterId);
        }
      }
    }

    // The main row count is required; null or empty fails, as does any value outside MIN_ROWS to
    // MAX_ROWS.
    if (!isValidNumRows(numRows))
      ec.addFieldError("numRows", "s.g.config.err.bad.numRows", String.valueOf(MIN_ROWS), String.valueOf(MAX_ROWS));
    if (useCanvasSettings && !isValidNumRows(canvasNumRows))
      ec.addFieldError("canvas-numRows", "s.g.config.err.bad.numRows", String.valueOf(MIN_ROWS), String.valueOf(MAX_ROWS));

    Response response = ec.isEmpty() ? ok(RestEmpty.EMPTY) : badRequestWithEntity(ec);
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/validate response: " + RestUtil.toString(response));
    return response;
  }

  // Adds at most one error under the given field name: one key when lvn gives null, another when
  // the view is not viewable by the user.
  private void validateView(String viewId, String field, User user, ErrorCollection ec) {
    Long view = lvn(viewId);
    if (view == null)
      ec.addFieldError(field, "s.g.config.err.no.viewId");
    else if (!myViewManager.isAccessible(view, user, PermissionLevel.VIEW, false))
      ec.addFieldError(field, "s.g.config.err.bad.viewId", String.valueOf(viewId));
  }

  // For example "2" and "50" pass, while "1", "51", "abc" and "" fail; a NumberFormatException,
  // also raised for values beyond int range, counts as invalid.
  private boolean isValidNumRows(String str) {
    if (str == null || str.isEmpty())
      return false;
    try {
      int num = Integer.parseInt(str);
      return num >= MIN_ROWS && num <= MAX_ROWS;
    } catch (NumberFormatException e) {
      return false;
    }
  }


  // Ids that are null or not positive count as absent and leave their part of the result null.
  // Problems go into GadgetMeta.errors instead of an error status, and once any error is recorded,
  // the later lookups of structure, views and filter are skipped.
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/meta")
  @GET
  public Response getMeta(@QueryParam("structureId") Long structureId, @QueryParam("viewId") Long viewId,
    @QueryParam("canvasViewId") Long canvasViewId,
    @QueryParam("filterId") Long filterId, @Context HttpServletRequest request)
  {
    User user = myHelper.getUser();
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/meta user=" + user);
    ErrorCollection ec = new ErrorCollection();

    if (!isStructureAvailableToUser())
      ec.addGeneralError("s.g.structure-unavailable");

    RestStructure restStructure = null;
    // Only the unavailability error can block this lookup, since it is the sole error possible so
    // far.
    if (structureId != null && structureId > 0 && ec.isEmpty()) {
      try {
        Structure structure = myStructureManager.getStructure(structureId, user, PermissionLevel.VIEW, false);
        restStructure = RestStructure.fromStructureNN(structure, user, false, false, false);
      } catch (StructureException e) {
        ec.addGeneralError("s.g.no-such-structure");
      }
    }

    // A view that cannot be loaded yields null here without adding an error, unlike a missing
    // structure or filter.
    RestView restView = ec.isEmpty() ? getView(viewId, user) : null;
    RestView restCanvasView = ec.isEmpty() ? getView(canvasViewId, user) : null;

    RestSearchRequest restFilter = null;
    if (filterId != null && filterId > 0 && ec.isEmpty()) {
      JiraServiceContextImpl context = new JiraServiceContextImpl(user);
      SearchRequest filter = mySearchRequestService.getFilter(context, filterId);
      // When the filter is not returned, the messages the service put in its context become
      // general errors; these are already texts, not i18n keys.
      if (filter != null)
        restFilter = new RestSearchRequest(filter);
      else
        //noinspection unchecked
        for (String error : (Collection<String>) context.getErrorCollection().getErrorMessages())
          ec.addGeneralError(error);
    }

    // An anonymous user gets empty strings for every field; profile and avatar URLs are always
    // empty.
    RestUser restUser = new RestUser();
    if (user != null) {
      restUser.userKey = nn(StructureUtil.getUserKey(user));
      restUser.name = nn(user.getName());
      restUser.displayName = nn(user.getDisplayName());
    } else {
      restUser.displayName = restUser.name = restUser.userKey = "";
    }
    restUser.profileUrl = "";
    restUser.avatarUrl = "";

    // Operations are built for any user, including null, and each SimpleLink is mapped through
    // FROM_LINK.
    List<IssueOperation> operations = IssueOperation.FROM_LINK.arrayList(getIssueOperations(user, request));

    Response response = ok(new GadgetMeta(restUser, restStructure, restView, restCanvasView, restFilter, operations, ec));
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/meta response: " + RestUtil.toString(response));
    return response;
  }

  // Returns null for an absent id or on StructureException, so an inaccessible view looks the same
  // as no view.
  private RestView getView(Long viewId, User user) {
    RestView rv = null;
    if (viewId != null && viewId > 0) {
      try {
        StructureView view = myViewManager.getView(viewId, user, PermissionLevel.VIEW, false);
        rv = RestView.fromView(view, user, false, false, false);
      } catch (StructureException ignored) {
      }
    }
    return rv;
  }

  // Unlike getStructures, the query is not trimmed, so a query made only of spaces goes to name
  // search. A structureId the user cannot access is replaced by null before the menu items are
  // requested.
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/views")
  @GET
  public Response getViews(@QueryParam("structureId") String structureId, @QueryParam("query") String query) {
    User user = myHelper.getUser();
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/views structureId=" + structureId + " query=" + query);
    Response response;
    if (!isStructureAvailableToUser())
      response = generalError("s.g.structure-unavailable");
    else if (query == null || query.isEmpty()) {
      Long structure = lvn(structureId);
      if (!myStructureManager.isAccessible(structure, user, PermissionLevel.VIEW, false))
        structure = null;
      response = ok(getSuggestedViews(structure, user));
    } else {
      response = ok(searchForViews(query, user));
    }
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/views response: " + RestUtil.toString(response));
    return response;
  }

  // Searches every view the user can view; names that match are marked up in the html of each
  // item.
  private SearchResult searchForViews(String query, User user) {
    List<StructureView> views = myViewManager.getViews(user, PermissionLevel.VIEW, false);
    SearchGroup group = createSearchGroup(views, La.<StructureView>self(), VIEW_ID, VIEW_NAME, VIEW_DESCRIPTION,
      RestView.fromView(user), query, "s.w.view.list.found", null, "s.g.config.viewId.search.n-more");
    return new SearchResult(query, group);
  }

  // Asks for the gadget page's menu items for the structure, or with null when none applies, and
  // keeps at most 8. The footer is always set, so createSearchGroup applies no further cut.
  private SearchResult getSuggestedViews(@Nullable Long structureId, User user) {
    List<StructureViewMenuItem> suggested = myViewManager.getMenuItems(structureId, StructurePage.GADGET, user, false);
    if (suggested.size() > MAX_POPUP_ITEMS)
      suggested = suggested.subList(0, MAX_POPUP_ITEMS);
    SearchGroup group = createSearchGroup(suggested, VIEW_MENU_ITEM_VIEW, VIEW_ID, VIEW_NAME, VIEW_DESCRIPTION, RestView.fromView(user),
      null, "s.w.view.list.suggested", "s.g.config.viewId.suggestions.footer", null);
    return new SearchResult(null, group);
  }

  // entityF maps each item to an entity, and valueF, nameF, titleF and restF read the item's
  // value, label, title and entity from it. With a query, only items whose name passes the
  // NameSearcher are kept, and their html marks the match; without one, html is the encoded name.
  // The n-more cut applies only without a fixed footer and when more than 9 items remain: 12
  // matches show 8 plus a footer citing 4, while exactly 9 show all 9 and no footer.
  private <T, E> SearchGroup createSearchGroup(Collection<T> items, La<T, E> entityF, La<E, ?> valueF,
    La<E, String> nameF, La<E, String> titleF, La<E, ?> restF, @Nullable String query, String groupLabel,
    @Nullable String groupFooter, @Nullable String nMoreFooter)
  {
    NameSearcher ns = null;
    if (query != null) {
      ns = new NameSearcher(query);
      items = entityF.supply(nameF).supply(ns).filter(items);
    }
    I18nHelper i18n = myAuthenticationContext.getI18nHelper();
    if (groupLabel != null)
      groupLabel = i18n.getText(groupLabel);
    // Zero means no limit; it becomes 8 only when the n-more footer is used.
    int maxItems = 0;
    if (groupFooter != null) {
      groupFooter = i18n.getText(groupFooter);
    } else if (nMoreFooter != null && items.size() > MAX_POPUP_ITEMS + 1) {
      groupFooter = i18n.getText(nMoreFooter, items.size() - MAX_POPUP_ITEMS);
      maxItems = MAX_POPUP_ITEMS;
    }
    SearchGroup group = new SearchGroup(groupLabel, groupFooter);
    for (T item : items) {
      E entity = entityF.la(item);
      // The value is the text form of the id, for example 10100 becomes "10100".
      String value = String.valueOf(valueF.la(entity));
      String name = abbreviate(nameF.la(entity));
      String title = titleF.la(entity);
      // The name is shortened by abbreviate before it is encoded or marked up, so label and html
      // show the same text; title stays complete.
      String html = ns == null ? htmlEncode(name) : ns.wrapMatchHtml(name);
      group.items.add(new SearchItem(value, name, title, html, restF.la(entity)));
      // Stops once the group holds maxItems rows; skipped when maxItems is zero.
      if (maxItems > 0 && group.items.size() >= maxItems)
        break;
    }
    return group;
  }

  @Produces(MediaType.APPLICATION_JSON)
  @Path("/webresources")
  @GET
  public Response getWebResources() {
    User user = myHelper.getUser();
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/webresources user=" + user);
    Response response = ok(getWebResources0());
    if (logger.isDebugEnabled())
      logger.debug(this + ": GET /gadget/webresources response: " + RestUtil.toString(response));
    return response;
  }

  // Renders tags for the gadget's own resource key alone and again together with the extensions'
  // keys, then keeps only the stylesheet hrefs and script srcs that appear in the second output
  // but not in the first. LinkedHashSet keeps page order and drops repeats. Empty sets become
  // null, so those fields are left out of the response.
  private WebResources getWebResources0() {
    List<String> webResources = myExtensionService.getWidgetWebResources();
    if (webResources.isEmpty())
      return WebResources.EMPTY;

    String baseTags = getWebResourceTags("com.almworks.jira.structure:gadget-resources", Collections.<String>emptyList());
    String allTags = getWebResourceTags("com.almworks.jira.structure:gadget-resources", webResources);
    // Identical output means the extensions add nothing beyond the base resources.
    if (baseTags.equals(allTags))
      return WebResources.EMPTY;

    Set<String> styles = new LinkedHashSet<String>();
    Set<String> scripts = new LinkedHashSet<String>();
    try {
      Document allDoc = Jsoup.parse(allTags);
      for (Element e : allDoc.select("link[rel=stylesheet][href]"))
        styles.add(e.attr("href"));
      for (Element e : allDoc.select("script[src]"))
        scripts.add(e.attr("src"));

      Document baseDoc = Jsoup.parse(baseTags);
      for (Element e : baseDoc.select("link[rel=stylesheet][href]"))
        styles.remove(e.attr("href"));
      for (Element e : baseDoc.select("script[src]"))
        scripts.remove(e.attr("src"));
    } catch (Exception e) {
      logger.warn("Error processing WebResourceManager output", e);
    }

    if (styles.isEmpty())
      styles = null;
    if (scripts.isEmpty())
      scripts = null;
    return new WebResources(styles, scripts);
  }

  // Requires firstKey first and then each extra key in order, and writes the resulting tags with
  // UrlMode.AUTO. Running inside executeInNewContext keeps these requirements apart from the
  // resources of the current request, so the two calls from getWebResources0 can be compared.
  private String getWebResourceTags(final String firstKey, final Collection<String> moreKeys) {
    return myWebResourceManager.executeInNewContext(new Supplier<String>() {
      public String get() {
        myWebResourceManager.requireResource(firstKey);
        for (String key : moreKeys)
          myWebResourceManager.requireResource(key);
        StringWriter writer = new StringWriter();
        myWebResourceManager.includeResources(writer, UrlMode.AUTO);
        return writer.toString();
      }
    });
  }

  // Body of the meta endpoint; a part that was not requested or could not be loaded stays null,
  // and errors is always present. The no-argument constructor is for JAXB.
  @XmlRootElement
  public static class GadgetMeta {
    @XmlElement
    public RestUser loggedInUser;
    @XmlElement
    public RestStructure structure;
    @XmlElement
    public RestView view;
    @XmlElement
    public RestView canvasView;
    @XmlElement
    public RestSearchRequest filter;
    @XmlElement
    public List<IssueOperation> operations;
    @XmlElement
    public ErrorCollection errors;

    public GadgetMeta(RestUser loggedInUser, RestStructure structure, RestView view, RestView canvasView, RestSearchRequest filter,
      List<IssueOperation> operations, ErrorCollection errors)
    {
      this.loggedInUser = loggedInUser;
      this.structure = structure;
      this.view = view;
      this.canvasView = canvasView;
      this.filter = filter;
      this.operations = operations;
      this.errors = errors;
    }

    public GadgetMeta() {
    }
  }

  // The id and name of a saved filter, copied from the SearchRequest when constructed.
  @XmlRootElement
  public static class RestSearchRequest {
    @XmlElement
    public Long id;
    @XmlElement
    public String name;

    public RestSearchRequest(SearchRequest request) {
      id = request.getId();
      name = request.getName();
    }

    public RestSearchRequest() {
    }
  }

  // General errors and field errors are kept apart; isEmpty is true only when both are empty.
  // Entries are mostly i18n keys, but getMeta also adds message texts taken from the filter
  // service.
  @XmlRootElement
  public static class ErrorCollection {
    @XmlElement
    public Collection<String> errorMessages = new ArrayList<String>();
    @XmlElement
    public Collection<ValidationError> errors = new ArrayList<ValidationError>();

    public void addGeneralError(String error) {
      errorMessages.add(error);
    }

    public void addFieldError(String field, String error, String... params) {
      errors.add(new ValidationError(field, error, params));
    }

    public boolean isEmpty() {
      return errorMessages.isEmpty() && errors.isEmpty();
    }
  }

  // One error tied to a form field, with its message parameters, for example MIN_ROWS and MAX_ROWS
  // as "2" and "50". The vararg parameters are copied into a new list in the same order.
  @XmlRootElement
  public static class ValidationError {
    @XmlElement
    public String field;
    @XmlElement
    public String error;
    @XmlElement
    public Collection<String> params;

    public ValidationError() {
    }

    public ValidationError(String field, String error, String... params) {
      this.field = field;
      this.error = error;
      //noinspection CollectionWithoutInitialCapacity
      this.params = new ArrayList<String>(asList(params));
    }
  }

  // query is null for suggestions and holds the search text for a name search. The varargs
  // constructor takes a single group; the list constructor copies the groups given.
  @XmlRootElement
  public static class SearchResult {
    @XmlElement
    public String query;
    @XmlElement
    public List<SearchGroup> groups = new ArrayList<SearchGroup>();

    public SearchResult() {
    }

    public SearchResult(String query, SearchGroup... groups) {
      this.query = query;
      this.groups.addAll(asList(groups));
    }

    public SearchResult(String query, List<SearchGroup> groups) {
      this.query = query;
      this.groups.addAll(groups);
    }
  }

  // The footer is set by createSearchGroup and may be replaced later, as getSuggestedStructures
  // does on its last group.
  @XmlRootElement
  public static class SearchGroup {
    @XmlElement
    public String label;
    @XmlElement
    public String footer;
    @XmlElement
    public List<SearchItem> items = new ArrayList<SearchItem>();

    public SearchGroup(String label, String footer) {
      this.label = label;
      this.footer = footer;
    }

    public SearchGroup() {
    }
  }

  // value is the entity id as text, label the abbreviated name, title the full description, and
  // entity the entity in its REST form.
  @XmlRootElement
  public static class SearchItem {
    @XmlElement
    public String value;
    @XmlElement
    public String label;
    @XmlElement
    public String title;
    @XmlElement
    public String html; // highlighted name
    @XmlElement
    public Object entity;

    public SearchItem(String value, String label, String title, String html, Object entity) {
      this.value = value;
      this.label = label;
      this.title = title;
      this.html = html;
      this.entity = entity;
    }

    public SearchItem() {
    }
  }

  // EMPTY has both fields null and is the shared instance returned whenever there is nothing extra
  // to load.
  @XmlRootElement
  public static class WebResources {
    public static final WebResources EMPTY = new WebResources();
    @XmlElement
    public Collection<String> styles;
    @XmlElement
    public Collection<String> scripts;

    public WebResources(Collection<String> styles, Collection<String> scripts) {
      this.styles = styles;
      this.scripts = scripts;
    }

    public WebResources() {
    }
  }

  // FROM_LINK maps a null link to null; otherwise it copies the link's id, style class and URL.
  @XmlRootElement
  public static class IssueOperation {
    public static final La<SimpleLink, IssueOperation> FROM_LINK = new La<SimpleLink, IssueOperation>() {
      @Override
      public IssueOperation la(SimpleLink link) {
        return link == null ? null : new IssueOperation(link.getId(), link.getStyleClass(), link.getUrl());
      }
    };
    @XmlElement
    public String id;
    @XmlElement
    public String styleClass;
    @XmlElement
    public String url;

    public IssueOperation(String id, String styleClass, String url) {
      this.id = id;
      this.styleClass = styleClass;
      this.url = url;
    }
  }
}
