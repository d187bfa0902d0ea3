/*
 * Backs the page that lists structures for the current user. The constructor looks up the single
 * structure the user can view, or failing that the current structure from the request; the getters
 * the page calls then build the list for each view: current, favorites, mine, popular, archived
 * and search results. Setters take request parameters into the view and search fields that those
 * getters read. getAllStructures caches the viewable list for the life of the action, so
 * showArchived must be set before its first call. Copy processes are grouped by source structure
 * id when first needed and shown per structure through BackgroundProcessInfo.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.services.Progress;
import com.almworks.jira.structure.services.StatefulManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webwork.action.ResultException;

/**
 * Adds license gating to the shared structure action base: canAdmin and structure creation also
 * need a valid license, read once at construction.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ManageStructure extends ManageStructureActionSupport {
  private static List<PermissionLevel> PERMISSION_LEVELS = Arrays.asList(PermissionLevel.VIEW, PermissionLevel.EDIT, PermissionLevel.ADMIN);
  // Values for the searchType parameter; setSearchType lowercases its input, so these must stay
  // lowercase to match.
  private static final String PARAMS_SEARCH_TYPE = "structure-params";
  private static final String ID_SEARCH_TYPE = "structure-id";
  // View names returned by getView; single takes precedence over any requested view.
  private static final String VIEW_SINGLE = "single";
  private static final String VIEW_CURRENT = "current";
  private static final String VIEW_FAVORITES = "favorites";
  private static final String VIEW_MY = "my";
  private static final String VIEW_POPULAR = "popular";

  private final StructureSyncManager mySyncManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final boolean myLicensed;
  private final StatefulManager myStatefulManager;
  
  // Defaults to the current view; getView falls back to favorites when there is no current
  // structure.
  @NotNull private String myView = VIEW_CURRENT;
  @NotNull private String mySearchName = "";
  @NotNull private String mySearchOwner = "";
  private boolean myShowArchived;
  @NotNull private PermissionLevel mySearchLevel = PermissionLevel.VIEW;
  // Zero means no id was given: getSearchId renders it as empty, and getSearchedStructuresById
  // returns nothing for any value at or below zero.
  private long mySearchId;

  @NotNull private String mySearchType = "";
  private boolean myContentOnly;
  // Null until loadBackgroundProcesses first runs; keyed by source structure id.
  private Map<Long,List<BackgroundProcessInfo>> myBackgroundProcesses;

  // At most one of these two is non-null, because the current structure is looked up only when no
  // single viewable structure was found.
  private final Structure mySingleViewableStructure;
  private final Structure myCurrentStructure;

  // caches
  private List<Structure> myAllStructures;

  // Looks up both structures eagerly at VIEW level; a StructureException from either lookup is
  // swallowed and leaves that field null, which makes getView pick another view.
  public ManageStructure(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager, StructureLicenseManager licenseManager,
    StructureFavoriteManager favoriteManager, StatefulManager statefulManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    mySyncManager = syncManager;
    myFavoriteManager = favoriteManager;
    // License state is read once; every later license check in this action uses this snapshot.
    myLicensed = licenseManager.isLicensed();
    myStatefulManager = statefulManager;
    User user = myHelper.getUser();
    Structure singleStructure = null;
    Long id = myStructureManager.getSingleViewableStructureId(user);
    if (id != null) {
      try {
        singleStructure = myStructureManager.getStructure(id, user, PermissionLevel.VIEW, false);
      } catch (StructureException ignore) {
        // ok
      }
    }
    mySingleViewableStructure = singleStructure;
    Structure currentStructure = null;
    // Skips the current-structure lookup when a single structure exists, since getView then
    // returns single regardless.
    if (singleStructure == null) {
      id = Util.getViewableCurrentStructure(request, user, myStructureManager);
      if (id != null) {
        try {
          currentStructure = myStructureManager.getStructure(id, user, PermissionLevel.VIEW, false);
        } catch (StructureException ignore) {
          // ok
        }
      }
    }
    myCurrentStructure = currentStructure;
  }

  protected String action() throws ResultException {
    requireStructureAccessible();
    // Returns the contentonly result instead of SUCCESS when contentOnly was set; the access check
    // runs first and may abort with a ResultException.
    return myContentOnly ? "contentonly" : SUCCESS;
  }

  // Cached after the first call, so changing showArchived afterwards has no effect;
  // getMyStructures, getPopularStructures and the parameter search all start from this list.
  public List<Structure> getAllStructures() {
    if (myAllStructures == null)
      myAllStructures = getAllStructures(myShowArchived);
    return myAllStructures;
  }

  private List<Structure> getAllStructures(boolean includeArchived) {
    return myStructureManager.getAllStructures(myHelper.getUser(), PermissionLevel.VIEW, false, includeArchived);
  }

  // Always fetches with archived structures included, bypassing both the cache and showArchived;
  // the callback keeps a structure only if it is non-null and archived, returning null otherwise.
  public List<Structure> getArchivedStructures() {
    List<Structure> structures = getAllStructures(true);
    return new La<Structure, Structure>() {
      public Structure la(Structure argument) {
        return argument != null && argument.isArchived() ? argument : null;
      }
    }.filter(structures);
  }

  // Wraps the nullable field as a list of zero or one element, so the page can iterate every view
  // the same way.
  public List<Structure> getCurrentStructure() {
    return myCurrentStructure == null ? Collections.<Structure>emptyList() : Collections.singletonList(myCurrentStructure);
  }

  public List<Structure> getSingleViewableStructure() {
    return mySingleViewableStructure == null ? Collections.<Structure>emptyList() : Collections.singletonList(mySingleViewableStructure);
  }

  public List<Structure> getMyStructures() {
    return filterStructuresByOwner(getAllStructures(), myHelper.getUser());
  }

  public List<Structure> getFavoriteStructures() {
    return myFavoriteManager.getFavorites(myHelper.getUser(), true);
  }

  // Passes 2 and Integer.MAX_VALUE as the popularity range, so only the lower bound narrows the
  // list; the result is then sorted for the current user.
  public List<Structure> getPopularStructures() {
    List<Structure> result = getAllStructures();
    result = myFavoriteManager.filterByPopularity(result, 2, Integer.MAX_VALUE);
    myFavoriteManager.sortByPopularity(result, myHelper.getUser());
    return result;
  }

  // Dispatches on the lowercased searchType; any other value, including the empty default, yields
  // an empty list.
  public List<Structure> getSearchedStructures() {
    if (PARAMS_SEARCH_TYPE.equals(mySearchType))
      return getSearchedStructuresByParams();
    if (ID_SEARCH_TYPE.equals(mySearchType)) {
      return getSearchedStructuresById();
    }
    return Collections.emptyList();
  }

  // Returns the structure with mySearchId as a one-element list; any StructureException from the
  // lookup becomes an empty list.
  public List<Structure> getSearchedStructuresById() {
    if (mySearchId <= 0)
      return Collections.emptyList();
    try {
      Structure s = myStructureManager.getStructure(mySearchId, myHelper.getUser(), PermissionLevel.VIEW, false);
      return Collections.singletonList(s);
    } catch (StructureException ignore) {
      return Collections.emptyList();
    }
  }
  
  public List<Structure> getSearchedStructuresByParams() {
    // The owner text is ignored unless the user also passes hasUserPickerPermission. Example:
    // owner given, name "plan", permission held: the viewable structures are narrowed to that
    // owner's, then to names containing "plan" in any case.
    boolean filterByOwner = !mySearchOwner.isEmpty() && hasUserPickerPermission();
    boolean filterByName = !mySearchName.isEmpty();
    List<Structure> structures = getAllStructures();
    if (filterByOwner)
      structures = filterStructuresByOwner(structures, mySearchOwner);
    if (filterByName)
      structures = filterStructuresByName(structures, mySearchName);
    return structures;
  }

  // Resolves the owner name through the user manager; any exception leaves the user null, and the
  // overload then returns an empty list, so an unknown owner matches nothing.
  private List<Structure> filterStructuresByOwner(List<Structure> structures, String searchOwner) {
    User user = null;
    try {
      user = myHelper.getUserManager().getUser(searchOwner);
    } catch (Exception ignore) {
      // no such user
    }
    return filterStructuresByOwner(structures, user);
  }

  private static List<Structure> filterStructuresByName(List<Structure> structures, String searchName) {
    List<Structure> result = new ArrayList<Structure>();
    for (Structure s : structures)
      if (StringUtils.containsIgnoreCase(s.getName(), searchName))
        result.add(s);
    return result;
  }

  // A null user gives an empty list, and a structure with no owner never matches.
  private static List<Structure> filterStructuresByOwner(List<Structure> structures, @Nullable User user) {
    if (user == null)
      return Collections.emptyList();
    List<Structure> result = new ArrayList<Structure>();
    for (Structure s : structures) {
      PermissionSubject owner = s.getOwner();
      if (owner != null && owner.matches(user))
        result.add(s);
    }
    return result;
  }

  public int getPopularity(@Nullable Structure s) {
    if (s == null)
      return 0;
    return myFavoriteManager.getPopularity(s.getId());
  }

  public List<SyncInstance> getSynchronizers(Structure s) {
    if (s == null)
      return Collections.emptyList();
    return mySyncManager.getInstalledSynchronizersForStructure(s.getId());
  }

  // Joins the synchronizer's detail lines with "; " and HTML-encodes the result; a null list gives
  // an empty string. Example: lines "a" and "b" become "a; b".
  public String getAdditionalDescriptionInOneString(SyncInstance instance) {
    StringBuilder r = new StringBuilder();
    List<String> lines = instance.getSynchronizer().getConfigDescriptionDetails(instance.getParameters());
    if (lines != null) {
      for (String line : lines) {
        if (r.length() > 0)
          r.append("; ");
        r.append(line);
      }
    }
    return htmlEncode(r.toString());
  }

  public boolean isFavorite(Structure structure) {
    return myFavoriteManager.isFavorite(structure.getId(), myHelper.getUser());
  }

  // When unlicensed this is false for every structure, whatever the base permission check says.
  @Override
  public boolean canAdmin(Structure s) {
    return myLicensed && super.canAdmin(s);
  }

  public boolean isAllowedToCreateNewStructures() {
    return myLicensed && super.isAllowedToCreateNewStructures();
  }

  public boolean isLicenseInvalid() {
    return !myLicensed;
  }

  @NotNull
  public List<BackgroundProcessInfo> getBackgroundProcesses(Structure structure) {
    if (structure == null)
      return Collections.emptyList();
    loadBackgroundProcesses();
    List<BackgroundProcessInfo> infos = myBackgroundProcesses.get(structure.getId());
    if (infos == null)
      return Collections.emptyList();
    return infos;
  }

  // Loads at most once per action, since a non-null map means it is already loaded. Each copy
  // process is filed under its source structure id, so several copies of one structure share a
  // list.
  private void loadBackgroundProcesses() {
    if (myBackgroundProcesses != null)
      return;
    myBackgroundProcesses = new HashMap<Long, List<BackgroundProcessInfo>>();
    Map<Long, StructureCopyProcess> processes = myStatefulManager.getAccessibleStates(StructureCopyProcess.class, true);
    for (Map.Entry<Long, StructureCopyProcess> e : processes.entrySet()) {
      StructureCopyProcess process = e.getValue();
      long structureId = process.getSourceStructureId();
      List<BackgroundProcessInfo> list = myBackgroundProcesses.get(structureId);
      if (list == null) {
        list = new ArrayList<BackgroundProcessInfo>(4);
        myBackgroundProcesses.put(structureId, list);
      }
      list.add(new CopyProcessInfo(e.getKey(), process));
    }
  }

  // Fixed precedence: single beats everything; a requested current view with no current structure
  // becomes favorites; favorites or my for an unauthenticated user becomes popular. Example:
  // anonymous user, view current, no current structure gives favorites, then popular.
  @NotNull
  public String getView() {
    if (mySingleViewableStructure != null)
      return VIEW_SINGLE;
    String result = myView;
    if (VIEW_CURRENT.equals(result) && myCurrentStructure == null)
      result = VIEW_FAVORITES;
    if ((VIEW_FAVORITES.equals(result) || VIEW_MY.equals(result)) && !myHelper.isAuthenticated())
      return VIEW_POPULAR;
    return result;
  }

  // A null parameter keeps the previous value.
  public void setView(String view) {
    if (view != null)
      myView = view;
  }

  public boolean hasUserPickerPermission() {
    return isHasPermission(27);
  }

  public List<PermissionLevel> getLevels() {
    return PERMISSION_LEVELS;
  }

  public String getSearchName() {
    return mySearchName;
  }

  public void setSearchName(String searchName) {
    mySearchName = Util.nn(searchName);
  }

  public String getSearchOwner() {
    return mySearchOwner;
  }

  public void setSearchOwner(String searchOwner) {
    mySearchOwner = Util.nn(searchOwner);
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
    mySearchType = Util.nn(searchType).toLowerCase();
  }

  public PermissionLevel getLevel() {
    return mySearchLevel;
  }

  // Converts the parameter to a serial, defaulting to VIEW's serial, then forces any level that
  // does not include VIEW back to VIEW, so the search level never falls below VIEW.
  public void setSearchLevel(String searchLevel) {
    int serial = Util.iv(searchLevel, PermissionLevel.VIEW.getSerial());
    mySearchLevel = PermissionLevel.fromSerial(serial);
    if (!mySearchLevel.includes(PermissionLevel.VIEW))
      mySearchLevel = PermissionLevel.VIEW;
  }

  public boolean isContentOnly() {
    return myContentOnly;
  }

  public void setContentOnly(boolean contentOnly) {
    myContentOnly = contentOnly;
  }

  @NotNull
  public String getSearchId() {
    // Zero renders as an empty string, so the id field stays blank when no id was given.
    return mySearchId == 0 ? "" : "" + mySearchId;
  }

  public void setSearchId(String searchId) {
    mySearchId = Util.lv(searchId, 0);
  }

  // Each constant builds its message key from its fragment; for example RUNNING uses
  // s.manage.background.status.running.title.
  public enum BackgroundProcessStatus {
    WAITING("waiting"), RUNNING("running"), FAILED("failed");

    private final String myI18nKey;

    BackgroundProcessStatus(String i18nKey) {
      myI18nKey = "s.manage.background.status." + i18nKey + ".title";
    }
    
    String getI18nKey() {
      return myI18nKey;
    }
  }

  // One background job as shown on the page next to its structure; CopyProcessInfo implements it
  // here.
  public interface BackgroundProcessInfo {
    BackgroundProcessStatus getStatus();

    String getDescription();

    String getStatusLine();

    String getDetailsUrl();
  }

  // An inner class so that it can use the action's getText for localized strings.
  private class CopyProcessInfo implements BackgroundProcessInfo {
    private final Long myProcessId;
    private final StructureCopyProcess myProcess;

    public CopyProcessInfo(Long processId, StructureCopyProcess process) {
      myProcessId = processId;
      myProcess = process;
    }

    /**
     * Queued and running copies both show as running, a successful copy shows as waiting, and
     * failed or any other status shows as failed.
     */
    public BackgroundProcessStatus getStatus() {
      switch(myProcess.getStatus()) {
      case QUEUED: case RUNNING: return BackgroundProcessStatus.RUNNING;
      case SUCCESS: return BackgroundProcessStatus.WAITING;
      case FAILED: return BackgroundProcessStatus.FAILED;
      default:
        return BackgroundProcessStatus.FAILED;
      }
    }

    public String getDescription() {
      return getText("s.manage.background.copying.description");
    }

    public String getStatusLine() {
      // Stays 0 when the process reports no progress; the value is passed as the argument of the
      // status message.
      int percent = 0;
      Progress progress = myProcess.getProgress();
      if (progress != null)
        percent = progress.getPercentComplete();
      return getText(getStatus().getI18nKey(), percent);
    }

    public String getDetailsUrl() {
      // Leaves out the query string when the process id is null.
      return "/secure/StructureCopy.jspa" + (myProcessId == null ? "" : "?processId=" + myProcessId);
    }
  }
}
