/*
 * Backs the structure management page: it lists structures in several views (current, recent,
 * favorites, owned, popular, search, archived, stopped, all) and supplies per-row data to the page
 * template. Request parameters arrive through the setters, which fill fields; action() checks
 * access and picks the result name, and the template then calls getView and the get*Structures
 * lists. Every list passes through collectInfo, which wraps each Structure in a StructureInfo
 * carrying product logos from integration providers. The all-structures list, the date formatter
 * and the background copy processes are cached per action instance on first use, so setters that
 * affect them must run before those getters.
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
import com.almworks.jira.structure.api.sync.SyncInstance;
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
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;
import webwork.action.ServletActionContext;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class ManageStructure extends ManageStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(ManageStructure.class);
  public static final String STRUCTURE_CONTEXT_PARAM = "structure";
  // getLevels returns this list itself, so this order is the order the template receives.
  private static final List<PermissionLevel> PERMISSION_LEVELS =
    Arrays.asList(PermissionLevel.VIEW, PermissionLevel.EDIT, PermissionLevel.AUTOMATE, PermissionLevel.ADMIN);

  // Compared with mySearchType, which setSearchType lowercases; an input such as "Structure-ID"
  // therefore matches this constant.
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

  // Only isViewKnown consults this list; getView passes an unrecognised view through unchanged.
  private static final Collection<String> KNOWN_VIEWS =
    Arrays.asList(VIEW_CURRENT, VIEW_FAVORITES, VIEW_MY, VIEW_SEARCH, VIEW_POPULAR, VIEW_ARCHIVED, VIEW_STOPPED,
        VIEW_RECENT, VIEW_ALL);

  // Views that need a signed-in user; getView swaps them for the popular view when the user is
  // anonymous.
  private static final Set<String> AUTHENTICATED_VIEWS =
    Collections.unmodifiableSet(new HashSet<>(Arrays.asList(VIEW_RECENT, VIEW_MY, VIEW_FAVORITES)));
  
  private final StructureSyncManager mySyncManager;
  private final StructureFavoriteManager myFavoriteManager;

  // Read once at construction; canAdmin and isAllowedToCreateNewStructures are both false while
  // this is false.
  private final boolean myLicensed;
  private final StatefulManager myStatefulManager;
  private final DynamicWebInterfaceManager myWebInterfaceManager;
  private final StructureRecentsManager myRecentsManager;
  private final GenerationManager myGenerationManager;
  // May be null; getDescriptionHtml then falls back to HTML-encoding the description.
  @Nullable
  private final JiraRendererPlugin myRenderer;
  private final StructurePropertyService myStructurePropertyService;
  private DateTimeFormatterFactory myFormatterFactory;
  private final ExtensionService myExtensionService;

  // Null means no view was requested; setView never writes null, so getView then chooses a
  // default.
  private String myView = null;

  @NotNull
  private String mySearchName = "";
  @NotNull
  private String mySearchOwner = "";

  private boolean myShowArchived;

  @NotNull()
  private PermissionLevel mySearchLevel = PermissionLevel.VIEW;
  // Zero means no id search; getSearchId renders it as an empty string, and
  // getSearchedStructuresById only looks up positive ids.
  private long mySearchId;
  @NotNull
  private String mySearchType = "";
  private boolean myContentOnly;

  // Null until loadBackgroundProcesses first runs; afterwards it maps source structure id to its
  // copy processes for the rest of the request.
  private Map<Long, List<BackgroundProcessInfo>> myBackgroundProcesses;

  // Per-row view of a structure for the template; access level and admin rights are delegated back
  // to the owning action, so they follow its license gating.
  public static class StructureInfo {
    private final ManageStructure myAction;
    private final Structure myStructure;
    private final List<ProductLogo> myProductLogos;

    public StructureInfo(ManageStructure action, Structure structure, List<ProductLogo> productLogos) {
      myAction = action;
      myStructure = structure;
      myProductLogos = Collections.unmodifiableList(productLogos);
    }

    public Structure getStructure() {
      return myStructure;
    }

    public long getId() {
      return myStructure.getId();
    }

    public String getName() {
      return myStructure.getName();
    }

    public boolean isArchived() {
      return myStructure.isArchived();
    }

    public String getDescription() {
      return myStructure.getDescription();
    }

    public ApplicationUser getOwner() {
      return myStructure.getOwner();
    }

    public PermissionLevel getAccessLevel() {
      return myAction.getAccessLevel(myStructure);
    }

    public List<ProductLogo> getProductLogos() {
      return myProductLogos;
    }

    public boolean canAdmin() {
      return myAction.canAdmin(myStructure);
    }
  }

  // Set by setId only when the id parses and the structure is viewable; getView and
  // getCurrentStructure treat null as "no current structure".
  private Structure myCurrentStructure;
  // Cache for getAllStructures(); it is filled with the value of myShowArchived at the moment of
  // the first call.
  private List<StructureInfo> myAllStructures;

  private final String myImgResourceFolder;
  private final AvatarService myAvatarService;
  // Built lazily by getLastOpen and reused for every row of the page.
  private DateTimeFormatter myDateFormat;

  public ManageStructure(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManagerInternals structureManager,
    StructureSyncManager syncManager, StructureLicenseManager licenseManager,
    StructureFavoriteManager favoriteManager, StatefulManager statefulManager,
    DynamicWebInterfaceManager webInterfaceManager, StructureRecentsManager recentsManager,
    GenerationManager generationManager, RendererManager rendererManager,
    StructurePropertyService structurePropertyService, WebResourceUrlProvider urlProvider, 
    ExtensionService extensionService, DateTimeFormatterFactory formatterFactory, AvatarService avatarService)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    mySyncManager = syncManager;
    myFavoriteManager = favoriteManager;
    myWebInterfaceManager = webInterfaceManager;
    myRecentsManager = recentsManager;

    myLicensed = licenseManager.isLicensed();

    myStatefulManager = statefulManager;
    myGenerationManager = generationManager;
    myRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
    myExtensionService = extensionService;
    myFormatterFactory = formatterFactory;
    myStructurePropertyService = structurePropertyService;
    // Absolute URL of the plugin's static image folder, exposed to the template through
    // getImgResourceFolder.
    myImgResourceFolder = urlProvider.getStaticPluginResourceUrl("com.almworks.jira.structure:page-rc", "img", UrlMode.ABSOLUTE);
    myAvatarService = avatarService;
  }

  @HtmlSafe
  public String formatApplicationUserWithAvatar(ApplicationUser user) {
    // An empty formatted name is returned as is, with no avatar markup around it.
    String nameHtml = formatUser(user, myHelper);
    if (nameHtml.isEmpty())
      return nameHtml;
    // The avatar is resolved as seen by the current viewer; without a URL only the name markup is
    // returned.
    URI avatarURL = myAvatarService.getAvatarURL(myHelper.getUser(), user, Avatar.Size.SMALL);
    if (avatarURL == null)
      return nameHtml;
    return String.format("<span class='aui-avatar aui-avatar-small'><span class='aui-avatar-inner'><img src='%s' alt=''></span></span><span>%s</span>",
        avatarURL, nameHtml);
  }

  public String getImgResourceFolder() {
    return myImgResourceFolder;
  }

  // The access check runs first; if it throws ResultException, neither result name is returned.
  // The content-only flag selects the "contentonly" result instead of SUCCESS.
  protected String action() throws ResultException {
    requireStructureAccessible();
    return myContentOnly ? "contentonly" : SUCCESS;
  }

  // Later changes to myShowArchived do not affect the cached list.
  public List<StructureInfo> getAllStructures() {
    if (myAllStructures == null) {
      myAllStructures = getAllStructures(myShowArchived);
    }
    return myAllStructures;
  }

  private List<StructureInfo> getAllStructures(boolean includeArchived) {
    return collectInfo(myStructureManager.getAllStructures(PermissionLevel.VIEW, includeArchived));
  }

  public List<StructureInfo> getArchivedStructures() {
    return collectInfo(myStructureManager.getArchivedStructures(PermissionLevel.VIEW));
  }

  public List<StructureInfo> getCurrentStructure() {
    // Wraps the single current structure, or yields an empty list when setId did not resolve one.
    return myCurrentStructure == null ? Collections.emptyList() : collectInfo(Collections.singletonList(myCurrentStructure));
  }

  public List<StructureInfo> getRecentStructures() {
    return collectInfo(myRecentsManager.getRecentStructures(StructureAuth.getUser()));
  }

  public List<StructureInfo> getMyStructures() {
    return collectInfo(myStructureManager.getStructuresOwnedBy(StructureAuth.getUser()));
  }

  public List<StructureInfo> getFavoriteStructures() {
    ApplicationUser appUser = StructureAuth.getUser();
    return collectInfo(myFavoriteManager.getFavorites(appUser, true));
  }

  public List<StructureInfo> getPopularStructures() {
    // Indexes the already built rows by Structure so the popularity-ordered list can be mapped
    // back without a second collectInfo pass; this relies on each Structure appearing once.
    Map<Structure, StructureInfo> infos = getAllStructures().stream()
      .collect(Collectors.toMap(info -> info.myStructure, Function.identity()));
    List<Structure> structures = new ArrayList<>(infos.keySet());
    // Starts from getAllStructures, so the popular view honours the show-archived flag; the
    // provider filters and then sorts the list for the current user.
    structures = myFavoriteManager.filterByPopularity(structures, 2, Integer.MAX_VALUE);
    myFavoriteManager.sortByPopularity(structures, StructureAuth.getUser());
    // Any structure the provider returns that was not among the input rows is dropped by the null
    // filter.
    return structures.stream().map(infos::get)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  public List<StructureInfo> getSearchedStructures() {
    // Any other search type, including the empty default, yields no results.
    if (PARAMS_SEARCH_TYPE.equals(mySearchType)) {
      return getSearchedStructuresByParams();
    } else if (ID_SEARCH_TYPE.equals(mySearchType)) {
      return getSearchedStructuresById();
    } else {
      return Collections.emptyList();
    }
  }

  public List<StructureInfo> getStoppedStructures() {
    // Keeps only rows whose forest generation is blocked, taken from the cached all-structures
    // list.
    return getAllStructures().stream().filter(this::isStopped).collect(Collectors.toList());
  }

  private List<StructureInfo> collectInfo(List<Structure> structures) {
    // Logos are computed in one pass for the whole list; structures with no entry get an empty
    // list, and the input order is kept.
    Map<Structure, List<ProductLogo>> productLogos = ProductLogoCollector.collectLogos(myExtensionService.getIntegrationDetailsProviders().get(),
      structures);
    ArrayList<StructureInfo> infos = new ArrayList<>();
    for (Structure structure : structures) {
      List<ProductLogo> logos = productLogos.get(structure);
      infos.add(new StructureInfo(this, structure, logos != null ? logos : Collections.emptyList()));
    }
    return infos;
  }

  public List<StructureInfo> getSearchedStructuresById() {
    // The lookup asks for VIEW access; a structure that is missing or not viewable raises
    // StructureException, which yields an empty result.
    if (mySearchId <= 0) {
      return Collections.emptyList();
    } else {
      try {
        Structure s = myStructureManager.getStructure(mySearchId, PermissionLevel.VIEW);
        return collectInfo(Collections.singletonList(s));
      } catch (StructureException ignore) {
        return Collections.emptyList();
      }
    }
  }

  public List<StructureInfo> getSearchedStructuresByParams() {
    // The owner filter is applied only when an owner name was given and the user holds the user
    // picker permission.
    final boolean filterByOwner = !mySearchOwner.isEmpty() && hasUserPickerPermission();
    boolean filterByName = !mySearchName.isEmpty();

    // Filters wrap this iterable lazily and combine as an intersection; nothing is evaluated until
    // CollectionUtil.toList at the end.
    Iterable<StructureInfo> structures = getAllStructures();
    if (filterByOwner) {
      try {
        // If no user has that name, or the lookup throws, the owner filter is skipped and the
        // results are not narrowed by owner.
        ApplicationUser user = myHelper.getUserManager().getUserByName(mySearchOwner);
        if (user != null) {
          final String userKey = StructureUtil.getUserKey(user);
          structures = new La<StructureInfo, Boolean>() {
            @Override
            public Boolean la(StructureInfo bean) {
              ApplicationUser owner = bean.getOwner();
              // Owners are compared by user key, so a row without an owner never matches.
              return owner != null && Objects.equals(userKey, StructureUtil.getUserKey(owner));
            }
          }.filterIterable(structures);
        }
      } catch (Exception ignored) {
      }
    }
    if (filterByName) {
      structures = new La<StructureInfo, Boolean>() {
        @Override
        public Boolean la(StructureInfo bean) {
          // Case-insensitive substring match; a search for "road" matches a structure named
          // "Roadmap".
          return StringUtils.containsIgnoreCase(bean.getName(), mySearchName);
        }
      }.filterIterable(structures);
    }
    return CollectionUtil.toList(structures);
  }

  public int getPopularity(@Nullable StructureInfo s) {
    // A null row counts as popularity 0.
    if (s == null) {
      return 0;
    }
    return myFavoriteManager.getPopularity(s.getId());
  }

  public List<SyncInstance> getSynchronizers(StructureInfo s) {
    if (s == null) {
      return Collections.emptyList();
    }
    return mySyncManager.getInstalledSynchronizersForStructure(s.getId());
  }

  public String getAdditionalDescriptionInOneString(SyncInstance instance) {
    // Detail lines are joined with "; " before encoding, so ["a", "b"] becomes "a; b", and an
    // empty list gives "".
    StringBuilder r = new StringBuilder();
    List<String> lines = getSyncInstanceDetails(instance);
    for (String line : lines) {
      if (r.length() > 0) {
        r.append("; ");
      }
      r.append(line);
    }
    return htmlEncode(r.toString());
  }

  public boolean isFavorite(StructureInfo structure) {
    return myFavoriteManager.isFavorite(structure.getId(), StructureAuth.getUser());
  }

  public boolean isStopped(StructureInfo structure) {
    // A structure counts as stopped when the generation manager reports its structure forest spec
    // as blocked.
    return myGenerationManager.isBlocked(ForestSpec.unsecuredStructure(structure.getId()));
  }

  public String getLastOpen(long structureId) {
    Instant instant = StructureUsageTracker.getLastTouchedTime(myStructurePropertyService, structureId);
    // A structure with no recorded last-open time shows an empty string.
    if (instant == null)
      return "";
    DateTimeFormatter dateFormat = myDateFormat;
    if (dateFormat == null) {
      // The formatter uses the logged-in user's date-only style and is cached in myDateFormat for
      // later rows.
      dateFormat = myFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE);
      myDateFormat = dateFormat;
    }
    Date date = new Date(instant.toEpochMilli());
    return dateFormat.format(date);
  }

  public boolean isStructureManuallyAdjusted(long structureId) {
    return ManualAdjustmentService.isEnabledForStructure(myStructurePropertyService,
        structureId);
  }

  @Override
  public boolean canAdmin(Structure s) {
    // Admin rights require both a valid license and the inherited permission check.
    return myLicensed && super.canAdmin(s);
  }

  @Override
  public boolean isAllowedToCreateNewStructures() {
    return myLicensed && super.isAllowedToCreateNewStructures();
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean isLicenseInvalid() {
    return !myLicensed;
  }

  public enum BackgroundProcessStatus {
    WAITING("waiting"), RUNNING("running"), FAILED("failed");

    private final String myI18nKey;

    BackgroundProcessStatus(String i18nKey) {
      // The key is derived from the constructor argument; RUNNING gives
      // "s.manage.background.status.running.title".
      myI18nKey = "s.manage.background.status." + i18nKey + ".title";
    }

    String getI18nKey() {
      return myI18nKey;
    }
  }

  public interface BackgroundProcessInfo {
    BackgroundProcessStatus getStatus();

    String getDescription();

    String getStatusLine();

    String getDetailsUrl();
  }

  @NotNull
  public List<BackgroundProcessInfo> getBackgroundProcesses(StructureInfo structure) {
    if (structure == null) {
      return Collections.emptyList();
    }
    loadBackgroundProcesses();
    List<BackgroundProcessInfo> infos = myBackgroundProcesses.get(structure.getId());
    if (infos == null) {
      return Collections.emptyList();
    }
    return infos;
  }

  /**
   * Lazily groups the accessible structure copy processes by source structure id.
   */
  private void loadBackgroundProcesses() {
    if (myBackgroundProcesses != null) {
      return;
    }

    myBackgroundProcesses = new HashMap<>();

    // The map is keyed by process id; each process is grouped under the structure it copies from.
    Map<Long, StructureCopyProcess> processes = myStatefulManager.getAccessibleStates(StructureCopyProcess.class, true);
    for (Map.Entry<Long, StructureCopyProcess> e : processes.entrySet()) {
      StructureCopyProcess process = e.getValue();
      long structureId = process.getSourceStructureId();
      List<BackgroundProcessInfo> list = myBackgroundProcesses.computeIfAbsent(structureId, k -> new ArrayList<>(4));
      list.add(new CopyProcessInfo(e.getKey(), process));
    }
  }

  // Adapts a structure copy process to the generic background-process row shown on the page.
  private class CopyProcessInfo implements BackgroundProcessInfo {
    private final Long myProcessId;
    private final StructureCopyProcess myProcess;

    public CopyProcessInfo(Long processId, StructureCopyProcess process) {
      myProcessId = processId;
      myProcess = process;
    }

    @Override
    public BackgroundProcessStatus getStatus() {
      // Queued and running copies both show as running, a successful copy shows as waiting, and a
      // failed one as failed.
      switch (myProcess.getStatus()) {
      case QUEUED:
      case RUNNING:
        return BackgroundProcessStatus.RUNNING;
      case SUCCESS:
        return BackgroundProcessStatus.WAITING;
      case FAILED:
        return BackgroundProcessStatus.FAILED;
      }

      // Any status the switch does not return for falls through to FAILED.
      return BackgroundProcessStatus.FAILED;
    }

    @Override
    public String getDescription() {
      return getText("s.manage.background.copying.description");
    }

    @Override
    public String getStatusLine() {
      int percent = 0;
      ProgressGauge progress = myProcess.getProgress();
      // With no progress gauge the percentage is 0, and negative values are raised to 0, so -1
      // becomes 0 before it is passed to the status message.
      if (progress != null) {
        percent = Math.max(0, progress.getPercentComplete());
      }
      return getText(getStatus().getI18nKey(), percent);
    }

    @Override
    public String getDetailsUrl() {
      // A process id of 42 gives "/secure/StructureCopy.jspa?processId=42"; a null id gives the
      // bare page path.
      return "/secure/StructureCopy.jspa" + (myProcessId == null ? "" : "?processId=" + myProcessId);
    }
  }

  /**
   * @return the view to show; falls back to a default when none or an unavailable one was requested.
   */
  @NotNull
  public String getView() {
    // With no requested view: current structure, then recent for signed-in users, otherwise all. A
    // requested "current" without a current structure becomes "recent", which an anonymous user
    // then sees as "popular".
    String result = myView;
    if (result == null) {
      if (myCurrentStructure != null) {
        return VIEW_CURRENT;
      } else if (myHelper.isAuthenticated()) {
        return VIEW_RECENT;
      } else {
        return VIEW_ALL;
      }
    } else {
      if (VIEW_CURRENT.equals(result) && myCurrentStructure == null) {
        result = VIEW_RECENT;
      }

      if (AUTHENTICATED_VIEWS.contains(result) && !myHelper.isAuthenticated()) {
        return VIEW_POPULAR;
      }
      return result;
    }
  }

  public boolean isViewKnown(String view) {
    return KNOWN_VIEWS.contains(view);
  }

  public void setId(String structureId) {
    try {
      // A null or non-numeric id raises NumberFormatException and an unviewable one
      // StructureException; either way myCurrentStructure keeps its previous value.
      long strId = Long.parseLong(structureId);
      myCurrentStructure = myStructureManager.getStructure(strId, PermissionLevel.VIEW);
    } catch (NumberFormatException | StructureException ignored) {
    }
  }

  public void setView(String view) {
    // Ignoring null keeps an earlier requested view and lets getView fall back to its defaults.
    if (view != null) {
      myView = view;
    }
  }

  public boolean hasUserPickerPermission() {
    // 27 is the global user picker permission
    return hasPermission(27);
  }

  public List<PermissionLevel> getLevels() {
    return PERMISSION_LEVELS;
  }

  public String getSearchName() {
    return mySearchName;
  }

  public void setSearchName(String searchName) {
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

  /**
   * @return type of current search. Empty if no search is in progress.
   */
  public String getSearchType() {
    return mySearchType;
  }

  public void setSearchType(String searchType) {
    // Lowercasing with Locale.ROOT makes the comparison with the lowercase search-type constants
    // independent of case and of the server locale.
    mySearchType = StructureUtil.nn(searchType).toLowerCase(Locale.ROOT);
  }

  public PermissionLevel getLevel() {
    return mySearchLevel;
  }

  public void setSearchLevel(String searchLevel) {
    int serial = StructureUtil.iv(searchLevel, PermissionLevel.VIEW.getSerial());
    mySearchLevel = PermissionLevel.fromSerial(serial);
    // A level that does not include VIEW is replaced by VIEW, so getLevel never reports a level
    // below VIEW.
    if (!mySearchLevel.includes(PermissionLevel.VIEW)) {
      mySearchLevel = PermissionLevel.VIEW;
    }
  }

  public boolean isContentOnly() {
    return myContentOnly;
  }

  public void setContentOnly(boolean contentOnly) {
    myContentOnly = contentOnly;
  }

  @NotNull
  public String getSearchId() {
    // Zero, the no-search value, is rendered as an empty string so the id field appears blank.
    return mySearchId == 0 ? "" : "" + mySearchId;
  }

  public void setSearchId(String searchId) {
    mySearchId = StructureUtil.lv(searchId, 0);
  }

  public StructureActions getStructureManageActions(StructureInfo structure) {
    // Builds the web-fragment context from the current servlet request and adds the row's
    // structure under the "structure" key, so it needs a request bound to the action context.
    JiraHelper helper = new JiraHelper(ServletActionContext.getRequest());
    Map<String, Object> contextParams = helper.getContextParams();
    contextParams.put(STRUCTURE_CONTEXT_PARAM, structure.getStructure());
    // Only items displayable in this context are returned, then split into the configure action
    // and the rest.
    return StructureActions
      .fromIterable(myWebInterfaceManager.getDisplayableWebItems("ws-manage-structure-actions", contextParams));
  }

  public int getEffectorsCount(StructureInfo structure) {
    try {
      StructureManagerInternals smi = (StructureManagerInternals) myStructureManager;
      // Reads the forest source without an access check; sources that are not item-type aware
      // count as 0 effectors.
      ForestSource fs = smi.getForestSourceNoAccessCheck(structure.getId());
      return fs instanceof ItemTypeAwareForestSource
        ? ((ItemTypeAwareForestSource) fs).getRowsByItemType("com.almworks.jira.structure:type-effector").size()
        : 0;
    } catch (StructureException e) {
      // A failure is logged and shown as 0, so one broken structure does not break the page.
      logger.warn("Cannot get effectors count of structure " + structure.getStructure(), e);
      return 0;
    }
  }

  /**
   * Splits the manage actions into the configure action (may be null) and all other actions.
   */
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
        // Only the first item with the configure id is taken; any later one with the same id goes
        // into the other actions, whose order is kept.
        if ("wi-manage-structure-configure".equals(item.getId()) && configure == null) {
          configure = item;
        } else {
          other.add(item);
        }
      }
      return new StructureActions(configure, Collections.unmodifiableList(other));
    }
  }

  @HtmlSafe
  public String getDescriptionHtml(String description) {
    // The wiki renderer's output is returned when a renderer exists; otherwise the raw text is
    // HTML-encoded.
    return myRenderer != null ? myRenderer.render(description, null) : Util.htmlEncode(description);
  }

  // One entry per integration provider that has an icon and integrates at least one of the listed
  // structures, holding that provider's logo and the ids it integrates.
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

    public static Map<Structure, List<ProductLogo>> collectLogos(Map<String, StructureIntegrationDetailsDecorator> providers, List<Structure> structures) {
      // Ids are collected once so each provider is queried a single time for the whole list
      // instead of once per structure.
      LongOpenHashSet structureIds = new LongOpenHashSet();
      structures.forEach(s -> structureIds.add(s.getId()));

      List<ProductLogoCollector> products = new ArrayList<>();
      for (Map.Entry<String, StructureIntegrationDetailsDecorator> entry : providers.entrySet()) {
        StructureIntegrationDetailsDecorator integration = entry.getValue();
        String logoUrl = integration.getProductIconUrl();
        if (logoUrl == null)
          continue;
        String productName = integration.getPluginName();
        LongSet integrated = integration.selectIntegratedStructures(structureIds);
        // Providers without an icon, or that integrate none of the listed structures, contribute
        // no logo.
        if (integrated == null || integrated.isEmpty())
          continue;
        products.add(new ProductLogoCollector(entry.getKey(), new ProductLogo(productName, logoUrl), integrated));
      }
      // Sorting by provider key fixes logo order: if providers "b" and "a" both integrate
      // structure 7, its logos come out as a then b.
      products.sort(Comparator.comparing(ProductLogoCollector::getProductId));
      HashMap<Structure, List<ProductLogo>> result = new HashMap<>();
      for (Structure structure : structures) {
        List<ProductLogo> logos = products.stream()
          .filter(p -> p.myIntegratedStructures.contains(structure.getId()))
          .map(p -> p.myLogo)
          .collect(Collectors.toList());
        // Every listed structure gets an entry, possibly an empty unmodifiable list.
        result.put(structure, Collections.unmodifiableList(logos));
      }
      return result;
    }
  }
}
