package com.almworks.structure.pages;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.pages.ConfluencePageInfo.UserInfo;
import com.almworks.structure.pages.error.ConfluenceBaseError;
import com.almworks.structure.pages.error.ConfluenceHttpError;
import com.almworks.structure.pages.handler.BaseHandler;
import com.almworks.structure.pages.handler.MapObjectListHandler;
import com.almworks.structure.pages.handler.ResponseHandlerFactory;
import com.almworks.structure.pages.handler.RestResponseHandler;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettings.AuthChannel;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.sal.api.net.Request.MethodType;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pages read and changed over the integration's application link: page access, creation from templates and
 * blueprints and moves through the structure helper of the wiki ({@code /rest/structure-helper/1.0/page}),
 * page details, blank pages, titles and CQL searches through the wiki's content REST ({@code /rest/api/content}), the
 * user's recently viewed pages through {@code /rest/recentlyviewed/1.0/recent}. Requests
 * that depend on the user go on the USER channel (as the user logged in), page details on the SYSTEM one.
 */
public class PageManagerImpl implements PageManager {
  private static final Logger logger = LoggerFactory.getLogger(PageManagerImpl.class);
  private static final String PAGE_RESOURCE = "/rest/structure-helper/1.0/page";
  private static final String CONTENT_RESOURCE = "/rest/api/content";
  private static final String RECENTLY_VIEWED_RESOURCE = "/rest/recentlyviewed/1.0/recent";
  /**
   * Every part that getPageInfo reads has to be expanded here, or the matching field comes back
   * empty.
   */
  private static final String PAGE_INFO_EXPAND = "space,version,ancestors,children.page,history,history.lastUpdated,metadata.labels";

  /**
   * For requests answered with no content (moves answer 204): any success is an empty object.
   */
  private static final ResponseHandlerFactory<MapObject> NO_CONTENT = uriGenerator -> new BaseHandler<MapObject>(uriGenerator) {
    @NotNull
    @Override
    public ConfluenceResponse<MapObject> getResult(@NotNull String body) {
      return ConfluenceResponse.ok(MapObject.EMPTY);
    }
  };

  private final IntegrationSettingsManager mySettingsManager;
  private final ConfluenceConnector myConnector;

  public PageManagerImpl(IntegrationSettingsManager settingsManager, ConfluenceConnector connector) {
    mySettingsManager = settingsManager;
    myConnector = connector;
  }

  @Override
  public boolean checkVisibility(@NotNull ConfluencePageId page, @Nullable ApplicationUser user) {
    IntegrationSettings settings = mySettingsManager.getById(page.getConfluenceId());
    if (settings == null) return false;
    // A failed request counts as not visible.
    Set<Long> visible = getVisiblePageIds(settings, Collections.singletonList(page));
    return visible != null && visible.contains(page.getPageId());
  }

  @Override
  public void filterInaccessiblePages(@NotNull List<ConfluencePageId> pages, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull LongCollector inaccessible)
  {
    // With overrideSecurity nothing is reported and Confluence is not asked.
    if (overrideSecurity) return;
    // Pages are grouped so each integration gets one validateAccess request. LinkedHashMap asks
    // the integrations in the order their first page appears.
    Map<Integer, List<ConfluencePageId>> byConfluence = new LinkedHashMap<>();
    for (ConfluencePageId page : pages) {
      byConfluence.computeIfAbsent(page.getConfluenceId(), id -> new ArrayList<>()).add(page);
    }
    for (Map.Entry<Integer, List<ConfluencePageId>> e : byConfluence.entrySet()) {
      IntegrationSettings settings = mySettingsManager.getById(e.getKey());
      // pages of a removed integration, or of a Confluence that does not answer, are not accessible
      Set<Long> visible = settings == null ? null : getVisiblePageIds(settings, e.getValue());
      for (ConfluencePageId page : e.getValue()) {
        if (visible == null || !visible.contains(page.getPageId())) inaccessible.add(page.getItemId());
      }
    }
  }

  @Nullable
  private Set<Long> getVisiblePageIds(@NotNull IntegrationSettings settings, @NotNull List<ConfluencePageId> pages) {
    List<Long> ids = new ArrayList<>();
    for (ConfluencePageId page : pages) ids.add(page.getPageId());
    // The body is {"pageIds": [...]} and the answer lists the visible ones under "visiblePageIds".
    // Null means the request failed, which differs from an empty set where nothing is visible.
    ConfluenceResponse<MapObject> response = post(settings, PAGE_RESOURCE + "/validateAccess", Collections.singletonMap("pageIds", ids));
    return response.isOk() ? new HashSet<>(response.getResponse().getLongList("visiblePageIds")) : null;
  }

  @Nullable
  @Override
  public ConfluencePageInfo getPageInfo(@NotNull ConfluencePageId page) {
    IntegrationSettings settings = mySettingsManager.getById(page.getConfluenceId());
    // Dummy pages and pages of removed integrations are never asked about.
    if (settings == null || page.isDummy()) return null;
    ConfluenceResponse<MapObject> response =
      myConnector.executeGetSystem(settings, CONTENT_RESOURCE + "/" + page.getPageId() + "?expand=" + PAGE_INFO_EXPAND);
    if (!response.isOk()) {
      logger.debug("No info of {}: {}", page, response.getError());
      return null;
    }
    MapObject content = response.getResponse();
    MapObject history = content.traverse("history");
    MapObject lastUpdated = history.traverse("lastUpdated");
    List<String> labels = new ArrayList<>();
    // Missing fields become empty strings and times become 0; labels are kept by name only.
    for (MapObject label : content.traverse("metadata").traverse("labels").getObjectList("results")) {
      labels.add(label.getString("name"));
    }
    return new ConfluencePageInfo(page, StringUtils.defaultString(content.getString("title")),
      StringUtils.defaultString(content.traverse("space").getString("key")),
      getUser(lastUpdated.traverse("by")), getTime(lastUpdated.getString("when")), StringUtils.defaultString(lastUpdated.getString("message")),
      getUser(history.traverse("createdBy")), getTime(history.getString("createdDate")), labels,
      getIds(content.getObjectList("ancestors")), content.traverse("extensions").getInt("position"),
      getIds(content.traverse("children").traverse("page").getObjectList("results")));
  }

  @NotNull
  @Override
  public ConfluencePageId createPage(int confluenceId, @NotNull String spaceKey, @Nullable String parentId, @NotNull String title,
    @Nullable String contentId, @Nullable String contentType) throws ConfluenceConnectionException
  {
    IntegrationSettings settings = mySettingsManager.getById(confluenceId);
    if (settings == null) throw ConfluenceConnectionException.settingsNotFound(confluenceId);
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("title", title);
    request.put("space", Collections.singletonMap("key", spaceKey));
    if (StringUtils.isNotEmpty(parentId)) {
      // parentId must be a decimal page id; otherwise Long.parseLong throws NumberFormatException
      // before any request is made.
      request.put("ancestors", Collections.singletonList(Collections.singletonMap("id", Long.parseLong(parentId))));
    }
    ConfluenceResponse<MapObject> response;
    // a template or a blueprint goes through the helper (it needs a parent page); a blank page is plain content
    if (StringUtils.isNotEmpty(contentId) && StringUtils.isNotEmpty(parentId)
      && ("TEMPLATE".equalsIgnoreCase(contentType) || "BLUEPRINT".equalsIgnoreCase(contentType)))
    {
      request.put("contentId", contentId);
      request.put("contentType", contentType);
      response = post(settings, PAGE_RESOURCE + "/create", request);
    } else {
      request.put("type", "page");
      // A blank page gets an empty body in storage format.
      request.put("body", Collections.singletonMap("storage", Map.of("value", "", "representation", "storage")));
      response = post(settings, CONTENT_RESOURCE, request);
    }
    MapObject created = getOrThrow(response);
    long pageId;
    try {
      // The id may arrive as a string or a number, hence String.valueOf. A missing id reads
      // "null", fails the parse and is reported.
      pageId = Long.parseLong(String.valueOf(created.get("id")));
    } catch (NumberFormatException e) {
      throw new ConfluenceConnectionException("No page id in the answer: " + created);
    }
    return new ConfluencePageId(confluenceId, pageId);
  }

  @Override
  public boolean updateTitle(@NotNull ConfluencePageId page, @NotNull String title) throws ConfluenceConnectionException {
    IntegrationSettings settings = mySettingsManager.getById(page.getConfluenceId());
    if (settings == null) throw ConfluenceConnectionException.settingsNotFound(page.getConfluenceId());
    String url = CONTENT_RESOURCE + "/" + page.getPageId();
    // The current version is read first because the update must carry the next number; version 7
    // is sent as 8.
    MapObject current = getOrThrow(myConnector.executeGet(settings, url + "?expand=version", AuthChannel.USER, false));
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("id", String.valueOf(page.getPageId()));
    request.put("type", "page");
    request.put("title", title);
    request.put("version", Collections.singletonMap("number", current.traverse("version").getInt("number") + 1));
    MapObject updated = getOrThrow(myConnector.execute(new HttpConfluenceRequestFactory(MethodType.PUT, url, request), settings,
      AuthChannel.USER, RestResponseHandler.FACTORY, false));
    return title.equals(updated.getString("title"));
  }

  @Override
  public void movePage(@NotNull ConfluencePageId page, @Nullable ConfluencePageId under, @Nullable ConfluencePageId after,
    @Nullable ConfluencePageId before, @Nullable ConfluencePageId oldUnder, @Nullable String targetSpaceKey)
    throws ConfluenceConnectionException
  {
    IntegrationSettings settings = mySettingsManager.getById(page.getConfluenceId());
    if (settings == null) throw ConfluenceConnectionException.settingsNotFound(page.getConfluenceId());
    Map<String, Object> request = new LinkedHashMap<>();
    String resource;
    // A null parent moves the page to the top level of a space. Without a target space key, the
    // page's own space is looked up, so the page stays in its space.
    if (under == null) {
      String spaceKey = targetSpaceKey;
      if (spaceKey == null) {
        ConfluencePageInfo info = getPageInfo(page);
        if (info == null) throw ConfluenceConnectionException.withDisplayMessage("Cannot find the space of " + page);
        spaceKey = info.getSpaceKey();
      }
      resource = PAGE_RESOURCE + "/moveToSpace";
      request.put("pageId", page.getPageId());
      request.put("spaceKey", spaceKey);
    } else {
      resource = PAGE_RESOURCE + "/move";
      request.put("sourcePageId", page.getPageId());
      // after wins over before. With neither, the page is appended as the last child of under.
      if (after != null) {
        request.put("targetPageId", after.getPageId());
        request.put("position", "below");
      } else if (before != null) {
        request.put("targetPageId", before.getPageId());
        request.put("position", "above");
      } else {
        request.put("targetPageId", under.getPageId());
        request.put("position", "append");
      }
    }
    // NO_CONTENT is used because the helper answers moves with no body.
    getOrThrow(myConnector.execute(new HttpConfluenceRequestFactory(MethodType.POST, resource, request), settings, AuthChannel.USER,
      NO_CONTENT, false));
  }

  @NotNull
  @Override
  public LongList findPages(int confluenceId, @NotNull String cql, int limit) throws ConfluenceConnectionException {
    IntegrationSettings settings = mySettingsManager.getById(confluenceId);
    if (settings == null) throw ConfluenceConnectionException.settingsNotFound(confluenceId);
    UrlBuilder url = new UrlBuilder(CONTENT_RESOURCE + "/search");
    url.addParameter("cql", cql);
    url.addParameter("limit", limit);
    // Results whose id is not a number are dropped by getIds, so fewer ids than limit may come
    // back.
    return getIds(getOrThrow(myConnector.executeGet(settings, url.asUrlString(), AuthChannel.USER, false)).getObjectList("results"));
  }

  @NotNull
  @Override
  public LongList getRecentlyViewedPages(int confluenceId, int limit) throws ConfluenceConnectionException {
    IntegrationSettings settings = mySettingsManager.getById(confluenceId);
    if (settings == null) throw ConfluenceConnectionException.settingsNotFound(confluenceId);
    ConfluenceResponse<List<MapObject>> response = myConnector.execute(
      new HttpConfluenceRequestFactory(MethodType.GET, RECENTLY_VIEWED_RESOURCE + "?limit=" + limit, null), settings, AuthChannel.USER,
      MapObjectListHandler.FACTORY, false);
    // getOrThrow takes only MapObject answers, so the list answer is checked here. An HTTP error
    // then gives its raw message, not the display text.
    if (!response.isOk()) throw ConfluenceConnectionException.withDisplayMessage(StringUtils.defaultString(response.getError().getMessage()));
    return getIds(response.getResponse());
  }

  @NotNull
  private ConfluenceResponse<MapObject> post(@NotNull IntegrationSettings settings, @NotNull String url, @NotNull Object entity) {
    // Every POST goes as the current user and is read as a JSON object.
    return myConnector.execute(new HttpConfluenceRequestFactory(MethodType.POST, url, entity), settings, AuthChannel.USER,
      RestResponseHandler.FACTORY, false);
  }

  /**
   * An answer with no body (204) gives an empty object; an error is thrown with its message for the user.
   */
  @NotNull
  private static MapObject getOrThrow(@NotNull ConfluenceResponse<MapObject> response) throws ConfluenceConnectionException {
    if (response.isOk()) return response.getResponse();
    ConfluenceBaseError error = response.getError();
    // HTTP errors get a message made for display by the handler; other errors use their own
    // message, or an empty one when it is null.
    if (error instanceof ConfluenceHttpError) {
      throw ConfluenceConnectionException.withDisplayMessage(
        RestResponseHandler.HTTP_ERROR_TO_DISPLAY_MESSAGE.la((ConfluenceHttpError) error));
    }
    throw ConfluenceConnectionException.withDisplayMessage(StringUtils.defaultString(error.getMessage()));
  }

  @NotNull
  private static UserInfo getUser(@NotNull MapObject user) {
    return new UserInfo(StringUtils.defaultString(user.getString("username")), StringUtils.defaultString(user.getString("displayName")),
      StringUtils.defaultString(user.traverse("profilePicture").getString("path")));
  }

  private static long getTime(@Nullable String isoTime) {
    // A missing or unparsable time gives 0. OffsetDateTime needs an offset such as +02:00, so a
    // local time without one also gives 0.
    if (isoTime == null) return 0;
    try {
      return OffsetDateTime.parse(isoTime).toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      return 0;
    }
  }

  @NotNull
  private static LongArray getIds(@NotNull List<MapObject> contents) {
    LongArray ids = new LongArray();
    for (MapObject content : contents) {
      try {
        // A missing id reads "null" and is skipped. The order of the contents is kept.
        ids.add(Long.parseLong(String.valueOf(content.get("id"))));
      } catch (NumberFormatException e) {
        // not a page
      }
    }
    return ids;
  }
}
