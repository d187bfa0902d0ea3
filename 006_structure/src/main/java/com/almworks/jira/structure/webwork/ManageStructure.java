/*
 * Backs the structure management page: it picks which list of structures to show and gathers the
 * per-row data the page template reads. The request parameters arrive through the setters,
 * action() checks access, and then the template calls the list getters (all, recent, favorites,
 * search and so on). Each list passes through prepareInfo, which also rebuilds the product logo
 * map, so the logo lookups match only the list prepared most recently. Some values are computed
 * lazily and cached on the action instance: the full list, the background copy processes and the
 * date formatter.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.process.ProgressGauge;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.copy.StructureCopyProcess;
import com.almworks.jira.structure.extension.StructureIntegrationDetailsDecorator;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.ItemTypeAwareForestSource;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.property.StructureUsageTracker;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.compat.webresource.UrlModeBridge;
import com.almworks.structure.compat.webresource.WebResourceUrlProviderBridge;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.CollectionUtil;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.WebItem;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;
import webwork.action.ServletActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ManageStructure extends ManageStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(ManageStructure.class);

  public static final String STRUCTURE_CONTEXT_PARAM = "structure";
  public static final String STRUCTURE_ID_CONTEXT_PARAM = "structureId";

  // Levels offered in the search form, from lowest to highest.
  private static final List<PermissionLevel> PERMISSION_LEVELS =
    Arrays.asList(PermissionLevel.VIEW, PermissionLevel.EDIT, PermissionLevel.AUTOMATE, PermissionLevel.ADMIN);
  private static final String PARAMS_SEARCH_TYPE = "structure-params";
  private static final String ID_SEARCH_TYPE = "structure-id";

  private static final String VIEW_CURRENT = "current";
  private static final String VIEW_FAVORITES = "favorites";
  private static final String VIEW_MY = "my";
  private static final String VIEW_POPULAR = "popular";
  private static final String VIEW_RECENT = "recent";
  private static final String VIEW_SEARCH = "search";
  private static final String VIEW_ARCHIVED = "archived";
  private static final String VIEW_STOPPED = "stopped";
  private static final String VIEW_ALL = "all";

  // Every view name the page accepts; isViewKnown checks requested names against this list.
  private static final Collection<String> KNOWN_VIEWS = Arrays.asList(VIEW_CURRENT, VIEW_FAVORITES, VIEW_MY, VIEW_SEARCH, VIEW_POPULAR,
    VIEW_ARCHIVED, VIEW_STOPPED, VIEW_RECENT, VIEW_ALL);

  // Views that need a logged-in user; getView swaps them for the popular view for anonymous users.
  private static final Set<String> AUTHENTICATED_VIEWS = Collections.unmodifiableSet(
    new HashSet<>(Arrays.asList(VIEW_RECENT, VIEW_MY, VIEW_FAVORITES)));

  private final StructureSyncManager mySyncManager;
  private final StructureFavoriteManager myFavoriteManager;
  // License state is read once, at construction, so a license change takes effect only for action
  // instances created after it.
  private final boolean myLicensed;
  private final StatefulManager myStatefulManager;
  private final DynamicWebInterfaceManager myWebInterfaceManager;
  private final StructureRecentsManager myRecentsManager;
  private final GenerationManager myGenerationManager;
  // Null when no renderer is registered for the wiki type; getDescriptionHtml then falls back to
  // plain encoding.
  @Nullable
  private final JiraRendererPlugin myRenderer;
  private final StructurePropertyService myStructurePropertyService;
  private final DateTimeFormatterFactory myFormatterFactory;
  private final ExtensionService myExtensionService;
  private String myView = null;
  @NotNull
  private String mySearchName = "";
  @NotNull
  private String mySearchOwner = "";
  private boolean myShowArchived;
  @NotNull
  private PermissionLevel mySearchLevel = PermissionLevel.VIEW;
  private long mySearchId;
  @NotNull
  private String mySearchType = "";
  private boolean myContentOnly;
  // Replaced on every prepareInfo call and keyed by structure id.
  private Map<Long, List<ProductLogo>> myStructureProductLogos = Collections.emptyMap();
  // Null until loadBackgroundProcesses first runs; after that it is reused for the rest of the
  // request.
  private Map<Long, List<BackgroundProcessInfo>> myBackgroundProcesses;
  private Structure myCurrentStructure;
  // Cache for getAllStructures(); it is filled using whatever myShowArchived holds at the first
  // call.
  private List<StructureInfo> myAllStructures;
  private final String myImgResourceFolder;
  private final AvatarService myAvatarService;

  private DateTimeFormatter myDateFormat;

  public ManageStructure(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManagerInternals structureManager,
    StructureSyncManager syncManager, StructureLicenseManager licenseManager,
    StructureFavoriteManager favoriteManager, StatefulManager statefulManager,
    DynamicWebInterfaceManager webInterfaceManager,
    StructureRecentsManager recentsManager, GenerationManager generationManager,
    RendererManager rendererManager, StructurePropertyService structurePropertyService,
    WebResourceUrlProviderBridge urlProvider,
    ExtensionService extensionService, DateTimeFormatterFactory formatterFactory,
    AvatarService avatarService)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    mySyncManager = syncManager;
    myFavoriteManager = favoriteManager;
    myWebInterfaceManager = webInterfaceManager;
    myRecentsManager = recentsManager;
    myLicensed = licenseManager.isLicensed();
    myStatefulManager = statefulManager;
    myGenerationManager = generationManager;
    // May return null, which the field allows.
    myRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
    myExtensionService = extensionService;
    myFormatterFactory = formatterFactory;
    myStructurePropertyService = structurePropertyService;
    // Resolved once into an absolute URL for the page's image folder.
    myImgResourceFolder = urlProvider.getStaticPluginResourceUrl("com.almworks.jira.structure:page-rc", "img", UrlModeBridge.ABSOLUTE);
    myAvatarService = avatarService;
  }

  /**
   * return raw HTML, so it should be used with caution!
   * */
  @HtmlSafe
  public String formatApplicationUserWithAvatar(ApplicationUser user) {
    // An empty formatted name short-circuits, so no avatar markup is produced without a name to go
    // beside it.
    String nameHtml = formatUser(user, myHelper);
    if (nameHtml.isEmpty()) {
      return nameHtml;
    }
    // The avatar is resolved as seen by the current user; when there is no URL, only the name
    // markup is returned.
    URI avatarURL = myAvatarService.getAvatarURL(myHelper.getUser(), user, Avatar.Size.SMALL);
    if (avatarURL == null) {
      return nameHtml;
    }
    // The URL and the name HTML are inserted unescaped, so nameHtml must already be safe HTML.
    return String.format(
                    "<span class='aui-avatar aui-avatar-small'><span class='aui-avatar-inner'><img src='%s' alt=''></span></span><span>%s</span>",
                    avatarURL, nameHtml);
  }

  public String getImgResourceFolder() {
    return myImgResourceFolder;
  }

  protected String action() throws ResultException {
        // Throws ResultException before any view is chosen when the requested structure cannot be
        // accessed.
        requireStructureAccessible();
    // "contentonly" selects the result that renders only the list content instead of the full
    // page.
    return myContentOnly ? "contentonly" : SUCCESS;
  }

  public List<StructureInfo> getAllStructures() {
    // setShowArchived has to be called before the first call here; later changes to the flag do
    // not refresh the cached list.
    if (myAllStructures == null) {
      myAllStructures = getAllStructures(myShowArchived);
    }
    return myAllStructures;
  }

  private List<StructureInfo> getAllStructures(boolean includeArchived) {
    return prepareInfo(myStructureManager.getAllStructures(PermissionLevel.VIEW, includeArchived));
  }

  public List<StructureInfo> getArchivedStructures() {
    return prepareInfo(myStructureManager.getArchivedStructures(PermissionLevel.VIEW));
  }

  public List<StructureInfo> getCurrentStructure() {
    // An absent or inaccessible current structure gives an empty list rather than null.
    return myCurrentStructure == null ? Collections.<StructureInfo>emptyList() : prepareInfo(Collections.singletonList(myCurrentStructure));
  }

  public List<StructureInfo> getRecentStructures() {
    return prepareInfo(myRecentsManager.getRecentStructures(StructureAuth.getUser()));
  }

  public List<StructureInfo> getMyStructures() {
    return prepareInfo(myStructureManager.getStructuresOwnedBy(StructureAuth.getUser()));
  }

  public List<StructureInfo> getFavoriteStructures() {
    final ApplicationUser appUser = StructureAuth.getUser();
    return prepareInfo(myFavoriteManager.getFavorites(appUser, true));
  }

  public List<StructureInfo> getPopularStructures() {
    // Collectors.toMap throws IllegalStateException if the same structure appears twice in the
    // list.
    final Map<Structure, StructureInfo> infos = getAllStructures().stream()
        .collect(Collectors.toMap(StructureInfo::getStructure, Function.identity()));
    List<Structure> structures = new ArrayList<>(infos.keySet());
    // The popularity filtering and ordering come entirely from the favorite manager; this method
    // only maps the result back to the infos already built.
    structures = myFavoriteManager.filterByPopularity(structures, 2, Integer.MAX_VALUE);
    myFavoriteManager.sortByPopularity(structures, StructureAuth.getUser());
    // Any structure the manager returns that is not in the visible list is dropped by the null
    // filter.
    return structures.stream().map(infos::get).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public List<StructureInfo> getSearchedStructures() {
    // The search type has already been lowercased by setSearchType; any other value yields an
    // empty result.
    if (PARAMS_SEARCH_TYPE.equals(mySearchType)) {
      return getSearchedStructuresByParams();
    }
    if (ID_SEARCH_TYPE.equals(mySearchType)) {
      return getSearchedStructuresById();
    }
    return Collections.emptyList();
  }

  public List<StructureInfo> getStoppedStructures() {
    return getAllStructures().stream().filter(this::isStopped).collect(Collectors.toList());
  }

  private List<StructureInfo> prepareInfo(List<Structure> structures) {
    // Calling this overwrites the logo map, so getStructureProductLogos finds logos only for the
    // structures of the latest call and returns an empty list for the rest.
    myStructureProductLogos = ProductLogoCollector.collectLogos(myExtensionService.getIntegrationDetailsProviders().get(), structures);
    return structures.stream().map(StructureInfo::new).collect(Collectors.toList());
  }

  public List<StructureInfo> getSearchedStructuresById() {
    // Zero means no id was given or the parameter did not parse, and negative ids are rejected the
    // same way.
    if (mySearchId <= 0) {
      return Collections.emptyList();
    }
    try {
      final Structure s = myStructureManager.getStructure(mySearchId, PermissionLevel.VIEW);
      return prepareInfo(Collections.singletonList(s));
    } catch (StructureException ignore) {
      return Collections.emptyList();
    }
  }

  public List<StructureInfo> getSearchedStructuresByParams() {
    // The owner filter needs both a non-empty owner name and the user picker permission; without
    // the permission the owner field is ignored.
    final boolean filterByOwner = !mySearchOwner.isEmpty() && hasUserPickerPermission();
    final boolean filterByName = !mySearchName.isEmpty();

    Iterable<StructureInfo> structures = getAllStructures();
    if (filterByOwner) {
      // If the lookup fails, or the name matches no user, the owner filter is skipped and every
      // owner passes.
      try {
        final ApplicationUser user = myHelper.getUserManager().getUserByName(mySearchOwner);
        if (user != null) {
          final String userKey = StructureUtil.getUserKey(user);
          structures = new La<StructureInfo, Boolean>() {
            @Override
            public Boolean la(StructureInfo bean) {
              final ApplicationUser owner = bean.getOwner();
              // Users are compared by user key, and structures without an owner never match.
              return owner != null && Objects.equals(userKey, StructureUtil.getUserKey(owner));
            }
          }.filterIterable(structures);
        }
      } catch (Exception ignore) {
      }
    }
    if (filterByName) {
      structures = new La<StructureInfo, Boolean>() {
        @Override
        public Boolean la(StructureInfo bean) {
            // Case-insensitive substring match: searching "plan" matches "Release Planning".
            return StringUtils.containsIgnoreCase(bean.getName(), mySearchName);
        }
      }.filterIterable(structures);
    }
    structures = new La<StructureInfo, Boolean>() {
      @Override
      public Boolean la(StructureInfo bean) {
        // Always applied: with the default VIEW level it keeps every structure the user can view,
        // and with ADMIN only those the user can administer.
        return getStructureAccessLevel(bean).includes(mySearchLevel);
      }
    }.filterIterable(structures);
    return CollectionUtil.toList(structures);
  }

  public int getPopularity(@Nullable StructureInfo s) {
    if (s == null) {
      return 0;
    }
    return myFavoriteManager.getPopularity(s.getId());    
  }

  public List<SyncInstanceInfo> getSynchronizers(StructureInfo s) {
    if (s == null) {
      return Collections.emptyList();
    }
    // Each installed synchronizer of the structure is wrapped for display; a null structure gives
    // an empty list.
    return mySyncManager.getInstalledSynchronizersForStructure(s.getId()).stream().map(SyncInstanceInfo::new).collect(Collectors.toList());
  }

  public String getAdditionalDescriptionInOneString(SyncInstanceInfo instance) {
    StringBuilder r = new StringBuilder();
    // Detail lines are joined with "; ", for example ["a", "b"] becomes "a; b", and the joined
    // text is HTML-encoded as a whole.
    List<String> lines = getSyncInstanceDetails(instance);
    for (String line : lines) {
      if (r.length() > 0)
        r.append("; ");
      r.append(line);
    }
    return htmlEncode(r.toString());
  }

  public boolean isFavorite(StructureInfo structure) {
    return myFavoriteManager.isFavorite(structure.getId(), StructureAuth.getUser());
  }

  public boolean isStopped(StructureInfo structure) {
    // A structure counts as stopped when generation of its unsecured forest spec is blocked.
    return myGenerationManager.isBlocked(ForestSpec.unsecuredStructure(structure.getId()));
  }

  public PermissionLevel getStructureAccessLevel(StructureInfo structureInfo) {
    return getAccessLevel(structureInfo.getStructure());
  }

  public boolean canAdminStructure(StructureInfo structureInfo) {
    return canAdmin(structureInfo.getStructure());
  }

  public List<ProductLogo> getStructureProductLogos(StructureInfo structureInfo) {
    return myStructureProductLogos.getOrDefault(structureInfo.getId(), Collections.emptyList());
  }

  public String getLastOpen(long structureId) {
    // Returns an empty string when no usage time has been recorded for the structure.
    Instant instant = StructureUsageTracker.getLastTouchedTime(myStructurePropertyService, structureId);
    if (instant == null) {
      return "";
    }
    DateTimeFormatter dateFormat = myDateFormat;
    if (dateFormat == null) {
      // The formatter is built on first use for the logged-in user with date-only style, then
      // cached on this instance.
      dateFormat = myFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE);
      myDateFormat = dateFormat;
    }
    Date date = new Date(instant.toEpochMilli());
    return dateFormat.format(date);
  }
  public boolean isStructureManuallyAdjusted(long structureId) {
    return ManualAdjustmentService.isEnabledForStructure(myStructurePropertyService, structureId);
  }

  @Override
  public boolean canAdmin(Structure s) {
    // Without a valid license nobody can administer from this page, whatever their permission.
    return myLicensed && super.canAdmin(s);
  }

  @Override
  public boolean isAllowedToCreateNewStructures() {
    return myLicensed && super.isAllowedToCreateNewStructures();
  }

  public boolean isLicenseInvalid() {
    return !myLicensed;
  }

  @NotNull
  public List<BackgroundProcessInfo> getBackgroundProcesses(StructureInfo structure) {
    if (structure == null) {
      return Collections.emptyList();
    }
    // Loads all processes on the first call only, then answers each row from the cached map.
    loadBackgroundProcesses();
    final List<BackgroundProcessInfo> infos = myBackgroundProcesses.get(structure.getId());
    if (infos == null) {
      return Collections.emptyList();
    }
    return infos;
  }

  private void loadBackgroundProcesses() {
    if (myBackgroundProcesses != null) {
      return;
    }
    myBackgroundProcesses = new HashMap<>();

    final Map<Long,StructureCopyProcess> processes =
      myStatefulManager.getAccessibleStates(StructureCopyProcess.class, true);
    for (Map.Entry<Long,StructureCopyProcess> e : processes.entrySet()) {
      StructureCopyProcess process = e.getValue();
      long structureId = process.getSourceStructureId();
      // Several copies of one structure end up in the same list under its id.
      List<BackgroundProcessInfo> list = myBackgroundProcesses.computeIfAbsent(structureId, k -> new ArrayList<>(4));
      list.add(new CopyProcessInfo(e.getKey(), process));
    }
  }

  @NotNull
  public String getView() {
    String result = myView;
    // With no explicit view: a current structure gives "current", otherwise a logged-in user gets
    // "recent" and an anonymous user gets "all".
    if (result == null) {
      if (myCurrentStructure != null)
        return VIEW_CURRENT;
      else if (myHelper.isAuthenticated())
        return VIEW_RECENT;
      else
        return VIEW_ALL;
    }
    // An explicit "current" without a loaded structure falls back to "recent", and for an
    // anonymous user that then becomes "popular" on the next check.
    if (VIEW_CURRENT.equals(result) && myCurrentStructure == null)
      result = VIEW_RECENT;
    if (AUTHENTICATED_VIEWS.contains(result) && !myHelper.isAuthenticated())
      return VIEW_POPULAR;
    return result;
  }

  public boolean isViewKnown(String view) {
    return KNOWN_VIEWS.contains(view);
  }

  public void setId(String structureId) {
    try {
     // A non-numeric id, or a structure that cannot be loaded at VIEW level, leaves the current
     // structure as it was (null if never set).
     long strId = Long.parseLong(structureId);
     myCurrentStructure = myStructureManager.getStructure(strId, PermissionLevel.VIEW);
    } catch (NumberFormatException | StructureException e) {
      // ignore
    }
  }

  public void setView(String view) {
    // Null is ignored, so the view chosen so far is kept.
    if (view != null) {
      myView = view;
    }
  }

  public boolean hasUserPickerPermission() {
    return hasPermission(9 + 18);
  }

  public List<PermissionLevel> getLevels() {
    return PERMISSION_LEVELS;
  }

  public String getSearchName() {
    return mySearchName;
  }

  public void setSearchName(String searchName) {
    // Null is normalized so the field stays non-null as its annotation requires.
    mySearchName = StructureUtil.nn(searchName);
  }

  public String getSearchOwner() {
    return mySearchOwner;
  }

  public void setSearchOwner(String searchOwner) {
    mySearchOwner = StructureUtil.nn(searchOwner);
  }

  public boolean isShowArchived() {
    return myShowArchived;
  }

  public void setShowArchived(boolean showArchived) {
    myShowArchived = showArchived;
  }

  public String getSearchType() {
    return mySearchType;
  }

  public void setSearchType(String searchType) {
    // Lowercased with the root locale, so "Structure-ID" still matches the id search type.
    this.mySearchType = StructureUtil.nn(searchType).toLowerCase(Locale.ROOT);
  }

  public PermissionLevel getLevel() {
    return mySearchLevel;
  }

  public void setSearchLevel(String searchLevel) {
    // A missing or unparsable value falls back to VIEW's serial.
    int serial = StructureUtil.iv(searchLevel, PermissionLevel.VIEW.getSerial());
    mySearchLevel = PermissionLevel.fromSerial(serial);
    // Any level below VIEW is raised to VIEW, so the search never lists structures the user cannot
    // see.
    if (!mySearchLevel.includes(PermissionLevel.VIEW)) {
      mySearchLevel = PermissionLevel.VIEW;
    }
  }

  public boolean isContentOnly() {
    return myContentOnly;
  }

  public void setContentOnly(boolean contentOnly) {
    this.myContentOnly = contentOnly;
  }

  @NotNull
  public String getSearchId() {
    // Zero, meaning no id, is shown as an empty field rather than "0".
    return mySearchId == 0 ? "" : "" + mySearchId;
  }

  public void setSearchId(String searchId) {
    // A value that cannot be parsed becomes 0, which getSearchedStructuresById treats as no
    // search.
    this.mySearchId = StructureUtil.lv(searchId, 0);
  }

  // Row-level description of a background job attached to a structure, shown on the management
  // page.
  public static interface BackgroundProcessInfo {
    BackgroundProcessStatus getStatus();

    String getDescription();

    String getStatusLine();

    String getDetailsUrl();
  }

  public enum BackgroundProcessStatus {
    WAITING("waiting"),
    RUNNING("running"),
    FAILED("failed")
    ;

    private final String myI18nKey;

    BackgroundProcessStatus(String i18nKey) {
      // The stored value is the full message key, for example RUNNING becomes
      // "s.manage.background.status.running.title".
      myI18nKey = "s.manage.background.status." + i18nKey + ".title";
    }

    String getI18nKey() {
      return myI18nKey;
    }
  }

  // Adapts a structure copy process to the background process row, using this action's getText for
  // messages.
  private class CopyProcessInfo implements BackgroundProcessInfo {
    private final Long myProcessId;
    private final StructureCopyProcess myProcess;

    public CopyProcessInfo(Long processId, StructureCopyProcess process) {
      myProcessId = processId;
      myProcess = process;
    }

    @Override
    public BackgroundProcessStatus getStatus() {
      switch (myProcess.getStatus()) {
      // Queued and running copies are both shown as running, and statuses not listed here are
      // shown as failed.
      case QUEUED:
      case RUNNING: return BackgroundProcessStatus.RUNNING;
      case SUCCESS: return BackgroundProcessStatus.WAITING;
      case FAILED: return BackgroundProcessStatus.FAILED;
      default: return BackgroundProcessStatus.FAILED;
      }
    }

    @Override
    public String getDescription() {
      return getText("s.manage.background.copying.description");
    }

    @Override
    public String getStatusLine() {
      int percent = 0;
      final ProgressGauge progress = myProcess.getProgress();
      if (progress != null) {
        // Negative progress is clamped to 0, and a process without a gauge shows 0 percent.
        percent = Math.max(0, progress.getPercentComplete());
      }
      return getText(getStatus().getI18nKey(), percent);
    }

    @Override
    public String getDetailsUrl() {
      // The process id is added as a query parameter only when it is present.
      return "/secure/StructureCopy.jspa" + (myProcessId == null ? "" : "?processId=" + myProcessId);
    }
  }

  public StructureActions getStructureManageActions(StructureInfo structureInfo) {
    // Context parameters come from the current servlet request, and the structure and its id are
    // added so web item conditions and URLs can refer to them.
    final JiraHelper helper = new JiraHelper(ServletActionContext.getRequest());
    final Map<String, Object> contextParams = helper.getContextParams();
    contextParams.put(STRUCTURE_CONTEXT_PARAM, structureInfo.getStructure());
    contextParams.put(STRUCTURE_ID_CONTEXT_PARAM, structureInfo.getId());
    return StructureActions.fromIterable(myWebInterfaceManager.getDisplayableWebItems("ws-manage-structure-actions", contextParams));
  }

  public int getEffectorsCount(StructureInfo structure) {
    try {
      // The cast requires the injected manager to be the internal implementation; forest access
      // here skips permission checks.
      final StructureManagerInternals smi = (StructureManagerInternals) myStructureManager;
      final ForestSource fs = smi.getForestSourceNoAccessCheck(structure.getId());
      // Forest sources without item type information report zero effectors.
      return fs instanceof ItemTypeAwareForestSource ? 
        ((ItemTypeAwareForestSource) fs).getRowsByItemType("com.almworks.jira.structure:type-effector").size() : 0;
    } catch (StructureException e) {
      // Load failures are logged and counted as zero so one broken structure does not break the
      // page.
      logger.warn("Cannot get effectors count of structure " + structure.getStructure(), e);
      return 0;
    }
  }

  @HtmlSafe
  public String getDescriptionHtml(String description) {
    // Without a wiki renderer, the description is HTML-encoded and shown as plain text.
    return myRenderer != null ? myRenderer.render(description, null) : Util.htmlEncode(description);
  }

  // Pairs an integrating product's logo with the set of structure ids that product integrates
  // with.
  private static class ProductLogoCollector {
    private final String myProductId;
    private final ProductLogo myLogo;
    private final LongSet myIntegratedStructures;

    private ProductLogoCollector(String productId, ProductLogo logo, LongSet integratedStructures) {
      myProductId = productId;
      myLogo = logo;
      myIntegratedStructures = integratedStructures;
    }

    private String getProductId() {
      return myProductId;
    }

    public static Map<Long, List<ProductLogo>> collectLogos(Map<String,StructureIntegrationDetailsDecorator> providers,
      List<Structure> structures)
    {
      // Ids are collected once so each provider is asked about the whole batch in a single call.
      final LongOpenHashSet structureIds = new LongOpenHashSet();
      structures.forEach(s -> structureIds.add(s.getId()));
      final List<ProductLogoCollector> products = new ArrayList<>();
      for (Map.Entry<String, StructureIntegrationDetailsDecorator> entry : providers.entrySet()) {
        final StructureIntegrationDetailsDecorator integration = entry.getValue();
        final String logoUrl = integration.getProductIconUrl();
        // Providers with no icon URL, or with no integrated structures in the batch, contribute no
        // logo.
        if (logoUrl == null) continue;
        final String productName = integration.getPluginName();
        final LongSet integrated = integration.selectIntegratedStructures(structureIds);
        if (integrated == null || integrated.isEmpty()) continue;
        products.add(new ProductLogoCollector(entry.getKey(), new ProductLogo(productName, logoUrl), integrated));
      }
      // Sorting by provider key fixes the logo order: if providers "b" and "a" both integrate
      // structure 5, its list is [a's logo, b's logo].
      products.sort(Comparator.comparing(ProductLogoCollector::getProductId));
      HashMap<Long, List<ProductLogo>> result = new HashMap<>();
      for (Structure structure : structures) {
        List<ProductLogo> logos = products.stream()
          .filter(p -> p.myIntegratedStructures.contains(structure.getId()))
          .map(p -> p.myLogo)
          .collect(Collectors.toList());
        // Every input structure gets an entry, possibly an empty unmodifiable list.
        result.put(structure.getId(), Collections.unmodifiableList(logos));
      }
      return result;
    }
  }

  // Splits the manage-structure web items into the configure action and all the others.
  public static class StructureActions {
    private final WebItem myConfigureAction;
    private final List<WebItem> myOtherActions;

    private StructureActions(WebItem configureAction, List<WebItem> otherActions) {
      myConfigureAction = configureAction;
      myOtherActions = otherActions;
    }

    public WebItem getConfigureAction() {
      return myConfigureAction;
    }

    public List<WebItem> getOtherActions() {
      return myOtherActions;
    }

    public static StructureActions fromIterable(Iterable<WebItem> items) {
      WebItem configure = null;
      ArrayList<WebItem> other = new ArrayList<>();
      for (WebItem item : items) {
        // Only the first item with the configure id is taken as the configure action; a second one
        // goes to the other list, and configure stays null when none is present.
        if ("wi-manage-structure-configure".equals(item.getId()) && configure == null) {
          configure = item;
        } else {
          other.add(item);
        }
      }
      return new StructureActions(configure, Collections.unmodifiableList(other));
    }
  }
}
