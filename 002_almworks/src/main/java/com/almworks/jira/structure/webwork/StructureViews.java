/*
 * Shows and saves view settings, either for one structure or, when the structure id is 0, for the
 * global default views, which only administrators may manage. A plain view request loads the
 * defaults, every view the user can see and, for a structure, its own settings, and may pre-add
 * one view named by the addedView parameter. A submitted form passes an XSRF check, rebuilds
 * ViewSettings from the view-sequence and per-view checkbox parameters, saves them and redirects.
 * The remaining public methods feed the page template with settings, views, owners and per-page
 * flags.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * Action to manage structure views
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureViews extends ManageSelectedStructureActionSupport {
  //region Variables and initialization
  private static final Logger logger = LoggerFactory.getLogger(StructureViews.class);
  private final StructureViewManager myViewManager;
  // The structure's own settings, or the settings just built from the form; null when not read or
  // when reading failed, which getCustomSettings turns into empty settings.
  @Nullable
  private ViewSettings myViewSettings;
  private ViewSettings myDefaultViews;
  private List<StructureView> myAllViews;
  // Ids of visible views whose names collide with another visible view, so the page can mark them.
  private Set<Long> myViewsWithDuplicateNames;
  // A view to append to the displayed settings only; it is saved only when the form is later
  // submitted with it in the sequence.
  private long myAddedView;

  public StructureViews(StructureManager structureManager, StructurePluginHelper helper, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, StructureViewManager viewManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myViewManager = viewManager;
  }

  protected String action() throws ResultException {
    // Access is checked before anything else: the global page needs an administrator and a
    // structure page needs access to that structure.
    if (isGlobal()) {
      initGlobalActions();
    } else {
      requireStructureAccessible();
      initAction();
    }
    if (!isExecuted()) {
      // view
      readGlobalData();
      if (!isGlobal())
        readStructureData();
      addAddedView();
      return "success";
    }
    // form sending
    requireXsrfChecked();
    if (!isGlobal())
      updateCurrentStructureInCookie();
    applyChanges();
    return getRedirect();
  }

  private void addAddedView() {
    // Appended only for a positive id, when no error has been recorded so far and the user can
    // view that view; a failed settings read therefore also prevents the append.
    if (myAddedView > 0 && !hasAnyErrors() && myViewManager.isAccessible(myAddedView, PermissionLevel.VIEW)) {
      if (isGlobal()) {
        myDefaultViews = new ViewSettings.Builder(myDefaultViews).addView(myAddedView, false).build();
      } else {
        myViewSettings = new ViewSettings.Builder(myViewSettings).addView(myAddedView, false).build();
      }
    }
  }
  //endregion

  public boolean isGlobal() {
    return myStructureId == 0;
  }

  private void initGlobalActions() throws ResultException {
    setDefaultReturnUrl("/secure/admin/StructureDefaults.jspa");
    if (!isAdmin())
      throw new ResultException("securitybreach");
  }

  //region applying changes
  private void applyChanges() throws ResultException {
    // The built settings replace myViewSettings before saving; a save failure adds the message and
    // ends the request with the "error" result.
    myViewSettings = createViewSettingsFromParameters();
    try {
      if (isGlobal())
        myViewManager.setDefaultViewSettings(myViewSettings);
      else
        myViewManager.setViewSettings(myStructureId, myViewSettings);
    } catch (StructureException e) {
      addErrorMessage(getText("s.manage.views.error.save", e.getMessage()));
      throw new ResultException("error");
    }
  }

  private ViewSettings createViewSettingsFromParameters() throws ResultException {
    ViewSettings.Builder builder = new ViewSettings.Builder();
    // For a structure, ticking useDefault skips makeDefined and every view, so the saved settings
    // are undefined and isCustomized reports false. The global settings are always defined.
    if (!getBoolean("useDefault") || isGlobal()) {
      builder.makeDefined();
      // view-sequence is a comma-separated list of ids; e.g. "12,7" adds view 12 and then view 7,
      // each with its menu pages taken from checkboxes named like "v12-<pageId>-menu".
      String views = StructureUtil.nn(getString("view-sequence")).trim();
      if (!views.isEmpty()) {
        List<Long> viewIds = validateViewIds(views.split(","));
        Map<StructurePage, Long> defaultViews = getDefaultViews(viewIds);
        for (long viewId : viewIds) {
          Set<StructurePage> menuPages = EnumSet.noneOf(StructurePage.class);
          for (StructurePage page : ViewSettings.ALL_PAGES) {
            if (getBoolean("v" + viewId + "-" + page.getId() + "-menu"))
              menuPages.add(page);
          }
          Set<StructurePage> defaultPages = getDefaultPagesForView(viewId, defaultViews);
          builder.addView(-1, viewId, menuPages, defaultPages);
        }
      }
    }
    return builder.build();
  }

  // For each page that supports a default, "default-<pageId>-view" names that page's default view.
  // A positive id absent from the sequence aborts the form with "error", and 0 or less leaves the
  // page without a default.
  private Map<StructurePage, Long> getDefaultViews(List<Long> viewIds) throws ResultException {
    Map<StructurePage, Long> defaultViews = new EnumMap<>(StructurePage.class);
    for (StructurePage page : getPagesWithDefaultView()) {
      long defaultView = getLong("default-" + page.getId() + "-view");
      if (defaultView > 0) {
        if (!viewIds.contains(defaultView)) {
          throw new ResultException("error", getText("s.manage.views.error.default-not-in-list", defaultView));
        }
        defaultViews.put(page, defaultView);
      }
    }
    return defaultViews;
  }

  @Nullable
  private Set<StructurePage> getDefaultPagesForView(long viewId, Map<StructurePage, Long> defaultViews) {
    Set<StructurePage> pages = null;
    for (Map.Entry<StructurePage,Long> e : defaultViews.entrySet()) {
      // The Long value is unboxed here, so ids are compared by value, not by reference.
      if (viewId == e.getValue()) {
        if (pages == null) {
          pages = EnumSet.of(e.getKey());
        } else {
          pages.add(e.getKey());
        }
      }
    }
    return pages;
  }

  private List<Long> validateViewIds(String[] ids) throws ResultException {
    ArrayList<Long> viewIdList = new ArrayList<>();
    for (String viewId : ids) {
      final long id = StructureUtil.lv(viewId, 0);
      // A single id that comes out non-positive rejects the whole form with "input", so no partial
      // list is ever saved.
      if (id <= 0) {
        throw new ResultException("input", getText("s.views.manage.error.badid", id));
      }
      viewIdList.add(id);
    }
    return viewIdList;
  }

  //endregion

  //region data
  protected void readStructureData() {
    // Runs only for a real structure. On failure myViewSettings stays null and an error message is
    // recorded.
    assert myStructureId > 0;
    super.readStructureData();
    try {
      myViewSettings = myViewManager.getViewSettings(myStructureId);
    }
    catch (StructureException e) {
      addErrorMessage(getText("s.manage.views.error.structure-settings-fail", e.getMessage()));
    }
  }

  private void readGlobalData() {
    myDefaultViews = myViewManager.getDefaultViewSettings();
    myAllViews = myViewManager.getViews(PermissionLevel.VIEW);
    // Duplicates are judged only among the views this user can see.
    myViewsWithDuplicateNames = StructureFunc.VIEW_ID.hashSet(Util.getObjectsWithDuplicateNames(myAllViews, StructureFunc.VIEW_NAME));
  }
  //endregion

  //region Jsp access methods
  public boolean isCustomized() {
    ViewSettings vs = myViewSettings;
    return vs != null && vs.isDefined();
  }

  public ViewSettings getDefaultSettings() {
    return myDefaultViews;
  }

  public ViewSettings getCustomSettings() {
    ViewSettings vs = myViewSettings;
    return vs == null ? ViewSettings.EMPTY_SETTINGS : vs;
  }

  public StructureView getView(ViewSettings.AssociatedView view) {
    try {
      return myViewManager.getView(view.getViewId(), PermissionLevel.VIEW);
    } catch (StructureException e) {
      return null;
    }
  }

  public List<StructureView> getAllViews() {
    return myAllViews;
  }

  public List<StructureView> getPublicViews(List<StructureView> views) {
    return StructureFunc.VIEW_PUBLIC.filter(views);
  }

  public List<StructureView> getSharedViews(List<StructureView> views) {
    return StructureFunc.VIEW_NON_PUBLIC.filter(views);
  }

  public List<StructureView> getPrivateViews(List<StructureView> views) {
    return StructureFunc.VIEW_PRIVATE.filter(views);
  }

  public String formatViewOwner(ApplicationUser user) {
    if (user == null)
      return getText("s.manage.user.noowner");
    String userKey = user.getKey();
    if (userKey != null && canSeeUser(userKey)) {
      String userName = StructureUtil.getUserNameByKey(userKey);
      if (!StringUtils.isEmpty(userName))
        return userName;
    }
    return getText("s.manage.user.someone");
  }

  public boolean hasDuplicateName(StructureView view) {
    return view != null && myViewsWithDuplicateNames.contains(view.getId());
  }

  public Set<StructurePage> getAllPages() {
    return ViewSettings.ALL_PAGES;
  }

  public boolean isGloballyPreferred(ViewSettings.AssociatedView view) {
    if (view == null)
      return false;
    // A view counts as globally preferred only when it is the default on every page.
    return view.getDefaultPages().containsAll(ViewSettings.ALL_PAGES);
  }

  public boolean isPerPageConfigurationOn(ViewSettings.AssociatedView view) {
    if (view == null)
      return false;
    // Per-page setup is on when the view is left off some page's menu, or is the default on some
    // pages but not all; e.g. on every menu and default nowhere gives false.
    if (!view.getMenuPages().containsAll(ViewSettings.ALL_PAGES))
      return true;
    Set<StructurePage> preferred = view.getDefaultPages();
    if (!ViewSettings.ALL_PAGES.equals(preferred) && !ViewSettings.NO_PAGES.equals(preferred))
      return true;
    return false;
  }

  public boolean isMenuOn(ViewSettings.AssociatedView view, StructurePage page) {
    // A null view counts as on the menu, so the template's placeholder row renders with every menu
    // box ticked.
    return view == null || view.isOnMenu(page);
  }

  public boolean isPreferred(ViewSettings.AssociatedView view, StructurePage page) {
    return view != null && view.isDefault(page);
  }

  // null view placeholder for use in page templates
  public ViewSettings.AssociatedView getNullAssociatedView() {
    return null;
  }

  public String getViewId(ViewSettings.AssociatedView view) {
    // "{id}" is returned for the null placeholder view so the template row can carry a
    // substitutable id.
    if (view == null)
      return "{id}";
    return Long.toString(view.getViewId());
  }

  public long getAddedView() {
    return myAddedView;
  }

  public void setAddedView(long addedView) {
    myAddedView = addedView;
  }

  public Set<StructurePage> getPagesWithDefaultView() {
    return ViewSettings.PAGES_WITH_DEFAULT_VIEW;
  }

  public List<StructureView> getViews(List<ViewSettings.AssociatedView> aviews) {
    // Views that fail to load are skipped silently, so the result may be shorter than the input
    // list.
    if (aviews == null || aviews.isEmpty())
      return Collections.emptyList();
    ArrayList<StructureView> views = new ArrayList<StructureView>();
    for (ViewSettings.AssociatedView aview : aviews) {
      try {
        views.add(myViewManager.getView(aview.getViewId(), PermissionLevel.VIEW));
      } catch (StructureException e) {
        // ignore
      }
    }
    return views;
  }

  public StructureView getViewById(Long id) {
    try {
      return myViewManager.getView(id, PermissionLevel.VIEW);
    } catch (StructureException e) {
      return null;
    }
  }

  public boolean hasViewById(Long id) {
    return myViewManager.isAccessible(id, PermissionLevel.VIEW);
  }

  public long notNull(Long id) {
    // Lets the template treat a missing id as 0.
    return id == null ? 0L : id;
  }

  public long getZero() {
    return 0L;
  }
  //endregion
}
