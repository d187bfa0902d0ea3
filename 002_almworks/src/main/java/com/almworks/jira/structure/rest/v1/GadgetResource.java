/*
 * Serves a REST resource under /gadget for a Structure dashboard gadget. It offers structure and
 * view pickers that return either suggestions or name-search results, and it validates a submitted
 * gadget configuration field by field. It also returns the metadata needed to render a configured
 * gadget and the polling and caching settings the gadget widget reads from dark features. The
 * pickers build their groups through the shared createSearchGroup, and validation and metadata
 * read the current user's permissions through the injected managers. The only state the resource
 * holds is the set of injected services and the fixed limits declared as constants.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.rest.v1.data.RestSearchGroup;
import com.almworks.jira.structure.rest.v1.data.RestSearchItem;
import com.almworks.jira.structure.rest.v1.data.RestSearchResult;
import com.almworks.jira.structure.rest.v1.data.RestView;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.NameSearcher;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.RestEmpty;
import com.almworks.structure.commons.rest.RestUtil;
import com.almworks.structure.commons.rest.data.RestStructure;
import com.almworks.structure.commons.rest.data.RestUser;
import com.almworks.structure.commons.rest.util.ErrorCollection;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/gadget")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
@AnonymousAllowed
@InterceptorChain(NoCacheRestInterceptor.class)
public class GadgetResource extends AbstractStructurePluginResource {
  // Caps how many entries a popup shows. getSuggestedStructures splits it between recents and
  // favorites, getSuggestedViews truncates to it, and createSearchGroup stops at it once a search
  // finds more than one extra match.
  private static final int MAX_POPUP_ITEMS = 8;
  // Inclusive bounds on the gadget's row count, used by isValidNumRows and also passed into the
  // error message so the user sees the allowed range.
  private static final int MIN_ROWS = 2;
  private static final int MAX_ROWS = 50;
  // Saved filter ids arrive in a form such as "filter-10100"; validateFilterId strips this prefix
  // before parsing the remaining number.
  private static final String FILTER_PREFIX = "filter-";

  private static final Logger logger = LoggerFactory.getLogger(GadgetResource.class);

  private final StructureManager myStructureManager;
  private final SearchRequestService mySearchRequestService;
  private final StructureViewManager myViewManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureRecentsManager myRecentsManager;
  private final SearchService mySearchService;
  private final JqlQueryParser myJqlQueryParser;
  private final StructureQueryParser myStructureQueryParser;


  // Only stores the injected services; nothing else is kept between requests, so each call depends
  // only on its parameters and the current user.
  public GadgetResource(StructurePluginHelper helper, StructureManager structureManager,
    SearchRequestService searchRequestService,
    StructureViewManager viewManager, StructureFavoriteManager favoriteManager, StructureRecentsManager recentsManager,
    SearchService searchService, JqlQueryParser jqlQueryParser, StructureQueryParser structureQueryParser) {
    super(helper);
    myStructureManager = structureManager;
    mySearchRequestService = searchRequestService;
    myViewManager = viewManager;
    myFavoriteManager = favoriteManager;
    myRecentsManager = recentsManager;
    mySearchService = searchService;
    myJqlQueryParser = jqlQueryParser;
    myStructureQueryParser = structureQueryParser;
  }

  /**
   * Returns the list of structures by which user can search
   */
  @Path("/structures")
  @GET
  public Response getStructures(@Context HttpServletRequest request, @QueryParam("query") String query) {
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/structures query=" + query);
    Response response;
    // Even the unavailability case answers with an OK status carrying an error collection. A null,
    // empty or whitespace-only query yields the user's recents and favorites, and any other text
    // runs a name search.
    if (!isStructureAvailableToUser()) {
      response = generalError("s.g.structure-unavailable");
    } else if (query == null || query.trim().isEmpty()) {
      ApplicationUser user = StructureAuth.getUser();
      RestSearchResult rs = getSuggestedStructures(user);
      response = ok(rs);
    } else {
      response = ok(searchForStructures(query));
    }
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/structures response: " + RestUtil.toString(response));
    return response;
  }

  private RestSearchResult searchForStructures(String query) {
    // Searches every structure the user may view. When more than nine match, only eight are listed
    // and the footer reports the rest, for example "4 more" for twelve matches.
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.VIEW);
    RestSearchGroup group = createSearchGroup(structures, La.self(), StructureFunc.STRUCTURE_ID,
      StructureFunc.STRUCTURE_NAME, StructureFunc.STRUCTURE_DESCRIPTION, RestStructure.REST_FROM_STRUCTURE, query,
      "s.g.config.structureId.search.label", null, "s.g.config.structureId.search.n-more");
    return new RestSearchResult(query, group);
  }

  private RestSearchResult getSuggestedStructures(ApplicationUser user) {
    List<Structure> recents = myRecentsManager.getRecentStructures(user);
    List<Structure> favorites = myFavoriteManager.getFavorites(user);

    // Trims the combined list to MAX_POPUP_ITEMS, giving each side up to half unless the other
    // side is short. With 2 favorites and 10 recents, recents keep 6; with 5 and 5, each keeps 4.
    // The subList bounds stay valid because the total exceeds the limit.
    if (favorites.size() + recents.size() > MAX_POPUP_ITEMS) {
      int halfMax = MAX_POPUP_ITEMS / 2;
      if (favorites.size() < halfMax)
        recents = recents.subList(0, MAX_POPUP_ITEMS - favorites.size());
      else if (recents.size() < halfMax)
        favorites = favorites.subList(0, MAX_POPUP_ITEMS - recents.size());
      else {
        recents = recents.subList(0, MAX_POPUP_ITEMS - halfMax);
        favorites = favorites.subList(0, halfMax);
      }
    }

    // At most two groups are added, recents first and favorites second, and empty lists produce no
    // group.
    List<RestSearchGroup> groups = new ArrayList<RestSearchGroup>(3);
    if (!recents.isEmpty())
      groups.add(createStructureGroup2G(recents, "s.g.config.structureId.recents.label"));
    if (!favorites.isEmpty())
      groups.add(createStructureGroup2G(favorites, "s.g.config.structureId.favorites.label"));
    // Only the last group present gets the suggestions footer, so it appears once at the bottom of
    // the popup.
    if (!groups.isEmpty())
      groups.get(groups.size() - 1).footer =
        StructureUtil.getTextInCurrentUserLocale("s.g.config.structureId.suggestions.footer");
    return new RestSearchResult(null, groups);
  }

  private RestSearchGroup createStructureGroup2G(List<Structure> structures, String title) {
    // Both callers check for an empty list first; a null result would otherwise be added as a
    // group.
    if (structures == null || structures.isEmpty())
      return null;
    return createSearchGroup(structures, La.self(), StructureFunc.STRUCTURE_ID, StructureFunc.STRUCTURE_NAME,
      StructureFunc.STRUCTURE_DESCRIPTION, RestStructure.REST_FROM_STRUCTURE, null, title, null, null);
  }

  // Wraps a single translated-key error in an OK response, unlike validateConfiguration, which
  // returns bad request.
  private Response generalError(String i18nKey) {
    ErrorCollection ec = new ErrorCollection();
    ec.addGeneralError(i18nKey);
    return ok(ec);
  }

  @Path("/validate")
  @GET
  public Response validateConfiguration(@QueryParam("structureId") String structureId,
    @QueryParam("viewId") String viewId, @QueryParam("canvas-viewId") String canvasViewId,
    @QueryParam("filterType") String filterType, @QueryParam("filterQuery") String filterQuery,
    @QueryParam("filterId") String filterId, @QueryParam("numRows") String numRows,
    @QueryParam("canvas-numRows") String canvasNumRows, @QueryParam("useCanvasSettings") boolean useCanvasSettings)
  {
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/validate structure=" + structureId + " view=" + viewId
      + " canvas-viewId=" + canvasViewId + " numRows=" + numRows + " canvas-numRows=" + canvasNumRows);
    // Checks do not stop at the first failure. Every field is validated independently so the
    // client can mark all bad fields at once, even when the structure check has already failed.
    ErrorCollection ec = new ErrorCollection();
    // A null result is reported as a missing structure id; a parsed id the user cannot view is
    // reported as a bad id, echoing the raw text.
    Long structure = StructureUtil.lvn(structureId);
    if (!isStructureAvailableToUser()) {
      ec.addFieldError("structureId", "s.g.structure-unavailable");
    } else if (structure == null) {
      ec.addFieldError("structureId", "s.g.config.err.no.structureId");
    } else if (!myStructureManager.isAccessible(structure, PermissionLevel.VIEW)) {
      ec.addFieldError("structureId", "s.g.config.err.bad.structureId", String.valueOf(structureId));
    }
    validateView(viewId, "viewId", ec);
    // The canvas view and canvas row count are only checked when the client says canvas settings
    // are in use.
    if (useCanvasSettings) {
      validateView(canvasViewId, "canvas-viewId", ec);
    }
    validateFilter(filterType, filterQuery, filterId, ec);
    if (!isValidNumRows(numRows)) {
      ec.addFieldError("numRows", "s.g.config.err.bad.numRows", String.valueOf(MIN_ROWS), String.valueOf(MAX_ROWS));
    }
    if (useCanvasSettings && !isValidNumRows(canvasNumRows)) {
      ec.addFieldError("canvas-numRows", "s.g.config.err.bad.numRows", String.valueOf(MIN_ROWS), String.valueOf(MAX_ROWS));
    }

    // An empty collection yields an OK response with an empty body; otherwise the collection is
    // returned as a bad request entity.
    Response response = ec.isEmpty() ? ok(RestEmpty.EMPTY) : badRequestWithEntity(ec);
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/validate response: " + RestUtil.toString(response));
    return response;
  }

  private void validateView(String viewId, String field, ErrorCollection ec) {
    // A null id becomes a "no view" error, and a parsed id without view permission becomes a "bad
    // view" error that echoes the raw text.
    Long view = StructureUtil.lvn(viewId);
    if (view == null) {
      ec.addFieldError(field, "s.g.config.err.no.viewId");
    } else if (!myViewManager.isAccessible(view, PermissionLevel.VIEW)) {
      ec.addFieldError(field, "s.g.config.err.bad.viewId", String.valueOf(viewId));
    }
  }

  private void validateFilter(String filterType, String filterQuery, String filterId,
    ErrorCollection ec)
  {
    // "none" needs nothing, "text" needs only a non-blank query, "jql" and "sjql" also parse and
    // validate the query, and "saved" checks the filter id; any other value, or a blank one, is
    // rejected.
    if (StringUtils.isBlank(filterType)) {
      ec.addFieldError("filterType", "s.g.config.err.bad.filterType");
    } else if ("none".equals(filterType)) {
      // no filter, nothing to validate
    } else if ("text".equals(filterType) || "jql".equals(filterType) ||
      "sjql".equals(filterType))
    {
      // The query is decoded before the blank check, so both the check and the parsers see the
      // decoded text.
      filterQuery = StructureUtil.decodeURL(filterQuery);
      if (StringUtils.isBlank(filterQuery)) {
        ec.addFieldError("filterQuery", "s.g.config.err.no.filterQuery");
      } else if ("jql".equals(filterType)) {
        validateJqlQuery(filterQuery, ec);
      } else if ("sjql".equals(filterType)) {
        validateSjqlQuery(filterQuery, ec);
      }

    } else if ("saved".equals(filterType)) {
      validateFilterId(filterId, ec);
    } else {
      ec.addFieldError("filterType", "s.g.config.err.bad.filterType");
    }
  }

  private void validateJqlQuery(String filterQuery, ErrorCollection ec) {
    try {
      // Parses the query and then validates it for the current user. Only the first validation
      // message is reported, and a parse failure is reported through its localized message.
      MessageSet ms = mySearchService.validateQuery(StructureAuth.getUser(), myJqlQueryParser.parseQuery(filterQuery));
      if (ms.hasAnyErrors()) {
        ec.addFieldError("filterQuery", ms.getErrorMessages().iterator().next());
      }
    } catch (JqlParseException e) {
      ec.addFieldError("filterQuery", e.getParseErrorMessage().getLocalizedErrorMessage(myHelper.getI18n()));
    }
  }

  private void validateSjqlQuery(String filterQuery, ErrorCollection ec) {
    try {
      // Structure queries follow the same pattern: parse, validate, and report only the first
      // error, with parse failures surfaced through the exception's localized message.
      MessageSet ms = myStructureQueryParser.parse(filterQuery).validate();
      if (ms.hasAnyErrors()) {
        ec.addFieldError("filterQuery", ms.getErrorMessages().iterator().next());
      }
    } catch (StructureException e) {
      ec.addFieldError("filterQuery", e.getLocalizedMessage());
    }
  }

  private void validateFilterId(String filterId, ErrorCollection ec) {
    // A null or whitespace-only id is "missing", which is a different message from a malformed or
    // unknown one.
    if (filterId == null || filterId.trim().isEmpty()) {
      ec.addFieldError("filterId", "s.g.config.err.no.filterId");
      return;
    }

    Long filter = null;
    // Without the prefix the id stays null and counts as malformed, so a bare "10100" fails while
    // "filter-10100" is looked up as 10100.
    if (filterId.startsWith(FILTER_PREFIX)) {
      filter = StructureUtil.lvn(filterId.substring(FILTER_PREFIX.length()));
    }
    if (filter == null) {
      ec.addFieldError("filterId", "s.g.config.err.bad.filterId", filterId);
    } else {
      // The filter must be retrievable for the current user; a null result is reported with the
      // same message as a malformed id.
      JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getUser());
      if (mySearchRequestService.getFilter(context, filter) == null) {
        ec.addFieldError("filterId", "s.g.config.err.bad.filterId", filterId);
      }
    }
  }

  // Accepts decimal integers from MIN_ROWS to MAX_ROWS inclusive: "2" and "50" pass, while "51",
  // "1", "abc" and null fail.
  private boolean isValidNumRows(String value) {
    if (value == null || value.isEmpty())
      return false;
    try {
      int num = Integer.parseInt(value);
      return num >= MIN_ROWS && num <= MAX_ROWS;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Produces("application/json")
  @Path("/meta")
  @GET
  public Response getMeta(@QueryParam("structureId") Long structureId, @QueryParam("viewId") Long viewId,
    @QueryParam("canvasViewId") Long canvasViewId, @QueryParam("filterId") Long filterId,
    @Context HttpServletRequest request)
  {
    // Always answers with an OK status. Problems go into the errors field of the GadgetMeta, and
    // the user and issue operations are filled in regardless.
    ApplicationUser user = myHelper.getUser();
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/meta user=" + user);
    ErrorCollection ec = new ErrorCollection();
    if (!isStructureAvailableToUser()) {
      ec.addGeneralError("s.g.structure-unavailable");
    }

    RestStructure rs = null;
    // Each lookup runs only while no error has been recorded, so after the first failure the
    // remaining structure, view and filter fields stay null.
    if (structureId != null && structureId > 0 && ec.isEmpty()) {
      try {
        Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        // A StructureException from the lookup, such as a missing structure or one the user cannot
        // view, becomes a general "no such structure" error.
        rs = RestStructure.fromStructureNN(structure);
      } catch (StructureException e) {
        ec.addGeneralError("s.g.no-such-structure");
      }
    }
    // View lookups never add errors; an unknown or inaccessible view just leaves the field null.
    RestView rv = ec.isEmpty() ? getView(viewId, user) : null;
    RestView rcv = ec.isEmpty() ? getView(canvasViewId, user) : null;

    RestSearchRequest rf = null;
    if (filterId != null && filterId > 0 && ec.isEmpty()) {
      JiraServiceContextImpl context = new JiraServiceContextImpl(user);
      SearchRequest filter = mySearchRequestService.getFilter(context, filterId);
      if (filter != null) {
        rf = new RestSearchRequest(filter);
      } else {
        // When the filter is not found, the messages the filter service put into its context are
        // copied as general errors.
        for (String error : context.getErrorCollection().getErrorMessages()) {
          ec.addGeneralError(error);
        }
      }
    }

    RestUser ru = RestUser.buildRestUserForGadget(user);
    // Null links map to null entries through FROM_LINK.
    List<IssueOperation> io = IssueOperation.FROM_LINK.arrayList(Util.getIssueOperations(user, request));
    Response response = ok(new GadgetMeta(ru, rs, rv, rcv, rf, io, ec));

    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/meta response: " + RestUtil.toString(response));
    return response;
  }

  private RestView getView(Long viewId, ApplicationUser user) {
    // Ids that are null or not positive, and views that fail to load, all yield null without an
    // error.
    RestView rv = null;
    if (viewId != null && viewId > 0) {
      try {
        StructureView view = myViewManager.getView(viewId, PermissionLevel.VIEW);
        rv = RestView.fromView(view, user, false, false, false, myHelper);
      } catch (StructureException e) {
        // do nothing
      }
    }
    return rv;
  }

  @Produces("application/json")
  @Path("/views")
  @GET
  public Response getViews(@QueryParam("structureId") String structureId, @QueryParam("query") String query) {
    ApplicationUser user = myHelper.getUser();
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/views structureId=" + structureId + " query=" + query);
    Response response;
    if (!isStructureAvailableToUser()) {
      response = generalError("s.g.structure-unavailable");
    } else if (query == null || query.isEmpty()) {
      Long structure = StructureUtil.lvn(structureId);
      // An unknown or inaccessible structure id is replaced by null, so menu items are requested
      // without a structure context.
      if (!myStructureManager.isAccessible(structure, PermissionLevel.VIEW))
        structure = null;
      response = ok(getSuggestedViews(structure, user));
    } else {
      response = ok(searchForViews(query, user));
    }
    if (logger.isDebugEnabled()) logger.debug(this + ": GET /gadget/views response: " + RestUtil.toString(response));
    return response;
  }

  private RestSearchResult searchForViews(String query, ApplicationUser user) {
    // Searches every view the user may view, shows at most eight when more than nine match, and
    // adds an "n more" footer.
    List<StructureView> views = myViewManager.getViews(PermissionLevel.VIEW);
    RestSearchGroup group =
      createSearchGroup(views, La.self(), StructureFunc.VIEW_ID, StructureFunc.VIEW_NAME,
        StructureFunc.VIEW_DESCRIPTION, RestView.fromView(user, myHelper), query, "s.w.view.list.found", null,
        "s.g.config.viewId.search.n-more");
    return new RestSearchResult(query, group);
  }

  private RestSearchResult getSuggestedViews(@Nullable Long structureId, final ApplicationUser user) {
    List<StructureViewMenuItem> suggested = myViewManager.getMenuItems(structureId, StructurePage.GADGET);
    // Suggestions are simply cut to the first MAX_POPUP_ITEMS. The fixed footer key also
    // suppresses the "n more" footer in createSearchGroup.
    if (suggested.size() > MAX_POPUP_ITEMS)
      suggested = suggested.subList(0, MAX_POPUP_ITEMS);
    RestSearchGroup group =
      createSearchGroup(suggested, StructureFunc.VIEW_MENU_ITEM_VIEW, StructureFunc.VIEW_ID, StructureFunc.VIEW_NAME,
        StructureFunc.VIEW_DESCRIPTION, RestView.fromView(user, myHelper), null, "s.w.view.list.suggested", "s.g.config.viewId.suggestions.footer",
        null);
    return new RestSearchResult(null, group);
  }

  private <T, E> RestSearchGroup createSearchGroup(Collection<T> items, La<T, E> entityF, La<E, ?> valueF,
    La<E, String> nameF, La<E, String> titleF, La<E, ?> restF,
    @Nullable String query, String groupLabel, @Nullable String groupFooter, @Nullable String nMoreFooter)
  {
    // Each item is first converted with entityF, and valueF, nameF, titleF and restF read the
    // submitted value, display name, tooltip and REST payload from that result. With a non-null
    // query, items are narrowed to those whose names match it.
    NameSearcher ns = null;
    if (query != null) {
      ns = new NameSearcher(query);
      items = entityF.supply(nameF).supply(ns).filter(items);
    }

    I18nHelper i18n = myHelper.getI18n();
    if (groupLabel != null)
      groupLabel = i18n.getText(groupLabel);

    // Zero means no cap on the number of items listed.
    int maxItems = 0;
    // A fixed footer takes precedence over the "n more" footer. The count footer appears only
    // above nine items, so with exactly nine all are shown; with twelve, eight are shown and the
    // footer argument is 4.
    if (groupFooter != null) {
      groupFooter = i18n.getText(groupFooter);
    } else if (nMoreFooter != null) {
      if (items.size() > MAX_POPUP_ITEMS + 1) {
        groupFooter = i18n.getText(nMoreFooter, items.size() - MAX_POPUP_ITEMS);
        maxItems = MAX_POPUP_ITEMS;
      }
    }

    RestSearchGroup group = new RestSearchGroup(groupLabel, groupFooter);
    for (T item : items) {
      E entity = entityF.la(item);
      String value = String.valueOf(valueF.la(entity));
      // The name is abbreviated before the HTML form is built, so the highlighted match is
      // computed on the shortened text.
      String name = Util.abbreviate(nameF.la(entity));
      String title = titleF.la(entity);
      // Without a search the name is only HTML-escaped; with one, the searcher marks the matching
      // part.
      String html = ns == null ? TextUtils.htmlEncode(name) : ns.wrapMatchHtml(name);
      group.items.add(new RestSearchItem(value, name, title, html, restF.la(entity)));
      // Stops once the cap is reached; without a cap every remaining item is added.
      if (maxItems > 0 && group.items.size() >= maxItems)
        break;
    }
    return group;
  }

  @Produces("application/json")
  @Path("/widgetConfigs")
  @GET
  public Response getWidgetConfigs() {
    // Local widgets default to a 15000 poll interval, 20 cached rows and a factor of 2.0. Remote
    // widgets use 30000, 500 and 10.0 on Data Center, and 15000, 100 and 5.0 otherwise.
    boolean dc = CommonUtil.isDataCenter();
    WidgetConfigurations configurations = new WidgetConfigurations();
    configurations.local = getWidgetConfiguration("local", 15000, 20, 2.0);
    configurations.remote = getWidgetConfiguration("remote", dc ? 30000 : 15000, dc ? 500 : 100, dc ? 10. : 5.);
    // Retry backoff is sent only on Data Center; elsewhere the field stays null.
    if (dc) {
      configurations.retryBackoff = getRetryBackoff();
    }
    return ok(configurations);
  }

  private WidgetConfiguration getWidgetConfiguration(String kind, int pollInterval, int minCachedRows, double preloadRowsFactor) {
    WidgetConfiguration configuration;
    if ("remote".equals(kind)) {
      RemoteWidgetConfiguration c = new RemoteWidgetConfiguration();
      // Only remote configurations carry this flag, and it defaults to true unless a dark feature
      // overrides it.
      c.allowNodeWandering = DarkFeatures.getBoolean("structure.gadget.remote.allowNodeWandering", true);
      configuration = c;
    } else {
      configuration = new WidgetConfiguration();
    }
    // Each default can be overridden per kind by a dark feature, for example
    // "structure.gadget.remote.pollInterval".
    configuration.pollInterval = DarkFeatures.getInteger("structure.gadget." + kind + ".pollInterval", pollInterval);
    configuration.minCachedRows = DarkFeatures.getInteger("structure.gadget." + kind + ".minCachedRows", minCachedRows);
    configuration.preloadRowsFactor = getDouble("structure.gadget." + kind + ".preloadRowsFactor", preloadRowsFactor);
    return configuration;
  }

  private double getDouble(String darkFeatureKey, double defaultValue) {
    // Falls back to the default when the property is empty, does not parse, or parses to NaN or an
    // infinity. For example, "NaN" parses without error but is still replaced.
    String text = DarkFeatures.getProperty(darkFeatureKey);
    if (StringUtils.isNotEmpty(text)) {
      try {
        double val = Double.parseDouble(text);
        if (!Double.isFinite(val)) {
          return defaultValue;
        }
        return val;
      } catch (RuntimeException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  @Nullable
  private List<Integer> getRetryBackoff() {
    // Reads a comma-separated list of integers such as "1000,2000,5000". A single item that ivn
    // cannot turn into a value discards the whole list.
    String prop = DarkFeatures.getProperty("structure.gadget.dc.retryBackoff");
    if (StringUtils.isEmpty(prop))
      return null;
    List<Integer> result = new ArrayList<Integer>();
    for (String item : prop.split(",")) {
      Integer val = StructureUtil.ivn(item);
      if (val == null)
        return null;
      result.add(val);
    }
    // An input of just "," splits into no items, so the empty result is reported as null rather
    // than an empty list.
    return result.isEmpty() ? null : result;
  }

  @XmlRootElement
  public static class WidgetConfigurations {
    @XmlElement public WidgetConfiguration local;
    @XmlElement public WidgetConfiguration remote;
    @XmlElement public List<Integer> retryBackoff;
  }

  @XmlRootElement
  @SuppressWarnings("FieldCanBeLocal")
  public static class WidgetConfiguration {
    @XmlElement public Integer pollInterval;
    @XmlElement public Integer minCachedRows;
    @XmlElement public Double preloadRowsFactor;
  }

  // Adds the node-wandering flag that only remote widget configurations carry.
  public static class RemoteWidgetConfiguration extends WidgetConfiguration {
    @XmlElement public Boolean allowNodeWandering;
  }

  @XmlRootElement
  @SuppressWarnings("WeakerAccess")
  public static class GadgetMeta {
    @XmlElement public RestUser loggedInUser;
    @XmlElement public RestStructure structure;
    @XmlElement public RestView view;
    @XmlElement public RestView canvasView;
    @XmlElement public RestSearchRequest filter;
    @XmlElement public List<IssueOperation> operations;
    @XmlElement public ErrorCollection errors;

    public GadgetMeta(RestUser loggedInUser, RestStructure structure, RestView view, RestView canvasView,
      RestSearchRequest filter, List<IssueOperation> operations, ErrorCollection errors)
    {
      this.loggedInUser = loggedInUser;
      this.structure = structure;
      this.view = view;
      this.canvasView = canvasView;
      this.filter = filter;
      this.operations = operations;
      this.errors = errors;
    }

    /**
     * The no-argument constructor lets JAXB instantiate the class during binding.
     */
    public GadgetMeta() {
    }
  }

  @XmlRootElement
  public static class RestSearchRequest {
    @XmlElement public Long id;
    @XmlElement public String name;

    public RestSearchRequest(SearchRequest request) {
      id = request.getId();
      name = request.getName();
    }

    public RestSearchRequest() {
    }
  }

  @XmlRootElement
  public static class IssueOperation {
    /**
     * Converts a web link into the operation's id, style class and URL, mapping a null link to
     * null.
     */
    public static final La<SimpleLink, IssueOperation> FROM_LINK = new La<SimpleLink, IssueOperation>() {
      public IssueOperation la(SimpleLink link) {
        return link == null ? null : new IssueOperation(link.getId(), link.getStyleClass(), link.getUrl());
      }
    };

    @XmlElement public String id;
    @XmlElement public String styleClass;
    @XmlElement public String url;

    public IssueOperation(String id, String styleClass, String url) {
      this.id = id;
      this.styleClass = styleClass;
      this.url = url;
    }
  }
}
