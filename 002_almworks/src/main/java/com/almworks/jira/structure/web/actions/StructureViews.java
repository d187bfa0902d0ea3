/*
 * Web action that edits which views are offered, and which are preferred, on each structure page,
 * either for one structure or, when no structure id is set, for the global defaults. On a first
 * request, action() loads the default settings and every view the user can see, loads the
 * structure's own settings if one is selected, and may append the view given by addedView. On a
 * submitted request, it checks XSRF, rebuilds ViewSettings from form parameters keyed by view id
 * and page id, and saves them. The other public methods are getters and predicates over the loaded
 * state, so readGlobalData must have run before they are called.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services2g.StructureRecentsManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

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

public class StructureViews extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureViews.class);

  private final StructureViewManager myViewManager;

  /**
   * Per-structure settings, which stay null until readStructureData or applyChanges sets them, or
   * if reading failed; getCustomSettings maps null to EMPTY_SETTINGS.
   */
  @Nullable
  private ViewSettings myViewSettings;
  private ViewSettings myDefaultViews;
  private List<StructureView> myAllViews;
  /**
   * Ids of viewable views whose name is shared with another viewable view; it is filled by
   * readGlobalData, and hasDuplicateName needs it set.
   */
  private Set<Long> myViewsWithDuplicateNames;

  /**
   * View id supplied through setAddedView; a value of 0 or below means no view is to be appended.
   */
  private long myAddedView;

  public StructureViews(StructureManager structureManager, StructurePluginHelper helper,
    ProjectManager projectManager, ProjectRoleManager projectRoleManager,
    StructureViewManager viewManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myViewManager = viewManager;
  }

  @Override
  protected String action() throws ResultException {
    // Global mode only admits admins, while structure mode only needs the selected structure to be
    // accessible.
    if (isGlobal()) {
      initGlobalActions();
    } else {
      requireStructureAccessible();
      initAction();
    }

    // An unexecuted request just shows the form, and only a submitted one changes settings.
    if (!isExecuted()) {
      readGlobalData();
      if (!isGlobal())
        readStructureData();
      // This must follow the reads, because it rebuilds myDefaultViews or myViewSettings from what
      // was just loaded.
      addAddedView();
      return SUCCESS;
    }
    // The XSRF check comes before any state changes, so a forged submit saves nothing.
    requireXsrfChecked();

    if (!isGlobal())
      updateCurrentStructureInCookie();
    applyChanges();
    return getRedirect();
  }

  private void addAddedView() {
    // The view is appended only when its id is positive, no earlier read failed and the user can
    // view it; otherwise the form shows the settings as loaded.
    if (myAddedView > 0 && !hasAnyErrors() && myViewManager.isAccessible(myAddedView, PermissionLevel.VIEW)) {
      if (isGlobal())
        myDefaultViews = new ViewSettings.Builder(myDefaultViews).addView(myAddedView, false).build();
      else
        myViewSettings = new ViewSettings.Builder(myViewSettings).addView(myAddedView, false).build();
    }
  }

  public boolean isGlobal() {
    return myStructureId == 0;
  }

  private void initGlobalActions() throws ResultException {
    setDefaultReturnUrl("/secure/admin/StructureDefaults.jspa");
    // Non-admins get the "securitybreach" result instead of the form.
    if (!isAdmin())
      throw new ResultException("securitybreach");
  }

  private void applyChanges() throws ResultException {
    // The parsed settings replace myViewSettings even in global mode, where they are saved as the
    // defaults.
    myViewSettings = createViewSettingsFromParameters();
    try {
      if (isGlobal())
        myViewManager.setDefaultViewSettings(myViewSettings);
      else
        myViewManager.setViewSettings(myStructureId, myViewSettings);
    } catch (StructureException e) {
      // A failed save becomes a user-visible message and the "error" result, so no redirect
      // happens.
      addErrorMessage(getText("s.manage.views.error.save", e.getMessage()));
      throw new ResultException("error");
    }
  }

  private ViewSettings createViewSettingsFromParameters() throws ResultException {
    ViewSettings.Builder builder = new ViewSettings.Builder();
    // When a structure ticks useDefault, the builder is never made defined, and the saved settings
    // then make isCustomized false; global mode ignores useDefault.
    if (!getBoolean("useDefault") || isGlobal()) {
      builder.makeDefined();
      String views = StructureUtil.nn(getString("view-sequence")).trim();
      // An empty sequence still saves defined settings with no views.
      if (!views.isEmpty()) {
        List<Long> viewIds = validateViewIds(views.split(","));
        Map<StructurePage, Long> defaultViews = getDefaultViews(viewIds);
        for (long viewId : viewIds) {
          Set<StructurePage> menuPages = EnumSet.noneOf(StructurePage.class);
          for (StructurePage page : ViewSettings.ALL_PAGES) {
            // Each menu checkbox is named v<viewId>-<pageId>-menu, e.g. view 12 on a page with id
            // "x" reads "v12-x-menu".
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

  /**
   * For each page that can have a default, this reads default-<pageId>-view; a value of 0 or below
   * means no default, and a chosen view missing from the submitted list aborts with "error".
   */
  private Map<StructurePage, Long> getDefaultViews(List<Long> viewIds) throws ResultException {
    Map<StructurePage, Long> defaultViews = new EnumMap<StructurePage, Long>(StructurePage.class);
    for (StructurePage page : getPagesWithDefaultView()) {
      long defaultView = getLong("default-" + page.getId() + "-view");
      if (defaultView > 0) {
        if (!viewIds.contains(defaultView))
          throw new ResultException("error", getText("s.manage.views.error.default-not-in-list", defaultView));
        defaultViews.put(page, defaultView);
      }
    }
    return defaultViews;
  }

  @Nullable
  private Set<StructurePage> getDefaultPagesForView(long viewId, Map<StructurePage, Long> defaultViews) {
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

  /**
   * Entries keep their submitted order and duplicates; any entry for which lv returns 0 or less,
   * with 0 as its fallback, aborts the whole save with the "input" result.
   */
  private List<Long> validateViewIds(String[] ids) throws ResultException {
    ArrayList<Long> r = new ArrayList<Long>();
    for (String viewId : ids) {
      long id = StructureUtil.lv(viewId, 0);
      if (id <= 0)
        throw new ResultException("input", getText("s.views.manage.error.badid", id));
      r.add(id);
    }
    return r;
  }

  @Override
  protected void readStructureData() {
    assert myStructureId > 0;
    super.readStructureData();
    try {
      myViewSettings = myViewManager.getViewSettings(myStructureId);
    } catch (StructureException e) {
      addErrorMessage(getText("s.manage.views.error.structure-settings-fail", e.getMessage()));
    }
  }

  private void readGlobalData() {
    myDefaultViews = myViewManager.getDefaultViewSettings();
    myAllViews = myViewManager.getViews(PermissionLevel.VIEW);
    // View names are compared to find collisions, then the colliding views are reduced to a set of
    // their ids.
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
    return vs == null ? ViewSettings.EMPTY_SETTINGS : vs;
  }

  /**
   * Returns null when the manager throws, e.g. for a view the user may no longer see.
   */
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

  /**
   * A null subject gives the "no owner" text, and a user is named only when canSeeUser allows it
   * and the name is non-empty, else "someone"; groups and project roles render as "?".
   */
  public String formatViewOwner(PermissionSubject subject) {
    if (subject == null)
      return getText("s.manage.user.noowner");
    return subject.visit(new PermissionSubject.Visitor<String>() {
      @Override
      public String onAnyone(PermissionSubject.Anyone anyone, String carry) {
        return getText("s.permissions.subject.anyone");
      }

      @Override
      public String onUser(PermissionSubject.JiraUser user, String carry) {
        String userKey = user == null ? null : user.getUserKey();
        if (userKey != null && canSeeUser(userKey)) {
          String userName = StructureUtil.getUserNameByKey(userKey);
          if (!StringUtils.isEmpty(userName))
            return userName;
        }
        return getText("s.manage.user.someone");
      }

      @Override
      public String onGroup(PermissionSubject.JiraGroup group, String carry) {
        return "?";
      }

      @Override
      public String onProjectRole(PermissionSubject.ProjectRole projectRole, String carry) {
        return "?";
      }
    }, null);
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
    // True only when the view is preferred on every page.
    return view.getDefaultPages().containsAll(ViewSettings.ALL_PAGES);
  }

  /**
   * True when the view is missing from some page's menu, or preferred on some pages but not all; a
   * view on every menu and preferred on all pages or on none returns false.
   */
  public boolean isPerPageConfigurationOn(ViewSettings.AssociatedView view) {
    if (view == null)
      return false;
    if (!view.getMenuPages().containsAll(ViewSettings.ALL_PAGES))
      return true;
    Set<StructurePage> preferred = view.getDefaultPages();
    if (ViewSettings.ALL_PAGES.equals(preferred) || ViewSettings.NO_PAGES.equals(preferred))
      return false;
    return true;
  }

  public boolean isMenuOn(ViewSettings.AssociatedView view, StructurePage page) {
    // A null view counts as on the menu.
    return view == null || view.isOnMenu(page);
  }

  public boolean isPreferred(ViewSettings.AssociatedView view, StructurePage page) {
    return view != null && view.isDefault(page);
  }

  public ViewSettings.AssociatedView getNullAssociatedView() {
    return null;
  }

  public String getViewId(ViewSettings.AssociatedView view) {
    // A null view yields the literal text "{id}" instead of a number.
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

  /**
   * Views the manager refuses are skipped, so the result may be shorter than the input.
   */
  public List<StructureView> getViews(List<ViewSettings.AssociatedView> aviews) {
    if (aviews == null || aviews.isEmpty())
      return Collections.emptyList();
    ArrayList<StructureView> r = new ArrayList<StructureView>();
    for (ViewSettings.AssociatedView aview : aviews) {
      try {
        r.add(myViewManager.getView(aview.getViewId(), PermissionLevel.VIEW));
      } catch (StructureException ignored) {}
    }
    return r;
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
    // Maps null to 0.
    return id == null ? 0 : id;
  }

  public long getZero() {
    return 0;
  }
}
