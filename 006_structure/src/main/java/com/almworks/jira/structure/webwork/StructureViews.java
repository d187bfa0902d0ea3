/*
 * Web action that edits which views belong to a structure, or the global defaults when the
 * structure id is 0. A plain request loads the default settings, every view the user can see and,
 * for a structure, its own settings, and can append a just-added view. An executed request
 * rebuilds ViewSettings from the parameters view-sequence, per-view per-page menu flags, per-page
 * default views and useDefault, saves them and redirects. Most public methods are helpers for the
 * page template: they group views, format owners, look up views and supply a blank template row.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.La;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureViews extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureViews.class);

  private final StructureViewManager myViewManager;

  @Nullable
  private ViewSettings myViewSettings;
  private ViewSettings myDefaultViews;
  private List<StructureView> myAllViews;
  // Ids of visible views whose name is shared with another view; null until readGlobalData runs.
  private Set<Long> myViewsWithDuplicateNames;

  // Taken from the addedView parameter; a value not above zero means no view was added.
  private long myAddedView;

  public StructureViews(StructureManager structureManager, StructurePluginHelper helper, ProjectManager projectManager, ProjectRoleManager projectRoleManager,
    StructureViewManager viewManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myViewManager = viewManager;
  }

  @Override
  protected String action() throws ResultException {
    // Global mode requires admin rights and returns to the defaults page, while per-structure mode
    // requires access to that structure.
    if (isGlobal()) {
      initGlobalActions();
    } else {
      requireStructureAccessible();
      initAction();
    }
    if (!isExecuted()) {
      readGlobalData();
      if (!isGlobal())
        readStructureData();
      // Runs after the settings are loaded, so the added view is appended to them instead of being
      // overwritten by the load.
      addAddedView();
      return "success";
    }
    requireXsrfChecked();
    if (!isGlobal())
      updateCurrentStructureInCookie();
    applyChanges();
    return getRedirect();
  }

  private void addAddedView() {
    // The view is appended only when the id is positive, no error has been recorded and the user
    // can view it.
    if (myAddedView > 0 && !hasAnyErrors() && myViewManager.isAccessible(myAddedView, PermissionLevel.VIEW)) {
      if (isGlobal())
        myDefaultViews = new ViewSettings.Builder(myDefaultViews).addView(myAddedView, false).build();
      else
        myViewSettings = new ViewSettings.Builder(myViewSettings).addView(myAddedView, false).build();
    }
  }

  public boolean isGlobal() {
    // Structure id 0 means the global default settings are being edited.
    return myStructureId == 0;
  }

  private void initGlobalActions() throws ResultException {
    setDefaultReturnUrl("/secure/admin/StructureDefaults.jspa");
    if (!isAdmin())
      throw new ResultException("securitybreach");
  }

  private void applyChanges() throws ResultException {
    myViewSettings = createViewSettingsFromParameters();
    try {
      if (isGlobal())
        myViewManager.setDefaultViewSettings(myViewSettings);
      else
        myViewManager.setViewSettings(myStructureId, myViewSettings);
    } catch (StructureException e) {
      addErrorMessage(getText("s.manage.views.error.save", e.getMessage()));
      // A failed save stops the action with the error result and the message attached.
      throw new ResultException("error");
    }
  }

  private ViewSettings createViewSettingsFromParameters() throws ResultException {
    final ViewSettings.Builder builder = new ViewSettings.Builder();
    // Global mode always produces defined settings, whatever useDefault says; a structure with
    // useDefault set gets an undefined empty result, which isCustomized reports as not customized.
    if (!getBoolean("useDefault") || isGlobal()) {
      builder.makeDefined();
      final String viewNs = StructureUtil.nn(getString("view-sequence")).trim();
      // An empty sequence still gives defined settings, just with no views.
      if (!viewNs.isEmpty()) {
        List<Long> ids = validateViewIds(viewNs.split(","));
        final Map<StructurePage, Long> defaultViews = getDefaultViews(ids);

        // Views are added in the order given in view-sequence.
        for (long viewId : ids) {
          final Set<StructurePage> menuPages = EnumSet.noneOf(StructurePage.class);
          for (StructurePage page : ViewSettings.ALL_PAGES) {
            // Parameter names look like "v12-<pageId>-menu"; when the flag is set, view 12 is
            // placed on that page's menu.
            if (getBoolean("v" + viewId + "-" + page.getId() + "-menu"))
              menuPages.add(page);
          }
          final Set<StructurePage> defaultPages = getDefaultPagesForView(viewId, defaultViews);
          builder.addView(-1, viewId, menuPages, defaultPages);
        }
      }
    }
    return builder.build();
  }

  private Map<StructurePage, Long> getDefaultViews(List<Long> viewIds) throws ResultException {
    final Map<StructurePage, Long> defaultViews = new EnumMap<StructurePage, Long>(StructurePage.class);
    for (StructurePage page : getPagesWithDefaultView()) {
      long defaultView = getLong("default-" + page.getId() + "-view");
      // A value not above zero means that page has no default view.
      if (defaultView > 0) {
        // A default view must also appear in view-sequence, otherwise the whole save fails with
        // the error result.
        if (!viewIds.contains(defaultView))
          throw new ResultException("error", getText("s.manage.views.error.default-not-in-list", defaultView));
        defaultViews.put(page, defaultView);
      }
    }
    return defaultViews;
  }

  @Nullable
  private Set<StructurePage> getDefaultPagesForView(long viewId, Map<StructurePage, Long> defaultViews) {
    // Returns null rather than an empty set when the view is the default on no page; a view that
    // is the default on two pages gets a set of those two.
    Set<StructurePage> r = null;
    for (Map.Entry<StructurePage, Long> e : defaultViews.entrySet()) {
      if (viewId == e.getValue()) {
        if (r == null)
          r = EnumSet.of(e.getKey());
        else
          r.add(e.getKey());
      }
    }
    return r;
  }

  private List<Long> validateViewIds(String[] ids) throws ResultException {
    final ArrayList<Long> r = new ArrayList<Long>();
    for (String viewId : ids) {
      final long id = StructureUtil.lv(viewId, 0);
      // Any id not above zero rejects the whole request with the input result; duplicate ids are
      // kept.
      if (id <= 0)
        throw new ResultException("input", getText("s.views.manage.error.badid", id));
      r.add(id);
    }
    return r;
  }

  @Override
  protected void readStructureData() {
    // Only the per-structure path calls this, never global mode.
    assert myStructureId > 0;
    super.readStructureData();
    try {
      myViewSettings = myViewManager.getViewSettings(myStructureId);
    } catch (StructureException e) {
      // After a failure the settings stay null, so the page treats the structure as not customized
      // and shows the error.
      addErrorMessage(getText("s.manage.views.error.structure-settings-fail", e.getMessage()));
    }
  }

  private void readGlobalData() {
    myDefaultViews = myViewManager.getDefaultViewSettings();
    myAllViews = myViewManager.getViews(PermissionLevel.VIEW);
    // Reduced to the ids of views that share a name, which hasDuplicateName then checks.
    myViewsWithDuplicateNames = StructureFunc.VIEW_ID.hashSet(Util.getObjectsWithDuplicateNames(myAllViews, StructureFunc.VIEW_NAME));
  }

  public boolean isCustomized() {
    ViewSettings vs = myViewSettings;
    return vs != null && vs.isDefined();
  }

  public ViewSettings getDefaultSettings() {
    return myDefaultViews;
  }

  public ViewSettings getCustomSettings() {
    ViewSettings vs = myViewSettings;
    // Null becomes EMPTY_SETTINGS, so templates need no null check.
    return vs == null ? ViewSettings.EMPTY_SETTINGS : vs;
  }

  public List<StructureView> getAllViews() {
    return myAllViews;
  }

  public List<StructureViewInfo> getPublicViews(List<StructureView> views) {
    return getViewInfos(views, StructureFunc.VIEW_PUBLIC);
  }

  public List<StructureViewInfo> getSharedViews(List<StructureView> views) {
    return getViewInfos(views, StructureFunc.VIEW_NON_PUBLIC);
  }

  public List<StructureViewInfo> getPrivateViews(List<StructureView> views) {
    return getViewInfos(views, StructureFunc.VIEW_PRIVATE);
  }

  private List<StructureViewInfo> getViewInfos(List<StructureView> views, La<StructureView, Boolean> filterLa) {
    List<StructureView> filtered = filterLa.filter(views);
    return filtered.stream().map(StructureViewInfo::new).collect(Collectors.toList());
  }

  public String formatViewOwner(ApplicationUser user) {
    // A null owner gets the "no owner" text; a real name is shown only if the current user may see
    // that user and the name is not empty, otherwise the generic "someone" text.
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

  public boolean hasDuplicateName(StructureViewInfo view) {
    // Relies on readGlobalData, which the executed path never calls.
    return view != null && myViewsWithDuplicateNames.contains(view.getId());
  }

  public Set<StructurePage> getAllPages() {
    return ViewSettings.ALL_PAGES;
  }

  public boolean isMenuOn(ViewSettings.AssociatedView view, StructurePage page) {
    // A null view, the blank template row, counts as on the menu for every page.
    return view == null || view.isOnMenu(page);
  }

  public ViewSettings.AssociatedView getNullAssociatedView() {
    // Lets the template pass null into isMenuOn and getViewId to render the blank row.
    return null;
  }

  public String getViewId(ViewSettings.AssociatedView view) {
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
    // Views the user cannot get are left out, so the result can be shorter than the input.
    if (aviews == null || aviews.isEmpty())
      return Collections.emptyList();
    final ArrayList<StructureView> r = new ArrayList<StructureView>();
    for (ViewSettings.AssociatedView aview : aviews) {
      try {
        r.add(myViewManager.getView(aview.getViewId(), PermissionLevel.VIEW));
      } catch (StructureException e) {
        // views that cannot be obtained are skipped
      }
    }
    return r;
  }

  public StructureViewInfo getViewInfoById(Long id) {
    StructureView view;
    try {
      view = myViewManager.getView(id, PermissionLevel.VIEW);
    } catch (StructureException e) {
      // Returns null when the view is missing or not viewable.
      return null;
    }
    return new StructureViewInfo(view);
  }

  public boolean hasViewById(Long id) {
    return myViewManager.isAccessible(id, PermissionLevel.VIEW);
  }

  public long notNull(Long id) {
    // Unboxes for templates, with null turned into 0.
    return id == null ? 0 : id;
  }

  public long getZero() {
    return 0;
  }
}
