/*
 * Gathers and caches what a Jira plugin knows about the spaces of each connected Confluence
 * instance: space lists, single-space details, which spaces the current user may view or modify,
 * the instance version and the page blueprints a space offers. Public reads go through caches
 * whose loaders call Confluence through the connector, using either the system channel or the
 * current user's channel. One all-spaces cache covers every instance, while permission and
 * space-info caches are kept per instance id. Listeners on integration settings and the explicit
 * clear and changed methods invalidate these caches, so reads after a change go back to
 * Confluence.
 */
package com.almworks.structure.pages;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.LoggingUtils;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.Cache.LoadException;
import com.almworks.structure.commons.platform.Cache.Loader;
import com.almworks.structure.commons.platform.Caches;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.pages.PerInstanceCache.CacheLoaderFactory;
import com.almworks.structure.pages.bean.BlueprintInfo;
import com.almworks.structure.pages.bean.BlueprintInfo.ContentType;
import com.almworks.structure.pages.bean.ConfluenceInfo;
import com.almworks.structure.pages.bean.SpaceInfo;
import com.almworks.structure.pages.handler.MapObjectListHandler;
import com.almworks.structure.pages.settings.BaseIntegrationSettingsListener;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettings.AuthChannel;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.almworks.structure.pages.util.BlueprintUtils;
import com.almworks.structure.pages.util.LoggingHelper;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.sal.api.net.Request.MethodType;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.structure.commons.platform.CommonCacheSettings.slowlyExpiring;
import static com.almworks.structure.pages.ConfluenceConnectionException.settingsNotFound;
import static com.atlassian.fugue.Option.some;
import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class SpaceManager implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(SpaceManager.class);
  private static final String SPACE_RESOURCE = "/rest/structure-helper/1.0/space";
  private static final String SPACE_BLUEPRINTS_RESOURCE = "/rest/create-dialog/1.0/blueprints/web-items";
  private static final String VERSION_RESOURCE = "/rest/structure-helper/1.0/info/version";
  /**
   * Request body template for the permission lookup; the single %s receives the space key, which
   * callers must XML-escape first.
   */
  private static final String SPACE_PERMISSIONS =
    "<?xml version=\"1.0\"?><method><methodName>confluence2.getPermissions</methodName><params>" +
    "<param><value></value><value>%s</value></param>" +
    "</params></method>";

  private final IntegrationSettingsManager mySettingsManager;
  private final ConfluenceConnector myConnector;
  private final ApplicationLinksHelper myLinksHelper;
  private final Cache<String, Multimap<ConfluenceInfo, SpaceInfo>> myAllSpacesCache;
  private final PerInstanceCache<String, Map<SpacePermission, Set<String>>> myPermissionCache;
  private final PerInstanceCache<String, SpaceInfo> mySpaceCache;
  private final Cache<Integer, Integer> myConfluenceVersionCache;
  private final StructurePluginHelper myStructurePluginHelper;
  private final LoggingHelper myLoggingHelper;

  public SpaceManager(IntegrationSettingsManager settingsManager,
    ConfluenceConnector connector,
    ApplicationLinksHelper linksHelper,
    StructurePluginHelper structurePluginHelper,
    SyncToolsFactory syncTools,
    LoggingHelper loggingHelper)
  {
    mySettingsManager = settingsManager;
    myConnector = connector;
    myLinksHelper = linksHelper;
    myStructurePluginHelper = structurePluginHelper;
    myLoggingHelper = loggingHelper;
    // Never expires on its own, so only the invalidation calls in this class refresh the combined
    // list of all spaces.
    myAllSpacesCache = syncTools.getNonExpiringCache("confluence-all-spaces", new AllSpacesLoader());
    // The remaining caches share one slowly expiring setting, read from the named timeout
    // property.
    CommonCacheSettings settings = slowlyExpiring("structure.pages.space.cache.timeout");
    myPermissionCache = new PerInstanceCache<>(
      "confluence-space-permissions-", new PermissionsLoaderFactory(), settingsManager, syncTools, settings);
    mySpaceCache = new PerInstanceCache<>(
      "confluence-space-info-", new SpaceInfoLoaderFactory(), settingsManager, syncTools, settings);
    myConfluenceVersionCache = syncTools.getCache("confluence-version", settings, new ConfluenceVersionLoader());
    // Added and updated settings rebuild caches for their instance id, while removal only touches
    // caches that already exist, so no empty cache is created for an instance that has just gone
    // away.
    mySettingsManager.addListener(new BaseIntegrationSettingsListener() {
      @Override
      public void onSettingsUpdated(@NotNull IntegrationSettings settings) {
        invalidateAll(settings);
      }
      @Override
      public void onSettingsAdded(@NotNull IntegrationSettings settings) {
        invalidateAll(settings);
      }
      @Override
      public void onSettingsRemoved(@NotNull IntegrationSettings settings) {
        myAllSpacesCache.invalidateAll();
        myConfluenceVersionCache.invalidateAll();
        int settingsId = settings.getId();
        // maybeGetCache yields an option, and mapping INVALIDATE_ALL over it runs the invalidation
        // only when that instance has a cache.
        myPermissionCache.maybeGetCache(settingsId).map(Caches.INVALIDATE_ALL);
        mySpaceCache.maybeGetCache(settingsId).map(Caches.INVALIDATE_ALL);
      }
    });
  }

  private void invalidateAll(@NotNull IntegrationSettings settings) {
    myAllSpacesCache.invalidateAll();
    myConfluenceVersionCache.invalidateAll();
    getOrCreatePermissionCache(settings.getId()).invalidateAll();
    getOrCreateSpaceCache(settings.getId()).invalidateAll();
  }

  @Nullable
  public SpaceInfo get(int confluenceId, @NotNull String spaceKey) {
    try {
      return getOrCreateSpaceCache(confluenceId).get(spaceKey);
    } catch (LoadException e) {
      LoggingUtils.warnExceptionIfDebug(logger, "Cannot get space info: " +
        myLoggingHelper.getSpaceDesc(confluenceId, spaceKey), e.getCause());
      return null;
    }
  }

  @NotNull
  public Multimap<ConfluenceInfo, SpaceInfo> getAllForCreate() throws ConfluenceConnectionException {
    return getSpacesByPermission(SpacePermission.MODIFY);
  }
  
  @NotNull
  public Multimap<ConfluenceInfo, SpaceInfo> getAllForView() throws ConfluenceConnectionException {
    return getSpacesByPermission(SpacePermission.VIEW);
  }
  
  @NotNull
  private Multimap<ConfluenceInfo, SpaceInfo> getSpacesByPermission(@NotNull final SpacePermission permission)
    throws ConfluenceConnectionException 
  {
    try {
      // When no user is signed in the key is null, checkPermission returns false for every entry,
      // and the result is an empty multimap.
      final String userKey = StructureAuth.getUserKey();
      // the all-spaces cache holds a single entry under the "*" key
      return filter(
        myAllSpacesCache.get("*"),
        confluenceAndSpace -> {
          assert confluenceAndSpace != null;
          return checkPermission(
            confluenceAndSpace.getKey().getId(), confluenceAndSpace.getValue().getKey(), userKey, permission);
        }
      );
    } catch (LoadException e) {
      throw new ConfluenceConnectionException("Cannot get spaces list", e.getCause());
    }
  }

  /**
   * Drops every cached value: the shared caches, then the permission and space-info caches of each
   * configured instance, creating any that do not yet exist.
   */
  public void clearCaches() {
    myAllSpacesCache.invalidateAll();
    myConfluenceVersionCache.invalidateAll();
    for (IntegrationSettings settings: mySettingsManager.getAll()) {
      getOrCreatePermissionCache(settings.getId()).invalidateAll();
      getOrCreateSpaceCache(settings.getId()).invalidateAll();
    }
  }

  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  public void clearUserCaches(@NotNull String userKey) {
    for (IntegrationSettings settings: mySettingsManager.getAll()) {
      getOrCreatePermissionCache(settings.getId()).invalidateAll();
    }
  }

  public void clearSpaceInfoCaches() {
    for (IntegrationSettings settings: mySettingsManager.getAll()) {
      getOrCreateSpaceCache(settings.getId()).invalidateAll();
    }
  }

  public ConfluenceResponse<Iterable<SpaceInfo>> getVisibleSpacesEager(@NotNull IntegrationSettings settings,
      @NotNull AuthChannel channel)
  {
    return getSpaces(settings, channel, true);
  }

  public ConfluenceResponse<MapObject> getPermissionsEager(@NotNull IntegrationSettings settings,
      @NotNull AuthChannel channel, @NotNull String spaceKey, boolean skipErrorController)
  {
    // The space key is XML-escaped before being formatted into the body, so characters such as <
    // or & cannot break the request document.
    return myConnector.executeRpc(
      settings, format(SPACE_PERMISSIONS, StringEscapeUtils.escapeXml10(spaceKey)), channel, skipErrorController);
  }

  @NotNull
  private ConfluenceResponse<Iterable<SpaceInfo>> getSpaces(
      @NotNull IntegrationSettings settings)
  {
    return getSpaces(settings, AuthChannel.SYSTEM, false);
  }
  
  @NotNull
  private ConfluenceResponse<Iterable<SpaceInfo>> getSpaces(
      @NotNull IntegrationSettings settings, @NotNull AuthChannel channel, boolean skipErrorController)
  {
    // An error response is passed on as an error result instead of throwing, which lets
    // AllSpacesLoader skip a failing instance and continue with the rest.
    ConfluenceResponse<MapObject> response = myConnector.executeGet(settings, SPACE_RESOURCE, channel, skipErrorController);
    if (!response.isOk()) {
      return ConfluenceResponse.error(response.getError());
    }
    List<SpaceInfo> spaces = new ArrayList<>();
    // Spaces missing a key or home page are dropped here, so every SpaceInfo built from a list has
    // both values.
    for (MapObject space : response.getResponse().getObjectList("spaces")) {
      if (isValidSpace(space)) {
        spaces.add(getSpaceInfo(space));
      }
    }
    return ConfluenceResponse.ok(spaces);
  }

  /**
   * Accepts a space only when both its key and its home page id are non-empty; both the list and
   * single-space loaders rely on this check.
   */
  private boolean isValidSpace(MapObject results) {
    if (isEmpty(results.getString("key"))) {
      logger.warn("Empty space key", results);
      return false;
    }
    if (isEmpty(results.getString("home"))) {
      logger.warn("Unable to handle a space without home page", results);
      return false;
    }
    return true;
  }

  /**
   * Looks up the user's permission map in the instance's permission cache and tests membership of
   * the space key in the set for that permission; a missing set or any load failure gives false.
   */
  public boolean checkPermission(int confluenceId, @NotNull String spaceKey, @Nullable String userKey, @NotNull SpacePermission permission) {
    if (userKey == null) return false;

    try {
      // The permission loader only accepts the current user's key, so a userKey other than the
      // signed-in user fails to load and ends in the false branch.
      Set<String> availableSpaces = getOrCreatePermissionCache(confluenceId).get(userKey).get(permission);
      return availableSpaces != null && availableSpaces.contains(spaceKey);
    } catch (LoadException e) {
      String message = "Cannot get permissions: " + myLoggingHelper.getSpaceDesc(confluenceId, spaceKey) + ", user: " + userKey;
      LoggingUtils.warnExceptionIfDebug(logger, message, e.getCause());
      return false;
    }
  }

  /**
   * For Confluence versions below 5.9, or when loading fails, returns a list containing only a blank page.
   * Otherwise the blueprints of the space are requested from Confluence.
   * @return a list of blueprint descriptions (name, content id, content type)
   */
  @NotNull
  public List<BlueprintInfo> getSpaceBlueprints(@NotNull String spaceKey, int confluenceId)
    throws ConfluenceConnectionException
  {
    // A missing integration is checked before the try block, so this error reaches the caller
    // instead of falling back to the blank page.
    IntegrationSettings settings = mySettingsManager.getById(confluenceId);
    if (settings == null) {
      throw settingsNotFound(confluenceId);
    }
    try {
      Integer version = myConfluenceVersionCache.get(confluenceId);
      // version signature of Confluence 5.9
      if (version < 50900) {
        return singletonList(getBlankBlueprint());
      }
      return getSpaceBlueprints(spaceKey, settings);
    } catch (Exception e) {
      logger.error("Unable to load blueprints for space " + spaceKey, e);
      return singletonList(getBlankBlueprint());
    }
  }

  @NotNull
  private List<BlueprintInfo> getSpaceBlueprints(@NotNull String spaceKey, @NotNull IntegrationSettings settings)
    throws ConfluenceConnectionException
  {
    // Builds the web-items URL with the space key as a query parameter and runs it on the system
    // channel, reading the body as a list of map objects.
    UrlBuilder urlBuilder = new UrlBuilder(SPACE_BLUEPRINTS_RESOURCE);
    urlBuilder.addParameter("spaceKey", spaceKey);
    String url = urlBuilder.asUrlString();
    ConfluenceRequestFactory confluenceRequestFactory = new HttpConfluenceRequestFactory(MethodType.GET, url, null);
    ConfluenceResponse<List<MapObject>> response = myConnector.execute(confluenceRequestFactory, settings, AuthChannel.SYSTEM, MapObjectListHandler.FACTORY, false);
    if (!response.isOk()) {
      throw new ConfluenceConnectionException(response.getError().getMessage());
    }
    List<BlueprintInfo> blueprints = new ArrayList<>();
    boolean isBlankPagePresents = false;
    for (MapObject mapObject : response.getResponse()) {
      String blueprintId = mapObject.getString("contentBlueprintId");
      String templateId = mapObject.getString("templateId");
      ContentType contentType;
      String contentId;
      // Classification order matters: a blank page is recognised first, then any entry with a
      // template id, then a blueprint id, and anything else is skipped after a debug log.
      if (BlueprintUtils.isBlankPage(mapObject)) {
        contentType = ContentType.BLANK;
        isBlankPagePresents = true;
        contentId = blueprintId;
      } else if (isNotEmpty(templateId)) {
        contentType = ContentType.TEMPLATE;
        contentId = templateId;
      } else if (isNotEmpty(blueprintId)) {
        // Blueprints the helper rejects are left out entirely instead of being shown as a plain
        // entry.
        if (!BlueprintUtils.isBlueprintSupported(mapObject)) {
          continue;
        }
        contentType = ContentType.BLUEPRINT;
        contentId = blueprintId;
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Unknown template type: " + mapObject);
        }
        continue;
      }
      blueprints.add(new BlueprintInfo(mapObject.getString("name"), contentId, contentType));
    }
    // Guarantees exactly one blank entry in the result: the Confluence-supplied one when present,
    // otherwise the locally built one appended at the end.
    if (!isBlankPagePresents) {
      blueprints.add(getBlankBlueprint());
    }
    return blueprints;
  }

  private BlueprintInfo getBlankBlueprint() {
    // The display name is localised on each call, while the content id and the BLANK type are
    // fixed.
    return new BlueprintInfo(
      myStructurePluginHelper.getI18n().getText("s.manage.confluence.blank-blueprint-name"),
      "00000000-0000-0000-0000-000000000000",
      ContentType.BLANK
    );
  }

  @NotNull
  private Cache<String, SpaceInfo> getOrCreateSpaceCache(int confluenceId) {
    return mySpaceCache.getCache(confluenceId);
  }

  @NotNull
  private Cache<String, Map<SpacePermission, Set<String>>> getOrCreatePermissionCache(int confluenceId) {
    return myPermissionCache.getCache(confluenceId);
  }

  @NotNull
  private static Function<ReadOnlyApplicationLink, Option<ConfluenceInfo>> toConfluenceInfo(@NotNull final IntegrationSettings settings) {
    return new Function<ReadOnlyApplicationLink, Option<ConfluenceInfo>>() {
      @Override
      public Option<ConfluenceInfo> apply(ReadOnlyApplicationLink link) {
        return some(ConfluenceInfo.of(settings.getId(), link));
      }
    };
  }

  /**
   * The all-spaces cache is a single entry and cannot be refreshed per space, so it is dropped as
   * a whole, while space-info entries are invalidated only for the listed keys.
   */
  public void spacesChanged(int confluenceId, @NotNull List<String> spaces) {
    myAllSpacesCache.invalidateAll();
    for (String spaceKey : spaces) {
      getOrCreateSpaceCache(confluenceId).invalidate(spaceKey);
    }
  }

  /**
   * Visibility changes affect every user's permission sets for this instance, so the whole
   * permission cache is cleared before the space caches are refreshed.
   */
  public void spaceVisibilityChanged(int confluenceId, @NotNull List<String> spaces) {
    getOrCreatePermissionCache(confluenceId).invalidateAll();
    spacesChanged(confluenceId, spaces);
  }
  
  @NotNull
  private SpaceInfo getSpaceInfo(@NotNull MapObject result) {
    return new SpaceInfo(result.getString("id"), result.getString("key"), result.getString("name"), result.getString("home"));
  }

  /**
   * Always throws; the SpaceInfo return type exists only so callers can write it in a return
   * statement.
   */
  private SpaceInfo throwNoSpaceException(int confluenceId, @NotNull String spaceKey) throws ConfluenceConnectionException {
    throw new ConfluenceConnectionException("No space found " + myLoggingHelper.getSpaceDesc(confluenceId, spaceKey));
  }

  @NotNull
  private Set<String> getByPermission(
    @NotNull IntegrationSettings settings, @NotNull SpacePermission permission) throws ConfluenceConnectionException
  {
    UrlBuilder urlBuilder = new UrlBuilder(SPACE_RESOURCE);
    urlBuilder.addParameter("fields", "key");
    permission.getPermissions().forEach(p -> urlBuilder.addParameter("permission", p));
    ConfluenceResponse<MapObject> response = myConnector.executeGet(settings, urlBuilder.asUrlString(), AuthChannel.USER, false);
    if (!response.isOk()) {
      throw new ConfluenceConnectionException(response.getError().getMessage());
    }
    Set<String> spaceKeys = new HashSet<>();
    // Entries without a key are logged and skipped; the set also removes duplicate keys.
    for (MapObject space : response.getResponse().getObjectList("spaces")) {
      String spaceKey = space.getString("key");
      if (StringUtils.isNotEmpty(spaceKey)) {
        spaceKeys.add(spaceKey);
      } else {
        logger.warn("Empty space key", space);
      }
    }
    return spaceKeys;
  }

  /**
   * Each constant carries the Confluence permission names sent as query parameters; MODIFY matches
   * a space where the user has either modify or admin.
   */
  public static enum SpacePermission {
    VIEW(singleton("view")),
    MODIFY(asList("modify", "admin"));

    private Collection<String> myPermissions;

    SpacePermission(Collection<String> permissions) {
      myPermissions = permissions;
    }

    Collection<String> getPermissions() {
      return myPermissions;
    }
  }

  @NotNull
  public static <K, V> ImmutableMultimap<K, V> filter(@NotNull final Multimap<K, V> source, @NotNull Predicate<Entry<K, V>> predicate) {
    final Multimap<K, V> multimap = LinkedHashMultimap.create();
    for (Entry<K, V> v : source.entries()) {
      if (predicate.apply(v)) {
        multimap.put(v.getKey(), v.getValue());
      }
    }
    return ImmutableMultimap.copyOf(multimap);
  }

  /**
   * The key is ignored; every load rebuilds the full map across all configured instances.
   */
  private class AllSpacesLoader implements Loader<String, Multimap<ConfluenceInfo, SpaceInfo>> {
    @NotNull
    @Override
    public Multimap<ConfluenceInfo, SpaceInfo> load(@NotNull String key) throws Exception {
      return getAll();
    }

    private Multimap<ConfluenceInfo, SpaceInfo> getAll() {
      final Multimap<ConfluenceInfo, SpaceInfo> multimap = LinkedHashMultimap.create();
      for (final IntegrationSettings settings : mySettingsManager.getAll()) {
        final ConfluenceResponse<Iterable<SpaceInfo>> spaces = getSpaces(settings);
        // Instances whose space request fails contribute nothing, so one unreachable Confluence
        // does not stop the list for the others.
        if (!spaces.isOk()) continue;

        // Spaces are added only when the instance's application id resolves to a Confluence link;
        // flatMap is used here for its side effect of filling the multimap.
        myLinksHelper.getConfluence(settings.getApplicationId())
          .flatMap(SpaceManager.toConfluenceInfo(settings))
          .flatMap(
            confluenceInfo -> {
              multimap.putAll(confluenceInfo, spaces.getResponse());
              return some(confluenceInfo);
            }
          );
      }
      return multimap;
    }
  }

  /**
   * Called per instance id by PerInstanceCache to give each instance's permission cache a loader
   * bound to that id.
   */
  private class PermissionsLoaderFactory implements CacheLoaderFactory<String, Map<SpacePermission, Set<String>>> {
    @NotNull
    @Override
    public Loader<String, Map<SpacePermission, Set<String>>> create(int confluenceId) {
      return new PermissionsLoader(confluenceId);
    }
  }

  private class PermissionsLoader implements Loader<String, Map<SpacePermission, Set<String>>> {
    private final int myConfluenceId;

    public PermissionsLoader(int confluenceId) {
      myConfluenceId = confluenceId;
    }

    @NotNull
    @Override
    public Map<SpacePermission, Set<String>> load(@NotNull String key) throws Exception {
      // Values are fetched on the user channel, i.e. as the signed-in user, so loading for any
      // other key would store one user's permissions under another user's key.
      if (!StringUtils.equals(key, StructureAuth.getUserKey())) {
        throw new IllegalArgumentException("Current user differs from the requested one");
      }
      IntegrationSettings settings = mySettingsManager.getById(myConfluenceId);
      if (settings == null) {
        throw settingsNotFound(myConfluenceId);
      }
      // Both permission sets are loaded together with two requests, and the map is immutable; a
      // failure in either request fails the whole load.
      return ImmutableMap.of(
        SpacePermission.VIEW, getByPermission(settings, SpacePermission.VIEW),
        SpacePermission.MODIFY, getByPermission(settings, SpacePermission.MODIFY));
    }
  }

  /**
   * Supplies the per-instance space-info cache with a loader bound to that instance id.
   */
  private class SpaceInfoLoaderFactory implements CacheLoaderFactory<String, SpaceInfo> {
    @NotNull
    @Override
    public Loader<String, SpaceInfo> create(int confluenceId) {
      return new SpaceInfoLoader(confluenceId);
    }
  }

  private class SpaceInfoLoader implements Loader<String, SpaceInfo> {
    private final int myConfluenceId;

    public SpaceInfoLoader(int confluenceId) {
      myConfluenceId = confluenceId;
    }

    @NotNull
    @Override
    public SpaceInfo load(@NotNull String spaceKey) throws Exception {
      return getSpace(spaceKey);
    }

    @NotNull
    private SpaceInfo getSpace(@NotNull String spaceKey) throws ConfluenceConnectionException {
      IntegrationSettings settings = mySettingsManager.getById(myConfluenceId);
      if (settings == null) {
        throw settingsNotFound(myConfluenceId);
      }
      // Reads one space on the system channel by appending the key to the space resource path.
      ConfluenceResponse<MapObject> response = myConnector.executeGetSystem(settings, SPACE_RESOURCE + "/" + spaceKey);
      if (!response.isOk()) {
        // Both an error response and an invalid space end in an exception, so the cache never
        // holds null and get() reports the failure as null.
        return throwNoSpaceException(myConfluenceId, spaceKey);
      }
      if (isValidSpace(response.getResponse())) {
        return getSpaceInfo(response.getResponse());
      } else {
        return throwNoSpaceException(myConfluenceId, spaceKey);
      }
    }
  }

  private class ConfluenceVersionLoader implements Loader<Integer, Integer> {
    @NotNull
    @Override
    public Integer load(@NotNull Integer confluenceId) throws Exception {
      // Keyed by instance id; the version is read on the system channel and stored as a comparable
      // integer signature.
      IntegrationSettings settings = mySettingsManager.getById(confluenceId);
      if (settings == null) {
        throw settingsNotFound(confluenceId);
      }
      ConfluenceResponse<MapObject> response = myConnector.executeGet(settings, VERSION_RESOURCE, AuthChannel.SYSTEM, false);
      if (!response.isOk()) {
        throw ConfluenceConnectionException.withDisplayMessage("Cannot get confluence version: " + response.getError());
      }
      // getSpaceBlueprints compares this signature with its threshold to decide whether to request
      // blueprints at all.
      return CommonUtil.getVersionSignature(response.getResponse().getString("version"));
    }
  }
}
