/*
 * Stores and serves saved views and per-structure view settings in Active Objects tables, with
 * four caches in front. The caches hold views by id, the list of all view ids, settings by
 * structure id (id 0 holds the global defaults), and the structure ids linked to each view. Reads
 * go through the caches, whose loaders are the inner IO classes. Writes check license writability
 * and permissions, go straight to the database through those same classes, and then invalidate the
 * affected cache entries in finally blocks. Edits to a view build up in an AOBasedView until
 * saveChanges creates or updates the row. Structure settings carry a version number, and the
 * view-to-structure link rows are rewritten under that version so older links can be purged.
 */
package com.almworks.jira.structure.view;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.db.StructureToViewAO;
import com.almworks.jira.structure.db.ViewAO;
import com.almworks.jira.structure.db.ViewToStructureAO;
import com.almworks.jira.structure.permissions.BasicPermissionsValidator;
import com.almworks.jira.structure.permissions.PermissionsAccessor;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.permissions.PermissionUtils;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.java.ao.DBParam;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedViewManager extends LifecycleAwareComponent implements CachingComponent {
  private static final Logger log = LoggerFactory.getLogger(AOBasedViewManager.class);

  /**
   * Used for warnings about unreadable view rows, which could otherwise repeat on every cache
   * load.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(log);

  /**
   * Keys of the map returned by ViewManagerStatisticSource; it returns an empty map instead of
   * these keys when no loaded view has pins.
   */
  public static final String AVERAGE_PINNED_COLUMNS_COUNT = "averagePinnedColumnsCount";
  public static final String MAXIMUM_PINNED_COLUMNS_COUNT = "maximumPinnedColumnsCount";
  public static final String VIEWS_WITH_PIN_COUNT = "viewsWithPinCount";


  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final ObjectMapper myObjectMapper;
  private final StructureManager myStructureManager;
  private final PermissionsAccessor myPermissionsAccessor;
  private final BasicPermissionsValidator myPermissionsValidator;
  private final StructureLicenseManager myLicenseManager;
  private final StructureStatisticsManager myStatisticsManager;
  private final StructurePluginHelper myHelper;
  private final SavedColumnManager mySavedColumnManager;

  /**
   * Parsed views keyed by view id; ViewIO fills it and throws for ids of zero or below, for
   * missing rows and for unreadable rows.
   */
  private final Cache<Integer, StructureViewBean> myViews;
  /**
   * Holds a single entry under ALL_VIEWS_KEY with every view id in the table. It never expires, so
   * createView and deleteView must invalidate it explicitly.
   */
  private final Cache<String, IntList> myAllViews;
  private static final String ALL_VIEWS_KEY = "*";
  private final ViewIO myViewIO;

  /**
   * View settings keyed by structure id, where key 0 is the global default; a missing or
   * unreadable row loads as ViewSettings.EMPTY_SETTINGS.
   */
  private final Cache<Integer, ViewSettings> myStructureViews;
  private final StructureViewsIO myStructureViewsIO;

  /**
   * Reverse index from view id to the sorted, distinct ids of the structures whose settings
   * mention that view, read from the ViewToStructureAO link rows.
   */
  private final Cache<Integer, IntList> myViewStructures;
  private final ViewStructuresIO myViewStructuresIO;

  public AOBasedViewManager(AOHelper ao, StructureDatabaseProvider provider, StructureManager structureManager,
    PermissionsAccessor permissionsAccessor, StructureLicenseManager licenseManager,
    StructureStatisticsManager statisticsManager, StructurePluginHelper helper, SavedColumnManager savedColumnManager,
    SyncToolsFactory syncToolsFactory)
  {
    myActiveObjects = ao;
    myDbProvider = provider;
    myStructureManager = structureManager;
    myPermissionsAccessor = permissionsAccessor;
    myLicenseManager = licenseManager;
    myStatisticsManager = statisticsManager;
    myHelper = helper;
    mySavedColumnManager = savedColumnManager;
    // Created here rather than injected so that permission errors it raises are tagged with the
    // view id (see PermissionsValidator.error).
    myPermissionsValidator = new PermissionsValidator(helper);
    myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
    myViewIO = new ViewIO();
    // The three per-id caches share one slowly expiring setting; only the all-views list uses a
    // non-expiring cache.
    CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.view.cache.timeout");
    myViews = syncToolsFactory.getCache("view", settings, myViewIO);
    myAllViews = syncToolsFactory.getNonExpiringCache("allViews", new AllViewsLoader());
    myStructureViewsIO = new StructureViewsIO();
    myStructureViews = syncToolsFactory.getCache("structureViews", settings, myStructureViewsIO);
    myViewStructuresIO = new ViewStructuresIO();
    myViewStructures = syncToolsFactory.getCache("viewStructures", settings, myViewStructuresIO);
  }

  @NotNull
  public StructureView getView(@Nullable Long viewIdLong, @Nullable PermissionLevel requiredLevel) throws StructureException {
    try {
      // A cache miss runs ViewIO.load, whose StructureException comes back wrapped in
      // Cache.LoadException and is unwrapped below.
      StructureViewBean view = myViews.get(CommonUtil.toInt(viewIdLong));
      if (isAccessible(view, requiredLevel))
        return new AOBasedView(view);
    } catch (Cache.LoadException e) {
      Throwable cause = e.getCause();
      // Rethrowing the loader's own StructureException keeps its specific error code; any other
      // cause is reported as "not exists or not accessible" with the cause attached.
      if (cause instanceof StructureException)
        throw ((StructureException) cause);
      else
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewIdLong).causedBy(cause).withoutMessage();
    }
    // Reached when the view loaded but the caller lacks the level, so a view the user cannot see
    // gets the same error as a view that does not exist.
    throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewIdLong).withoutMessage();
  }

  private boolean isAccessible(StructureViewBean view, PermissionLevel requiredLevel) {
    // With security overridden every view counts as accessible. Otherwise the user must be allowed
    // to use Structure at all before the per-view level is compared with requiredLevel.
    if (!StructureAuth.isSecurityOverridden()) {
      if (!myHelper.isStructureAvailableToUser(StructureAuth.getUser()))
        return false;
      PermissionLevel effectiveLevel = myPermissionsAccessor.getViewPermissionLevel(view, StructureAuth.getUser());
      return effectiveLevel.includes(requiredLevel);
    }
    return true;
  }

  private void checkAccess(@Nullable Long viewIdLong, PermissionLevel requiredLevel) throws StructureException {
    try {
      // Unlike getView, a load failure here always becomes the generic not-exists error, even when
      // the loader threw a more specific StructureException.
      checkAccess(myViews.get(CommonUtil.toInt(viewIdLong)), requiredLevel);
    } catch (Cache.LoadException e) {
      throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewIdLong).withoutMessage();
    }
  }

  private void checkAccess(StructureViewBean view, PermissionLevel requiredLevel) throws StructureException {
    if (!StructureAuth.isSecurityOverridden()) {
      PermissionLevel effectiveLevel = myPermissionsAccessor.getViewPermissionLevel(view, StructureAuth.getUser());
      // A user with no access gets the not-exists error, so the existence of a hidden view is not
      // revealed; only users who can at least see the view get a denial error.
      if (effectiveLevel == PermissionLevel.NONE) {
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(view.getId()).withoutMessage();
      }
      if (!effectiveLevel.includes(requiredLevel)) {
        // The denial code follows the level that was asked for: a requirement that includes ADMIN
        // reports VIEW_ADMIN_DENIED, and anything lower reports VIEW_EDIT_DENIED.
        StructureError error = requiredLevel.includes(PermissionLevel.ADMIN) ?
          StructureErrors.VIEW_ADMIN_DENIED : StructureErrors.VIEW_EDIT_DENIED;
        throw error.forView(
          view == null ? null : view.getId()).withoutMessage();
      }
    }
  }

  @NotNull
  public List<StructureView> getViews(@Nullable PermissionLevel requiredLevel) {
    try {
      // The id list is loaded once for all users; access is filtered per view below, so every
      // caller shares one cached list.
      IntList viewIds = myAllViews.get(ALL_VIEWS_KEY);
      List<StructureView> views = new ArrayList<>(viewIds.size());
      for (IntIterator vid : viewIds)
        try {
          // A view that fails to load, such as one whose row was deleted after the list was
          // cached, is skipped with a debug message instead of failing the whole listing.
          StructureViewBean view = myViews.get(vid.value());
          if (isAccessible(view, requiredLevel))
            views.add(new AOBasedView(view));
        } catch (Cache.LoadException e) {
          log.debug("Skipping view #{} - {}", vid.value(), e.getMessage());
        }
      ApplicationUser user = StructureAuth.getUser();
      // Sorted by view name with the current user's collator, so the order follows the user's
      // locale rather than raw string order.
      Collections.sort(views, StructureFunc.VIEW_NAME.comparator(myHelper.getCollator(user)));
      return views;
    } catch (Cache.LoadException e) {
      log.warn("Could not get allViews", e.getCause());
      return Collections.emptyList();
    }
  }

  /** The stored view, without access checks; empty if there is no such view. */
  public Optional<StructureViewBean> getViewBean(long id) {
    try {
      // Any load failure, including ids of zero or below and unreadable rows, becomes an empty
      // Optional.
      return Optional.of(myViews.get(CommonUtil.toInt(id)));
    } catch (Cache.LoadException e) {
      return Optional.empty();
    }
  }

  @NotNull
  public PermissionLevel getViewPermission(@Nullable Long viewId, @Nullable ApplicationUser user) {
    try {
      // Looks up the level for the given user, not the current one, and skips the
      // Structure-availability check that isAccessible performs.
      return myPermissionsAccessor.getViewPermissionLevel(myViews.get(CommonUtil.toInt(viewId)), user);
    } catch (Cache.LoadException e) {
      return PermissionLevel.NONE;
    }
  }

  public boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level) {
    try {
      return isAccessible(myViews.get(CommonUtil.toInt(viewId)), level);
    } catch (Cache.LoadException e) {
      // For a view that cannot be loaded, the answer is true only if Structure is available to the
      // current user and the requested level is one that NONE itself includes.
      return myHelper.isStructureAvailableToCurrentUser() && PermissionLevel.NONE.includes(level);
    }
  }

  @NotNull
  public StructureView createView() {
    return new AOBasedView();
  }

  /**
   * Used by package code that must create views without the license writability check; saveChanges
   * skips checkWritable for such a view.
   */
  StructureView createViewNoWritableCheck() {
    AOBasedView view = new AOBasedView();
    view.setCheckWritable(false);
    return view;
  }

  /**
   * Recreates a view with the id carried in the builder, so validateView requires that id to be
   * present. ViewIO.create then inserts with createWithID.
   */
  public void restoreView(StructureViewBean.Builder builder) throws StructureException {
    validateView(builder);
    myViewIO.create(builder);
  }

  private void validateView(StructureViewBean.Builder builder) throws StructureException {
    if (!builder.isValid())
      throwInvalidView(builder);
  }

  /**
   * For new views the id is assigned by the database on insert, so a builder without an id must
   * still pass validation.
   */
  private void validateViewWithoutID(StructureViewBean.Builder builder) throws StructureException {
    if (!builder.isValidExceptId())
      throwInvalidView(builder);
  }

  private void throwInvalidView(StructureViewBean.Builder builder) throws StructureException {
    throw StructureErrors.INVALID_PARAMETER.withMessage("invalid view properties on creation: " + builder);
  }

  /**
   * The license and ADMIN checks come before any deletion. The view row goes first, then every
   * link row pointing at the view.
   */
  public void deleteView(@Nullable Long viewId) throws StructureException {
    myLicenseManager.checkWritable();
    checkAccess(viewId, PermissionLevel.ADMIN);
    int vid = CommonUtil.toInt(viewId);
    try {
      myViewIO.delete(vid);
      myViewStructuresIO.delete(vid);
    } finally {
      // The finally block invalidates the caches even if a delete step threw, so a partial
      // deletion is not hidden behind stale cached data.
      myViews.invalidate(vid);
      myAllViews.invalidate(ALL_VIEWS_KEY);
      myViewStructures.invalidate(vid);
    }
  }

  @NotNull
  public ViewSettings getViewSettings(@Nullable Long structureId) throws StructureException {
    // Checks structure visibility through the structure manager before reading, so settings of a
    // hidden structure are never returned.
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW))
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    int sid = CommonUtil.toInt(structureId);
    try {
      return myStructureViews.get(sid);
    } catch (Cache.LoadException e) {
      // A load failure is logged and treated as "no settings", which callers such as getMenuItems
      // handle by falling back to the global defaults.
      log.error("Error loading view settings for structure " + structureId, e.getCause());
      return ViewSettings.EMPTY_SETTINGS;
    }
  }

  @NotNull
  public Map<Long, String> getViewSettingsEncoded() {
    return myStructureViewsIO.getViewSettingsEncoded();
  }

  public void setViewSettings(@Nullable Long structureId, @Nullable ViewSettings settings) throws StructureException {
    myLicenseManager.checkWritable();
    checkStructureAdminAccess(structureId);
    int sid = CommonUtil.toInt(structureId);
    try {
      // A null result means the settings write did not take effect: either an insert hit a
      // constraint violation or the versioned update matched no row. In that case the link rows
      // are left as they are.
      Integer newStructureViewsVersion = myStructureViewsIO.update(sid, settings);
      if (newStructureViewsVersion != null) {
        // Rewrites the view-to-structure links under the version just written, so link rows from
        // older versions of this structure's settings get purged.
        myViewStructuresIO.update(sid, settings, newStructureViewsVersion);
      }
    } finally {
      myStructureViews.invalidate(sid);
      // Every view-to-structures entry is dropped, not only some, because changed settings can add
      // or remove this structure under any number of view ids.
      myViewStructures.invalidateAll();
    }
  }

  private void checkStructureAdminAccess(Long structureId) throws StructureException {
    if (!StructureAuth.isSecurityOverridden()) {
      // A user who can view the structure but not administer it gets STRUCTURE_ADMIN_DENIED.
      // Anyone with less than VIEW gets the not-exists error, so the structure's existence is not
      // revealed.
      PermissionLevel structurePerm = myStructureManager.getStructurePermission(structureId);
      if (!structurePerm.includes(PermissionLevel.ADMIN)) {
        StructureError error = structurePerm.includes(PermissionLevel.VIEW) ?
          StructureErrors.STRUCTURE_ADMIN_DENIED : StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
        throw error.forStructure(structureId).withoutMessage();
      }
    } else {
      // With security overridden only existence is checked, passing a null level to isAccessible.
      if (!myStructureManager.isAccessible(structureId, null))
        throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    }
  }

  @NotNull
  public ViewSettings getDefaultViewSettings() {
    try {
      // Structure id 0 is reserved for the global default settings in the StructureToViewAO table.
      return myStructureViews.get(0);
    } catch (Cache.LoadException e) {
      log.error("Error loading default view settings", e.getCause());
      return ViewSettings.EMPTY_SETTINGS;
    }
  }

  /**
   * Does NOT check licence writeability.
   * Use setDefaultViewSettings if you don't know what you're doing.
   *
   */
  void setDefaultViewSettingsNoWritableCheck(@Nullable ViewSettings settings) throws StructureException {
    // Only the global administrator may change defaults unless security is overridden.
    if (!StructureAuth.isSecurityOverridden()) {
      if (!myHelper.isAdmin(StructureAuth.getUser()))
        throw StructureErrors.JIRA_ADMIN_DENIED.withMessage(("only JIRA administrator may update global default view settings"));
    }

    try {
      // The returned version is ignored, so no view-to-structure link rows are ever written for
      // the defaults under key 0.
      myStructureViewsIO.update(0, settings);
    } finally {
      myStructureViews.invalidate(0);
    }
  }

  public void setDefaultViewSettings(@Nullable ViewSettings settings) throws StructureException {
    myLicenseManager.checkWritable();
    setDefaultViewSettingsNoWritableCheck(settings);
  }

  @NotNull
  public List<StructureViewMenuItem> getMenuItems(@Nullable Long structureId, @Nullable StructurePage page) {
    ViewSettings viewSettings = null;
    // If a structure id is given but the structure is not visible to the user, the menu is empty
    // rather than falling back to the defaults.
    if (structureId != null) {
      try {
        viewSettings = getViewSettings(structureId);
      } catch (StructureException e) {
        return Collections.emptyList();
      }
    }
    // Settings that are missing or not defined for the structure fall back to the global defaults,
    // so a structure without its own configuration shows the default menu.
    if (viewSettings == null || !viewSettings.isDefined())
      viewSettings = getDefaultViewSettings();

    List<StructureViewMenuItem> menuItems = new ArrayList<>();
    boolean isDefaultAdded = false;
    for (ViewSettings.AssociatedView associatedView : viewSettings.getAssociatedViews()) {
      // Only associated views marked for this page appear. Views the user cannot see or that fail
      // to load are left out silently.
      if (associatedView.isOnMenu(page)) {
        try {
          StructureViewBean viewBean =
            myViews.get(CommonUtil.toInt(associatedView.getViewId()));

          if (isAccessible(viewBean, PermissionLevel.VIEW)) {
            StructureView view = new AOBasedView(viewBean);
            boolean isPreferred = associatedView.isDefault(page);
            // The first preferred view is moved to the front and later ones are appended in order
            // while still flagged preferred. Example: associations A (menu only), B (default) and
            // C (default) give [B preferred, A, C preferred].
            if (isPreferred && !isDefaultAdded) {
              menuItems.add(0, new StructureViewMenuItem(view, true));
              isDefaultAdded = true;
            } else {
              menuItems.add(new StructureViewMenuItem(view, isPreferred));
            }
          }
        } catch (Cache.LoadException e) {
          log.debug("gmi fail v#{} {}", associatedView.getViewId(), e.getCause().getMessage());
        }
      }
    }
    return menuItems;
  }

  @NotNull
  public List<Structure> getAssociatedStructures(@Nullable Long viewIdLong) throws StructureException {
    // The VIEW check runs before the lookup, so an inaccessible view fails with an exception
    // instead of returning an empty list.
    checkAccess(viewIdLong, PermissionLevel.VIEW);
    int vid = CommonUtil.toInt(viewIdLong);
    List<Structure> structures = new ArrayList<>();
    try {
      IntList structureIds = myViewStructures.get(vid);
      for (IntIterator sid : structureIds) {
        try {
          // Each linked structure is re-checked with VIEW permission, and structures the user
          // cannot see or that no longer exist are skipped.
          Structure structure = myStructureManager.getStructure(Util.toLong(sid.value()), PermissionLevel.VIEW);
          structures.add(structure);
        } catch (StructureException e) {
          log.debug("Skipping structure #{} - {}", sid.value(), e.getMessage());
        }
      }
      ApplicationUser user = StructureAuth.getUser();
      Collections.sort(structures, StructureFunc.STRUCTURE_NAME.comparator(myHelper.getCollator(user)));
    } catch (Cache.LoadException e) {
      log.warn("Could not load structures for view " + vid, e.getCause());
    }
    return structures;
  }

  public void makeDefaultForStructure(@Nullable Long viewIdLong, @Nullable Long structureId,
    @Nullable StructurePage page) throws StructureException
  {
    // The caller needs ADMIN on the structure but only VIEW on the view. License writability is
    // checked later, inside setViewSettings.
    checkStructureAdminAccess(structureId);
    checkAccess(viewIdLong, PermissionLevel.VIEW);
    assert viewIdLong != null;
    ViewSettings viewSettings = getViewSettings(structureId);
    // When the structure has no settings of its own, the global defaults are copied and then
    // become this structure's own settings once saved.
    if (!viewSettings.isDefined())
      viewSettings = getDefaultViewSettings();
    Long defaultViewId = viewSettings.getDefaultViewForPage(page);
    // Nothing is written when the view is already the default for this page.
    if (defaultViewId != null && defaultViewId.equals(viewIdLong)) {
      return;
    }
    ViewSettings.Builder builder = new ViewSettings.Builder(viewSettings);
    ViewSettings.AssociatedView.Builder existing = null;
    if (builder.getViews() != null) {
      List<ViewSettings.AssociatedView.Builder> associated = builder.getViews();
      // Searches the associated views for this view id; what happens next depends on whether the
      // view is already associated.
      existing = associated.stream().filter(candidate -> viewIdLong.equals(candidate.getViewId())).findAny().orElse(null);
      if (existing != null) {
        for (ViewSettings.AssociatedView.Builder associatedView : associated) {
          if (associatedView.getDefaultPages() != null) {
            Set<StructurePage> defaultPages = associatedView.getDefaultPages();
            // Clears this page from every associated view's default set first, so that after the
            // change only the chosen view is the default for the page.
            defaultPages.remove(page);
            associatedView.setDefaultPages(defaultPages);
          }
        }
        addPageToDefaults(existing, page);
        builder.setViews(associated);
      }
    }
    if (existing == null) {
      // A view that is not yet associated is inserted at position 0, with this page in both its
      // menu pages and its default pages.
      builder.addView(0, viewIdLong, Collections.singletonList(page), Collections.singletonList(page));
    }
    setViewSettings(structureId, builder.build());
  }

  private void addPageToDefaults(ViewSettings.AssociatedView.Builder view, StructurePage page) {
    // Null page sets are replaced with empty EnumSets before adding. The page is added to the menu
    // pages as well, because a default view must also appear on the menu for that page.
    Set<StructurePage> defaultPages = view.getDefaultPages() == null ? EnumSet.noneOf(StructurePage.class) : view.getDefaultPages();
    Set<StructurePage> menuPages = view.getMenuPages() == null ? EnumSet.noneOf(StructurePage.class) : view.getMenuPages();
    defaultPages.add(page);
    menuPages.add(page);
    view.setDefaultPages(defaultPages);
    view.setMenuPages(menuPages);
  }

  private void checkCurrentUserCanCreateViews() throws StructureException {
    if (!StructureAuth.isSecurityOverridden()) {
      ApplicationUser user = StructureAuth.getUser();
      if (!myHelper.isViewCreationAllowed(user))
        throw StructureErrors.VIEW_CREATION_DENIED.withMessage("user " + StructureUtil.username(user) + " is not allowed to create views");
    }
  }

  private void checkPermissionRules(StructureViewBean.Builder builder) throws StructureException {
    // The rules are checked only when the builder carries permissions, and never with security
    // overridden; a builder without permissions leaves the stored rules untouched.
    if (!StructureAuth.isSecurityOverridden() && builder.hasPermissions()) {
      ApplicationUser user = StructureAuth.getUser();

      if (!builder.getPermissions().isEmpty() && !myHelper.isViewSharingAllowed(user)) {
        // A builder without an id is a new view, so a sharing refusal reports
        // VIEW_CREATION_DENIED; for an existing view it reports VIEW_EDIT_DENIED.
        StructureError error = builder.getId() == null ? StructureErrors.VIEW_CREATION_DENIED :
          StructureErrors.VIEW_EDIT_DENIED;
        throw error.withMessage("user " + StructureUtil.username(user) + " is not allowed to share views");
      }

      myPermissionsValidator.validate(builder.getId(), builder.getPermissions());
    }
  }

  private void checkCurrentUserCanUpdateView(StructureViewBean.Builder current, StructureViewBean.Builder update) throws StructureException {
    PermissionLevel perm = PermissionLevel.EDIT;
    // Changing the name, description, owner or permission rules requires ADMIN; other changes such
    // as the specification need only EDIT. Example: an update that sets an unchanged name and a
    // new specification needs EDIT, while a different name needs ADMIN.
    if (update.getName() != null && !update.getName().equals(current.getName()) ||
      update.getDescription() != null && !update.getDescription().equals(current.getDescription()) ||
      update.hasOwner() && !update.getOwner().equals(current.getOwner()) ||
      update.hasPermissions() && !update.getPermissions().equals(current.getPermissions()))
      perm = PermissionLevel.ADMIN;
    // Access is judged against the stored state the update is based on, not against the cached
    // view.
    checkAccess(current.build(), perm);
  }

  @Override
  public void clearCaches() {
    myAllViews.invalidateAll();
    myViews.invalidateAll();
    myStructureViews.invalidateAll();
    myViewStructures.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  public void clearUserCaches(@NotNull String userKey) {
  }

  protected void startComponent() {
    // Statistics are registered at component start so that the source is added once per component
    // lifecycle rather than in the constructor.
    myStatisticsManager.addStatisticSource(new ViewManagerStatisticSource());
  }

  /**
   * A view handle that overlays pending edits in myBuilder on top of the stored values in
   * myOriginalValues. Getters prefer a non-null pending value; setters only touch the builder, and
   * nothing reaches the database until saveChanges.
   */
  private class AOBasedView implements StructureView {
    @Nullable
    private StructureViewBean.Builder myBuilder;
    @NotNull
    private StructureViewBean myOriginalValues;

    private boolean myCheckWritable = true;
    /**
     * A separate context is kept per view handle and passed on every getSpecification call to
     * SavedColumnManager.adjustViewSpecification.
     */
    private final SavedColumnContext myColumnContext = new SimpleSavedColumnContext();

    public AOBasedView() {
      this(StructureViewBean.EMPTY);
    }

    public AOBasedView(@NotNull StructureViewBean bean) {
      myOriginalValues = bean;
    }

    void setCheckWritable(boolean check) {
      myCheckWritable = check;
    }

    @Override
    public long getId() {
      Long id = myBuilder == null ? null : myBuilder.getId();
      return id != null ? id : myOriginalValues.getId();
    }

    @Override
    @NotNull
    public String getName() {
      String name = myBuilder == null ? null : myBuilder.getName();
      return name != null ? name : myOriginalValues.getName();
    }

    @Override
    @NotNull
    public String getDescription() {
      String desc = myBuilder == null ? null : myBuilder.getDescription();
      return desc != null ? desc : myOriginalValues.getDescription();
    }

    @Override
    @NotNull
    public ViewSpecification getSpecification() {
      ViewSpecification.Builder specBuilder = myBuilder == null ? null : myBuilder.getSpecification();
      // Both the pending and the stored specification pass through the saved-column adjustment, so
      // callers never get the raw stored specification.
      ViewSpecification unadjusted = specBuilder != null ? specBuilder.build() : myOriginalValues.getSpecification();
      return mySavedColumnManager.adjustViewSpecification(unadjusted, myColumnContext);
    }

    @Override
    @Nullable
    public ApplicationUser getOwner() {
      PermissionSubject owner = myBuilder == null ? null : myBuilder.getOwner();
      if (owner == null)
        owner = myOriginalValues.getOwner();
      // Only owners stored as Jira users are resolved to a user object; any other subject type, or
      // no owner, gives null.
      if (owner != null && owner instanceof PermissionSubject.JiraUser)
        return JiraUsers.byKey(((PermissionSubject.JiraUser) owner).getUserKey());
      else
        return null;
    }

    @Override
    @NotNull
    public List<PermissionRule> getPermissions() {
      // Permissions are overlaid by the hasPermissions flag rather than by null, so a pending
      // empty list still replaces the stored rules.
      return myBuilder != null && myBuilder.hasPermissions() ? myBuilder.getPermissions() : myOriginalValues.getPermissions();
    }

    @Override
    @NotNull
    public PermissionLevel getEffectivePermission(@Nullable ApplicationUser user) {
      return getViewPermission(getId(), user);
    }

    @Override
    public boolean isShared() {
      return PermissionUtils.isShared(getPermissions());
    }

    @Override
    public boolean isPublic() {
      return PermissionUtils.isPublic(getPermissions());
    }

    @NotNull
    public StructureView setName(@Nullable String name) {
      builder().setName(name);
      return this;
    }

    @NotNull
    public StructureView setDescription(@Nullable String description) {
      builder().setDescription(description);
      return this;
    }

    @Override
    @NotNull
    public StructureView setOwner(@Nullable ApplicationUser owner) {
      builder().setOwner(owner == null ? null : new PermissionSubject.JiraUser(owner));
      return this;
    }

    @NotNull
    public StructureView setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
      builder().setPermissions(permissions);
      return this;
    }

    @NotNull
    public StructureView setSpecification(@Nullable ViewSpecification specification) {
      builder().setSpecification(new ViewSpecification.Builder(specification));
      return this;
    }

    @Override
    @NotNull
    public StructureView setSpecification(@Nullable ViewSpecification.Builder specification) {
      builder().setSpecification(specification);
      return this;
    }

    @Override
    @NotNull
    public StructureView update(@Nullable StructureViewBean.Builder builder) {
      // The given builder's properties are copied into the pending builder, with the caller's
      // builder acting as the source of the diff.
      if (builder != null)
        builder.updatePropertiesOf(builder());
      return this;
    }

    @Override
    @NotNull
    public StructureView makePublic() {
      return setPermissions(PermissionUtils.makePublic(getPermissions()));
    }

    /**
     * The pending builder is created lazily, so a view with no edits keeps myBuilder null and
     * saveChanges can skip the update.
     */
    private StructureViewBean.Builder builder() {
      if (myBuilder == null)
        myBuilder = new StructureViewBean.Builder();
      return myBuilder;
    }


    @Override
    @NotNull
    public StructureView saveChanges() throws StructureException {
      if (myCheckWritable)
        myLicenseManager.checkWritable();
      long id = myOriginalValues.getId();
      StructureViewBean newValues;
      // An id of 0 means the view was never saved, so the view is created even when there are no
      // pending edits.
      if (id == 0) // create
        newValues = createView(myBuilder != null ? myBuilder : new StructureViewBean.Builder());
      else {
        // An existing view with no pending edits skips the database entirely.
        if (myBuilder == null) return this;
        newValues = updateView(id);
      }
      // After a save the written values become the new baseline, and the pending edits are dropped
      // so the next save starts from an empty diff.
      myOriginalValues = newValues;
      myBuilder = null;
      return this;
    }

    private StructureViewBean createView(@NotNull StructureViewBean.Builder builder) throws StructureException {
      // here builder.id == null, so builder.isValid would return false
      checkCurrentUserCanCreateViews();
      // The owner is set on a clone, so the pending builder itself is not modified. No owner is
      // forced when there is no current user or security is overridden.
      builder = setCurrentUserAsOwner(builder);
      validateViewWithoutID(builder);
      checkPermissionRules(builder);
      long id = myViewIO.create(builder);
      builder.setId(id);
      // Only the id list is invalidated; the new id has no entry in the view cache yet, so nothing
      // stale can be read there.
      myAllViews.invalidate(ALL_VIEWS_KEY);
      return builder.build();
    }

    private StructureViewBean.Builder setCurrentUserAsOwner(StructureViewBean.Builder builder) {
      ApplicationUser user = StructureAuth.getUser();
      boolean ownerForced = StructureAuth.isSecurityOverridden();
      if (user != null && !ownerForced) {
        builder = builder.clone();
        builder.setOwner(new PermissionSubject.JiraUser(user));
      }
      return builder;
    }

    private StructureViewBean updateView(long id) throws StructureException {
      // The diff is first checked against the cached original to reject invalid results early.
      // ViewIO.update then applies the same diff again to the row it reads from the database.
      StructureViewBean.Builder appliedDiff = apply(myOriginalValues, myBuilder);
      if (appliedDiff.isValid()) {
        StructureViewBean.Builder newBuilder = myViewIO.update(id, myBuilder);
        // The cache entry is invalidated so the next get reloads the row, picking up any fields
        // changed by other writers.
        myViews.invalidate(CommonUtil.toInt(id));
        return newBuilder.build();
      } else
        throw StructureErrors.INVALID_PARAMETER.forView(id).withMessage("invalid view properties: " + appliedDiff);
    }

    private StructureViewBean.Builder apply(StructureViewBean base, StructureViewBean.Builder diff) {
      StructureViewBean.Builder builder = new StructureViewBean.Builder(base);
      diff.updatePropertiesOf(builder);
      return builder;
    }

    @Override
    public String toString() {
      return "StructureView(" + getId() + ": " + getName() + ")";
    }
  }

  private static class PermissionsValidator extends BasicPermissionsValidator {

    public PermissionsValidator(StructurePluginHelper helper) {
      super(helper);
    }

    @Override
    protected StructureException.Builder error(StructureError error, Long entity) {
      // Errors from the base permission validation are tagged with the view id.
      return error.forView(entity);
    }
  }


  private class ViewIO implements Cache.Loader<Integer, StructureViewBean> {
    @Override
    @NotNull
    public StructureViewBean load(@NotNull Integer vid) throws StructureException {
      // Ids of zero or below are rejected without a database read, which also covers the
      // unsaved-view id 0.
      if (vid <= 0)
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(Util.toLong(vid)).withoutMessage();
      ViewAO ao = myActiveObjects.get(ViewAO.class, vid);
      // A missing row and an unreadable row both end in the same not-exists error.
      StructureViewBean.Builder builder = ao == null ? null : readData(ao, ao.getID());
      if (builder == null)
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(Util.toLong(vid)).withoutMessage();
      return builder.build();
    }

    @Nullable
    private StructureViewBean.Builder readData(ViewAO ao, int vid) {
      StructureViewBean.Builder builder;
      String data = ao.getData();
      // Empty or undeserializable JSON yields null, which the callers turn into a not-exists error
      // instead of a parse failure.
      if (StringUtils.isEmpty(data)) {
        considerateLogger.warn("readData(" + vid + "):", "empty data");
        return null;
      }
      try {
        builder = myObjectMapper.readValue(data, StructureViewBean.Builder.class);
      } catch (IOException e) {
        considerateLogger.warn("readData(" + vid + "):", "failed to deserialize", e);
        return null;
      }
      // The id always comes from the row's primary key, overriding any id found in the JSON.
      builder.setId(Util.toLong(vid));
      return builder;
    }

    public long create(StructureViewBean.Builder values) throws StructureException {
      String data = StructureUtil.toJson(values, myObjectMapper);
      Long id = values.getId();
      DBParam params = new DBParam("C_DATA", data);
      // Without an id the database assigns one. With an id, as in restoreView, the row is inserted
      // under that exact id.
      if (id == null) {
        ViewAO ao = myActiveObjects.create(ViewAO.class, params);
        return Util.toLong(ao.getID());
      } else
        return myActiveObjects.createWithID(ViewAO.class, CommonUtil.toInt(id), params);
    }

    @NotNull
    public StructureViewBean.Builder update(long viewId, StructureViewBean.Builder diff) throws StructureException {
      int vid = CommonUtil.toInt(viewId);
      // Id 0 is rejected before the database is touched.
      if (vid == 0)
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage();
      // This method reads, merges and saves the row through Active Objects, so it asserts it is
      // not running inside a transaction.
      myDbProvider.assertNotInTransaction("StructureViewManager");
      ViewAO ao = myActiveObjects.get(ViewAO.class, vid);
      if (ao == null)
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage();
      StructureViewBean.Builder current = readData(ao, vid);
      if (current == null)
        throw StructureErrors.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage();
      // Permission is checked against the stored row rather than the cached copy, so the
      // ADMIN-versus-EDIT decision uses the latest state.
      checkCurrentUserCanUpdateView(current, diff);
      // Whether the rules changed is computed before the merge, because after updatePropertiesOf
      // the current rules equal the diff's and the comparison would always be false.
      boolean checkPermissions = diff.hasPermissions() && !diff.getPermissions().equals(current.getPermissions());
      diff.updatePropertiesOf(current);
      // A merged result that fails validation is logged as an error and thrown as GENERIC_ERROR,
      // and the row is not written.
      if (current.isValid()) {
        if (checkPermissions)
          checkPermissionRules(current);
        String newData = StructureUtil.toJson(current, myObjectMapper);
        ao.setData(newData);
        AOHelper.save(ao);
        return current;
      } else {
        String msg = String.format("Error when updating view #%d with %s. It may mean Structure database has been corrupted.", vid, current);
        log.error(msg);
        throw StructureErrors.GENERIC_ERROR.forView(viewId).withMessage(msg);
      }
    }

    public void delete(int vid) throws StructureException {
      // Deletes by id with plain SQL. Any row count other than 1, including 0 for an already
      // deleted view, is only logged.
      int delRows = myActiveObjects.deleteWithSQL(ViewAO.class, myActiveObjects.idEquals(), vid);
      if (delRows != 1)
        log.warn("attempt to delete view #{} failed: deleted {} views", vid, delRows);
    }
  }

  private class AllViewsLoader implements Cache.Loader<String, IntList> {
    /**
     * Lazily built SQL that selects every id in the view table.
     */
    private final StrongLazyReference<String> mySql = myActiveObjects.sql("SELECT %s FROM %s", "ID", ViewAO.class);

    @Override
    @NotNull
    public IntList load(@NotNull String userKey) throws SQLException {
      IntArray viewIds = new IntArray();
      try (Connection connection = myActiveObjects.getConnection()) {
        try (PreparedStatement st = myDbProvider.preparedStatement(connection, mySql.get())) {
          try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
              viewIds.add(rs.getInt(1));
            }
          }
        }
      }
      return viewIds;
    }
  }

  private class StructureViewsIO implements Cache.Loader<Integer, ViewSettings> {
    /**
     * Optimistic-lock update that writes the settings and the new version only if the row still
     * holds the version read earlier.
     */
    private final StrongLazyReference<String> myUpdateSql = myActiveObjects.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?", StructureToViewAO.class, "C_VIEW_SETTINGS", "C_VERSION", "C_STRUCTURE_ID", "C_VERSION");

    @Override
    @NotNull
    public ViewSettings load(@NotNull Integer sid) {
      StructureToViewAO ao = myActiveObjects.get(StructureToViewAO.class, sid);
      if (ao != null) {
        String data = ao.getViewSettings();
        // If the settings cannot be turned into a builder, the structure is treated as having no
        // row.
        ViewSettings.Builder builder = StructureUtil.fromJson(data, ViewSettings.Builder.class, myObjectMapper);
        if (builder != null)
          return builder.build();
      }
      // Both paths return empty settings; a missing row for id 0 also logs a warning, because the
      // global defaults are expected to exist.
      if (sid > 0)
        return ViewSettings.EMPTY_SETTINGS;
      log.warn("No default view settings, falling back to empty");
      return ViewSettings.EMPTY_SETTINGS;
    }

    @Nullable
    public Integer update(int sid, @Nullable ViewSettings settings) {
      String data;
      // Null settings are stored as null data, which clears an existing row's settings rather than
      // deleting the row.
      if (settings == null)
        data = null;
      else {
        data = StructureUtil.toJson(new ViewSettings.Builder(settings), myObjectMapper);
        assert !data.isEmpty() : settings;
      }
      myDbProvider.assertNotInTransaction("StructureViewManager");
      StructureToViewAO ao = myActiveObjects.get(StructureToViewAO.class, sid);
      // With no row and null data nothing is written and null is returned, so the caller skips the
      // link-row update.
      if (ao == null && data != null) {
        return insert(sid, data);
      } else if (ao != null) {
        return updateOrDelete(ao, data);
      }
      return null;
    }

    private Integer insert(int sid, @NotNull String data) {
      try {
        myActiveObjects.create(StructureToViewAO.class, new DBParam("C_STRUCTURE_ID", sid),
          new DBParam("C_VIEW_SETTINGS", data), new DBParam("C_VERSION", 0));
        // A new row starts at version 0, and that version is used for its link rows.
        return 0;
      } catch (StorageSubsystemException e) {
        // A constraint violation on insert returns null instead of throwing, so the caller leaves
        // the link rows unchanged; other storage errors propagate.
        if (AOUtil.isConstraintViolationException(e)) {
          log.debug("SV insert failed sid={} data={}", sid, data);
          return null;
        } else
          throw e;
      }
    }

    private Integer updateOrDelete(@NotNull StructureToViewAO ao, @Nullable String data) {
      int sid = ao.getStructureId();
      int ver = ao.getVersion();
      // Example: a row read at version 4 is written as version 5 only if it still holds 4. If
      // another writer already bumped it, no row matches and null is returned.
      int newVer = ver + 1;
      try (Connection connection = myActiveObjects.getConnection();
           PreparedStatement st = myDbProvider.preparedStatement(connection, myUpdateSql.get())) {
        myDbProvider.setParameter(st, 1, data);
        myDbProvider.setParameter(st, 2, newVer);
        myDbProvider.setParameter(st, 3, sid);
        myDbProvider.setParameter(st, 4, ver);
        int updatedRows = st.executeUpdate();
        // More than one updated row means the structure id is duplicated in the table, which is
        // logged but still treated as success.
        if (updatedRows > 1)
          log.error("detected {} duplicate rows in {}", updatedRows, myDbProvider.getTableNameWithSchema(StructureToViewAO.class));
        if (log.isDebugEnabled()) {
          if (updatedRows > 0)
            log.debug("SV#" + sid + " " + ver + " -> " + newVer + " | " + data);
          else
            log.debug("SV update/delete failed sid={} data={} ver={}", sid, data, ver);
        }
        return updatedRows > 0 ? newVer : null;
      } catch (SQLException e) {
        throw new StorageSubsystemException(e);
      }
    }

    @NotNull
    public Map<Long, String> getViewSettingsEncoded() {
      // A TreeMap keeps the result ordered by structure id and holds the raw stored JSON,
      // including null for cleared settings.
      Map<Long, String> result = new TreeMap<>();
      for (StructureToViewAO ao : myActiveObjects.find(StructureToViewAO.class)) {
        result.put(Util.toLong(ao.getStructureId()), ao.getViewSettings());
      }
      return result;
    }
  }

  private class ViewStructuresIO implements Cache.Loader<Integer, IntList> {
    /**
     * Both fragments are WHERE clauses passed to deleteWithSQL: one removes all links of a view,
     * the other removes a structure's links older than a version.
     */
    private final StrongLazyReference<String> myDeleteByViewSqlWhere = myActiveObjects.sql("%s = ?", "C_VIEW_ID");
    private final StrongLazyReference<String> myPurgeSql = myActiveObjects.sql("%s = ? AND %s < ?", "C_STRUCTURE_ID", "C_VERSION");

    @Override
    @NotNull
    public IntList load(@NotNull Integer vid) {
      IntArray sids = new IntArray();
      List<ViewToStructureAO> aos = myActiveObjects
        .find(ViewToStructureAO.class, AOHelper.whereEq("C_VIEW_ID", vid));
      for (ViewToStructureAO ao : aos)
        sids.add(ao.getStructureId());
      // Duplicates are removed because, between insertStructureViews and purgeStructureViews, the
      // same view and structure pair can exist under both the old and new versions.
      sids.sortUnique();
      return sids;
    }

    public void update(int sid, @Nullable ViewSettings settings, int ver) {
      myDbProvider.assertNotInTransaction("StructureViewManager");
      List<ViewSettings.AssociatedView> views = settings == null ? null : settings.getAssociatedViews();
      if (views != null) {
        // New link rows are inserted before the old ones are purged, so readers never see a moment
        // with no links for the structure.
        insertStructureViews(sid, views, ver);
      }
      // Example: moving from version 3 to 4 inserts rows tagged 4 and then deletes this
      // structure's rows with version below 4. With null settings only the purge runs, removing
      // all older links.
      purgeStructureViews(sid, ver);
    }

    private void insertStructureViews(int sid, List<ViewSettings.AssociatedView> views, int ver) {
      for (ViewSettings.AssociatedView view : views) {
        int vid = CommonUtil.toInt(view.getViewId());
        // Associations with non-positive view ids get no link row.
        if (vid > 0)
          myActiveObjects.create(ViewToStructureAO.class,
            new DBParam("C_STRUCTURE_ID", sid), new DBParam("C_VIEW_ID", vid),
            new DBParam("C_VERSION", ver));
      }
    }

    private void purgeStructureViews(int sid, int ver) {
      myActiveObjects.deleteWithSQL(ViewToStructureAO.class, myPurgeSql.get(), sid, ver);
    }

    public void delete(int vid) {
      myActiveObjects.deleteWithSQL(ViewToStructureAO.class, myDeleteByViewSqlWhere.get(), vid);
    }
  }

  private class ViewManagerStatisticSource implements StatisticSource {
    @Override
    public Map<String, Double> getStatistics() {
      // Only views whose pin list is non-empty are counted. Example: pin counts 2, 0 and 4 give
      // count 2, average 3.0 and maximum 4.
      IntSummaryStatistics statistics = myViews.getKeys().stream()
          .map(this::getPinsList)
          .filter(p -> !p.isEmpty())
          .mapToInt(List::size)
          .summaryStatistics();
      // IntSummaryStatistics reports a maximum of Integer.MIN_VALUE when empty, so the empty map
      // is returned instead of meaningless values.
      if (statistics.getCount() > 0) {
        return ImmutableMap.of(
            AVERAGE_PINNED_COLUMNS_COUNT, statistics.getAverage(),
            MAXIMUM_PINNED_COLUMNS_COUNT, (double) statistics.getMax(),
            VIEWS_WITH_PIN_COUNT, (double) statistics.getCount()
        );
      } else {
        return Collections.emptyMap();
      }
    }

    private List<String> getPinsList(Integer viewId) {
      try {
        // Qualified with the outer instance because the statistic source is an inner class. A view
        // that fails to load yields an empty list and is excluded from the statistics.
        return AOBasedViewManager.this.myViews.get(viewId).getSpecification().getPins();
      } catch (Cache.LoadException ex) {
        considerateLogger.warn("readData(" + viewId + "):", "cannot load view " + viewId, ex);
      } catch (StructureRuntimeException ex) {
        considerateLogger.warn("readData(" + viewId + "):", "cannot load view " + viewId, ex.getCause());
      }
      return Collections.emptyList();
    }
  }
}
