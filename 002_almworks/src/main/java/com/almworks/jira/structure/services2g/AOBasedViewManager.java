/*
 * Manages structure views and their links to structures, stored in Active Objects tables and read
 * through four caches. Reads go through the caches: views by id (loaded by ViewIO), the list of
 * all view ids under one key, view settings by structure id with 0 for the global default
 * (StructureViewsIO), and structure ids by view id (ViewStructuresIO). Writes go to the database
 * through the same IO helpers and then invalidate the affected cache entries in finally blocks.
 * Callers get AOBasedView objects that hold edits in a builder until saveChanges persists them.
 * Settings for a structure are versioned JSON rows, and each update is copied into per-view
 * association rows tagged with that version so older rows can be purged.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services.BasicPermissionsValidator;
import com.almworks.jira.structure.services.PermissionsAccessor;
import com.almworks.jira.structure.services2g.entity.AOUtil;
import com.almworks.jira.structure.services2g.entity.StructureToViewAO;
import com.almworks.jira.structure.services2g.entity.ViewAO;
import com.almworks.jira.structure.services2g.entity.ViewToStructureAO;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.java.ao.DBParam;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CachingComponent so that clearCaches can drop all four caches at once; it has no
 * per-user cache state.
 */
public class AOBasedViewManager implements CachingComponent {
  private static final Logger log = LoggerFactory.getLogger(AOBasedViewManager.class);

  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final ObjectMapper myObjectMapper;
  private final StructureManager myStructureManager;
  private final PermissionsAccessor myPermissionsAccessor;
  private final BasicPermissionsValidator myPermissionsValidator;
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myHelper;

  /**
   * Caches StructureViewBean.
   * Keys: Integer
   * Values: StructureViewBean
   */
  private final Cache<Integer, StructureViewBean> myViews;

  /**
   * Caches set of all persisted views.
   * Keys: String
   * Values: IntList
   */
  private final Cache<String, IntList> myAllViews;
  /**
   * The only key used with myAllViews; AllViewsLoader ignores the key it is given.
   */
  private static final String ALL_VIEWS_KEY = "*";

  /**
   * Serves as the loader of myViews and also does the view inserts, updates and deletes.
   */
  private final ViewIO myViewIO;

  /**
   * Caches persisted view settings for a structure.
   * Keys: Integer
   * Values: ViewSettings
   */
  private final Cache<Integer, ViewSettings> myStructureViews;

  private final StructureViewsIO myStructureViewsIO;

  /**
   * Caches list of structures that are associated with a view.
   * Keys: Integer
   * Values: IntList
   */
  private final Cache<Integer, IntList> myViewStructures;

  private final ViewStructuresIO myViewStructuresIO;

  public AOBasedViewManager(AOHelper ao, StructureDatabaseProvider provider, StructureManager structureManager,
    PermissionsAccessor permissionsAccessor, StructureLicenseManager licenseManager, StructurePluginHelper helper,
    SyncToolsFactory syncToolsFactory)
  {
    myActiveObjects = ao;
    myDbProvider = provider;
    myStructureManager = structureManager;
    myPermissionsAccessor = permissionsAccessor;
    myLicenseManager = licenseManager;
    myHelper = helper;
    // The subclass only changes how validation errors are labelled: they are reported against a
    // view id.
    myPermissionsValidator = new PermissionsValidator(helper);

    myObjectMapper = new ObjectMapper();

    myViewIO = new ViewIO();
    // One expiring-cache setting is shared by the three per-id caches. myAllViews is non-expiring
    // and depends on explicit invalidation.
    CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.view.cache.timeout");
    myViews = syncToolsFactory.getCache("view", settings, myViewIO);
    myAllViews = syncToolsFactory.getNonExpiringCache("allViews", new AllViewsLoader());
    myStructureViewsIO = new StructureViewsIO();
    myStructureViews = syncToolsFactory.getCache("structureViews", settings, myStructureViewsIO);
    myViewStructuresIO = new ViewStructuresIO();
    myViewStructures = syncToolsFactory.getCache("viewStructures", settings, myViewStructuresIO);
  }


  @NotNull
  public StructureView getView(@Nullable Long viewIdLong, @Nullable PermissionLevel requiredLevel)
    throws StructureException
  {
    // Failing to load a view and lacking permission both end in VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE,
    // so a caller cannot tell a missing view from a hidden one.
    try {
      StructureViewBean view = myViews.get(CommonUtil.toInt(viewIdLong));
      if (isAccessible(view, requiredLevel)) {
        return new AOBasedView(view);
      }
    } catch (Cache.LoadException e) {
      Throwable cause = e.getCause();
      // A StructureException from the loader (for example ViewIO.load rejecting id 0) is rethrown
      // unchanged. Any other cause is wrapped as a not-found error that keeps the cause.
      if (cause instanceof StructureException) {
        throw (StructureException) cause;
      } else {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewIdLong).causedBy(cause).withoutMessage();
      }
    }
    throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewIdLong).withoutMessage();
  }


  /**
   * When security is overridden, every loaded view counts as accessible. Otherwise the current
   * user must have Structure available and a view permission level that includes the requested
   * one.
   */
  private boolean isAccessible(StructureViewBean view, PermissionLevel requiredLevel) {
    if (!StructureAuth.isSecurityOverridden()) {
      if (!myHelper.isStructureAvailableToUser(StructureAuth.getUser()))
        return false;
      PermissionLevel effectiveLevel = myPermissionsAccessor.getViewPermissionLevel(view, StructureAuth.getUser());
      return effectiveLevel.includes(requiredLevel);
    } else {
      return true;
    }
  }


  /**
   * The cause of a load failure is dropped here. Any missing or unreadable view becomes a plain
   * not-found error.
   */
  private void checkAccess(@Nullable Long viewIdLong, PermissionLevel requiredLevel) throws StructureException {
    try {
      checkAccess(myViews.get(CommonUtil.toInt(viewIdLong)), requiredLevel);
    } catch (Cache.LoadException e) {
      throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewIdLong).withoutMessage();
    }
  }

  /**
   * NONE is reported as "not exists" so the view's existence is not revealed. A lower but non-NONE
   * level gives ADMIN_DENIED when ADMIN or more was required, and EDIT_DENIED otherwise.
   */
  private void checkAccess(StructureViewBean view, PermissionLevel requiredLevel)
    throws StructureException
  {
    if (!StructureAuth.isSecurityOverridden()) {
      PermissionLevel effectiveLevel = myPermissionsAccessor.getViewPermissionLevel(view, StructureAuth.getUser());
      if (effectiveLevel == PermissionLevel.NONE) {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(view.getId()).withoutMessage();
      }
      if (!effectiveLevel.includes(requiredLevel)) {
        StructureError error = requiredLevel.includes(PermissionLevel.ADMIN) ? StructureError.VIEW_ADMIN_DENIED : StructureError.VIEW_EDIT_DENIED;
        throw error.forView(view == null ? null : view.getId()).withoutMessage();
      }
    }
  }


  @NotNull
  public List<StructureView> getViews(@Nullable PermissionLevel requiredLevel) {
    // Each view is loaded on its own. A view that fails to load, for example because its JSON is
    // unreadable, is skipped with a debug log and does not fail the whole list.
    try {
      final IntList viewIds = myAllViews.get(ALL_VIEWS_KEY);
      final List<StructureView> views = new ArrayList<StructureView>(viewIds.size());
      for (IntIterator vid : viewIds) {
        try {
          StructureViewBean view = myViews.get(vid.value());
          if (isAccessible(view, requiredLevel)) {
            views.add(new AOBasedView(view));
          }
        } catch (Cache.LoadException e) {
          log.debug("Skipping view #{} - {}", vid.value(), e.getMessage());
        }
      }
      ApplicationUser user = StructureAuth.getUser();
      // Names are sorted with the current user's collator, so the order follows that user's locale
      // rather than raw string order.
      Collections.sort(views, StructureFunc.VIEW_NAME.comparator(myHelper.getCollator(user)));
      return views;
    } catch (Cache.LoadException e) {
      // If even the id list cannot be read, callers get an empty list instead of an exception.
      log.warn("Could not get allViews", e.getCause());
      return Collections.emptyList();
    }
  }


  @NotNull
  public PermissionLevel getViewPermission(@Nullable Long viewId, @Nullable ApplicationUser user) {
    try {
      // A view that cannot be loaded yields NONE for any user, with no exception.
      return myPermissionsAccessor.getViewPermissionLevel(myViews.get(CommonUtil.toInt(viewId)), user);
    } catch (Cache.LoadException e) {
      return PermissionLevel.NONE;
    }
  }

  public boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level) {
    try {
      return isAccessible(myViews.get(CommonUtil.toInt(viewId)), level);
    } catch (Cache.LoadException e) {
      // no such view
      return myHelper.isStructureAvailableToCurrentUser() && PermissionLevel.NONE.includes(level);
    }
  }


  @NotNull
  public StructureView createView() {
    // The new view wraps StructureViewBean.EMPTY. saveChanges treats an original id of 0 as
    // unsaved and inserts a new row.
    return new AOBasedView();
  }

  /**
   * Package-private variant whose saveChanges skips the license writable check.
   */
  StructureView createViewNoWritableCheck() {
    AOBasedView view = new AOBasedView();
    view.setCheckWritable(false);
    return view;
  }

  /**
   * The full validation includes the id, so the builder must already carry one. ViewIO.create then
   * inserts the row with that id through createWithID.
   */
  public void restoreView(StructureViewBean.Builder builder) throws StructureException {
    validateView(builder);
    myViewIO.create(builder);
  }

  private void validateView(StructureViewBean.Builder builder) throws StructureException {
    if (!builder.isValid())
      throwInvalidView(builder);
  }

  private void validateViewWithoutID(StructureViewBean.Builder builder) throws StructureException {
    if (!builder.isValidExceptId())
      throwInvalidView(builder);
  }

  private void throwInvalidView(StructureViewBean.Builder builder) throws StructureException {
    throw StructureError.INVALID_VIEW_PROPERTIES.withMessage("invalid view properties on creation: " + builder);
  }


  /**
   * The license check runs first, then ADMIN access on the view. The view row and all its
   * ViewToStructureAO rows are then deleted.
   */
  public void deleteView(@Nullable Long viewId) throws StructureException {
    myLicenseManager.checkWritable();
    checkAccess(viewId, PermissionLevel.ADMIN);
    int vid = CommonUtil.toInt(viewId);
    try {
      myViewIO.delete(vid);
      myViewStructuresIO.delete(vid);
    } finally {
      myViews.invalidate(vid);
      myAllViews.invalidate(ALL_VIEWS_KEY);
      myViewStructures.invalidate(vid);
    }
  }


  @NotNull
  public ViewSettings getViewSettings(@Nullable Long structureId) throws StructureException {
    // Only VIEW permission on the structure is needed to read its settings; changing them needs
    // ADMIN (see checkStructureAdminAccess).
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      throw StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    }
    int sid = CommonUtil.toInt(structureId);
    try {
      return myStructureViews.get(sid);
    } catch (Cache.LoadException e) {
      log.error("Error loading view settings for structure " + structureId, e.getCause());
      // A load failure is logged and degrades to empty settings, so the structure behaves as
      // having no associated views.
      return ViewSettings.EMPTY_SETTINGS;
    }
  }


  @NotNull
  public Map<Long, String> getViewSettingsEncoded() {
    // Bypasses the caches: every call reads all settings rows and returns their raw JSON.
    return myStructureViewsIO.getViewSettingsEncoded();
  }


  public void setViewSettings(@Nullable Long structureId, @Nullable ViewSettings settings)
    throws StructureException
  {
    myLicenseManager.checkWritable();
    checkStructureAdminAccess(structureId);
    int sid = CommonUtil.toInt(structureId);
    try {
      // Example: a row at version 3 is updated to version 4, and 4 is returned. New association
      // rows are then written with version 4 and rows older than 4 are purged. A first insert
      // returns 0. A lost concurrent update returns null and leaves the associations as they were.
      Integer newStructureViewsVersion = myStructureViewsIO.update(sid, settings);
      if (newStructureViewsVersion != null) {
        myViewStructuresIO.update(sid, settings, newStructureViewsVersion);
      }
    } finally {
      // Runs in finally so a failure partway through, for example after the settings row changed
      // but before the associations were written, still drops the stale cache entries.
      myStructureViews.invalidate(sid);
      // view-to-structure associations of any view may be affected by this modification
      myViewStructures.invalidateAll();
    }
  }

  /**
   * Without a security override, the user needs ADMIN on the structure. A user who can see it gets
   * STRUCTURE_ADMIN_DENIED; a user who cannot see it gets the not-found error. With an override,
   * the structure only has to exist.
   */
  private void checkStructureAdminAccess(Long structureId) throws StructureException {
    if (!StructureAuth.isSecurityOverridden()) {
      PermissionLevel structurePerm = myStructureManager.getStructurePermission(structureId);
      if (!structurePerm.includes(PermissionLevel.ADMIN)) {
        StructureError error;
        if (structurePerm.includes(PermissionLevel.VIEW)) {
          error = StructureError.STRUCTURE_ADMIN_DENIED;
        } else {
          error = StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
        }
        throw error.forStructure(structureId).withoutMessage();
      }
    } else {
      if (!myStructureManager.isAccessible(structureId, null)) {
        throw StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
      }
    }
  }


  @NotNull
  public ViewSettings getDefaultViewSettings() {
    try {
      // Reads the reserved key 0. StructureViewsIO.load logs a warning when no default row exists
      // and returns empty settings.
      return myStructureViews.get(0);
    } catch (Cache.LoadException e) {
      log.error("Error loading default view settings", e.getCause());
      return ViewSettings.EMPTY_SETTINGS;
    }
  }

  /**
   * Only a Jira administrator may call this, unless security is overridden. The version returned
   * by update is ignored, so no ViewToStructureAO rows are written for the default settings (key
   * 0).
   */
  void setDefaultViewSettingsNoWritableCheck(@Nullable ViewSettings settings) throws StructureException {
    if (!StructureAuth.isSecurityOverridden() && !myHelper.isAdmin(StructureAuth.getUser())) {
      throw StructureError.JIRA_ADMIN_DENIED.withMessage("only JIRA administrator may update global default view settings");
    }
    try {
      myStructureViewsIO.update(0, settings);
    } finally {
      myStructureViews.invalidate(0);
    }
  }

  public void setDefaultViewSettings(@Nullable ViewSettings settings)
    throws StructureException
  {
    // The license writable check comes before the administrator check and the write.
    myLicenseManager.checkWritable();
    setDefaultViewSettingsNoWritableCheck(settings);
  }


  /**
   * @param structureId if null, then default settings will be used
   */
  @NotNull
  public List<StructureViewMenuItem> getMenuItems(@Nullable Long structureId, @Nullable StructurePage page) {
    // When structureId is null, or the structure has no defined settings, the global defaults
    // decide the menu. An inaccessible structure yields no items rather than falling back to the
    // defaults.
    ViewSettings viewSettings = null;
    if (structureId != null) {
      try {
        viewSettings = getViewSettings(structureId);
      } catch (StructureException e) {
        // structure is not accessible: no menu items
        return Collections.emptyList();
      }
    }
    if (viewSettings == null || !viewSettings.isDefined()) {
      viewSettings = getDefaultViewSettings();
    }
    List<StructureViewMenuItem> menuItems = new ArrayList<StructureViewMenuItem>();

    // Only associated views marked for the given page are considered. Each one must still load and
    // be VIEW-accessible to the current user, otherwise it is silently skipped.
    for (ViewSettings.AssociatedView associatedView : viewSettings.getAssociatedViews()) {
      if (associatedView.isOnMenu(page)) {
        try {
          final StructureViewBean viewBean = myViews.get(CommonUtil.toInt(associatedView.getViewId()));
          if (isAccessible(viewBean, PermissionLevel.VIEW)) {
            final StructureView view = new AOBasedView(viewBean);
            // Marks the view flagged as default for this page, so the UI can preselect it.
            final boolean isPreferred = associatedView.isDefault(page);
            menuItems.add(new StructureViewMenuItem(view, isPreferred));
          }
        } catch (Cache.LoadException e) {
          // skip
          log.debug("gmi fail v#{} {}", associatedView.getViewId(), e.getCause().getMessage());
        }
      }
    }
    return menuItems;
  }


  @NotNull
  public List<Structure> getAssociatedStructures(@Nullable Long viewIdLong) throws StructureException {
    // The caller needs VIEW on the view itself. Each associated structure is also fetched with
    // VIEW permission, and the ones the user cannot see are dropped with a debug log.
    checkAccess(viewIdLong, PermissionLevel.VIEW);
    int vid = CommonUtil.toInt(viewIdLong);
    List<Structure> structures = new ArrayList<Structure>();
    try {
      IntList structureIds = myViewStructures.get(vid);
      for (IntIterator sid : structureIds) {
        try {
          Structure structure = myStructureManager.getStructure(Util.toLong(sid.value()), PermissionLevel.VIEW);
          structures.add(structure);
        } catch (StructureException e) {
          log.debug("Skipping structure #{} - {}", sid.value(), e.getMessage());
        }
      }
      ApplicationUser user = StructureAuth.getUser();
      // Sorted by structure name with the current user's collator, like getViews.
      Collections.sort(structures, StructureFunc.STRUCTURE_NAME.comparator(myHelper.getCollator(user)));
    } catch (Cache.LoadException e) {
      // A failed association load is logged, and whatever list has been built so far (normally
      // empty) is returned.
      log.warn("Could not load structures for view " + vid, e.getCause());
    }
    return structures;
  }


  private void checkCurrentUserCanCreateViews() throws StructureException {
    if (!StructureAuth.isSecurityOverridden()) {
      final ApplicationUser user = StructureAuth.getUser();
      if (!myHelper.isViewCreationAllowed(user)) {
        throw StructureError.VIEW_CREATION_DENIED.withMessage("user " + StructureUtil.username(user) + " is not allowed to create views");
      }
    }
  }


  /**
   * Checks run only when the builder explicitly carries permissions. A non-empty list needs the
   * sharing right. The error is VIEW_CREATION_DENIED for a builder without an id and
   * VIEW_EDIT_DENIED otherwise. The validator then checks the rules themselves, and it runs even
   * for an empty list.
   */
  private void checkPermissionRules(StructureViewBean.Builder builder) throws StructureException {
    if (!StructureAuth.isSecurityOverridden() && builder.hasPermissions()) {
      final ApplicationUser user = StructureAuth.getUser();
      if (!builder.getPermissions().isEmpty() && !myHelper.isViewSharingAllowed(user)) {
        StructureError error = builder.getId() == null ? StructureError.VIEW_CREATION_DENIED : StructureError.VIEW_EDIT_DENIED;
        throw error.withMessage("user " + StructureUtil.username(user) + " is not allowed to share views");
      }
      myPermissionsValidator.validate(builder.getId(), builder.getPermissions());
    }
  }


  /**
   * Changing only the specification needs EDIT. A changed name, description, owner or permission
   * list needs ADMIN. Example: an update whose name is null (not set) and whose specification
   * differs needs EDIT only. Access is checked against the current database state, not the cached
   * bean.
   */
  private void checkCurrentUserCanUpdateView(StructureViewBean.Builder current, StructureViewBean.Builder update)
    throws StructureException
  {
    PermissionLevel perm = PermissionLevel.EDIT;
    if ((update.getName() != null && !update.getName().equals(current.getName()))
      || (update.getDescription() != null && !update.getDescription().equals(current.getDescription()))
      || (update.hasOwner() && !update.getOwner().equals(current.getOwner()))
      || (update.hasPermissions() && !update.getPermissions().equals(current.getPermissions()))
    ) {
      perm = PermissionLevel.ADMIN;
    }
    checkAccess(current.build(), perm);
  }


  @Override
  public void clearCaches() {
    myAllViews.invalidateAll();
    myViews.invalidateAll();
    myStructureViews.invalidateAll();
    myViewStructures.invalidateAll();
  }

  /**
   * No per-user state is cached here, so there is nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {

  }


  /**
   * Layers pending edits over the last known values. Each getter returns the pending value when
   * one is set and falls back to the original otherwise. Setters only stage changes; nothing
   * reaches the database until saveChanges.
   */
  private class AOBasedView implements StructureView {
    @Nullable
    private StructureViewBean.Builder myBuilder; // changes not yet persisted on save()
    @NotNull
    private StructureViewBean myOriginalValues; // values original or persisted

    /**
     * Cleared only by createViewNoWritableCheck; when false, saveChanges skips the license check.
     */
    private boolean myCheckWritable = true;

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
      // An id of 0 here marks a view that has never been saved.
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
      return specBuilder != null ? specBuilder.build() : myOriginalValues.getSpecification();
    }

    @Override
    @Nullable
    public PermissionSubject getOwner() {
      PermissionSubject owner = myBuilder == null ? null : myBuilder.getOwner();
      return owner != null ? owner : myOriginalValues.getOwner();
    }

    @Override
    @NotNull
    public List<PermissionRule> getPermissions() {
      // hasPermissions is used instead of a null check so that an explicitly staged empty rule
      // list overrides the original rules.
      return (myBuilder != null && myBuilder.hasPermissions()) ?
        myBuilder.getPermissions() : myOriginalValues.getPermissions();
    }

    @Override
    @NotNull
    public PermissionLevel getEffectivePermission(@Nullable ApplicationUser user) {
      // Looks the view up by id through the manager cache, so the answer reflects the persisted
      // permissions and ignores unsaved edits. An unsaved view is not loadable and gets NONE.
      return AOBasedViewManager.this.getViewPermission(getId(), user);
    }

    @Override
    public boolean isShared() {
      return StructureViewPermissions.isShared(getPermissions());
    }

    @Override
    public boolean isPublic() {
      return StructureViewPermissions.isPublic(getPermissions());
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

    @NotNull
    public StructureView setOwner(@Nullable PermissionSubject owner) {
      builder().setOwner(owner);
      return this;
    }

    @NotNull
    public StructureView setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
      builder().setPermissions(permissions);
      return this;
    }


    @NotNull
    public StructureView setSpecification(@Nullable ViewSpecification specification) {
      // The plain specification is wrapped in a new builder so it can be stored in the pending
      // builder. The other overload stores the given builder as it is.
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
      if (builder != null) {
        // Copies the properties set in the given builder into this view's pending builder; a null
        // argument changes nothing.
        builder.updatePropertiesOf(builder());
      }
      return this;
    }


    @Override
    @NotNull
    public StructureView makePublic() {
      // Only stages the new rule list; saveChanges must still be called.
      return setPermissions(StructureViewPermissions.makePublic(getPermissions()));
    }


    /**
     * Created lazily, so a view with no staged edits has a null builder and saveChanges on an
     * existing view does nothing.
     */
    private StructureViewBean.Builder builder() {
      if (myBuilder == null) {
        myBuilder = new StructureViewBean.Builder();
      }
      return myBuilder;
    }


    @Override
    @NotNull
    public StructureView saveChanges() throws StructureException {
      if (myCheckWritable) {
        myLicenseManager.checkWritable();
      }
      long id = myOriginalValues.getId();
      StructureViewBean newValues;
      // An unsaved view is always inserted, even with no staged edits, using an empty builder.
      // Validation then decides whether the insert is allowed.
      if (id == 0) {
        newValues = createView(myBuilder != null ? myBuilder : new StructureViewBean.Builder());
      } else {
        if (myBuilder == null)
          return this;
        newValues = updateView(id);
      }
      // Reached only on success. If an exception is thrown, the staged builder is kept, so the
      // caller can correct it and retry.
      myOriginalValues = newValues;
      myBuilder = null;
      return this;
    }


    /**
     * The order is: creation right, owner, validation without id, permission rules, then the
     * insert. The new id is set on the builder and the all-views list is invalidated. The new bean
     * is not put into myViews; it is loaded from the database on first access.
     */
    private StructureViewBean createView(@NotNull StructureViewBean.Builder builder) throws StructureException {
      checkCurrentUserCanCreateViews();
      builder = setCurrentUserAsOwner(builder);
      validateViewWithoutID(builder);
      checkPermissionRules(builder);
      long id = myViewIO.create(builder);
      builder.setId(id);
      myAllViews.invalidate(ALL_VIEWS_KEY);
      return builder.build();
    }

    /**
     * The builder is cloned before the owner is set, so the staged builder is not changed. With a
     * security override, or with no current user, the builder is returned unchanged with whatever
     * owner it carries.
     */
    private StructureViewBean.Builder setCurrentUserAsOwner(StructureViewBean.Builder builder) {
      final ApplicationUser user = StructureAuth.getUser();
      boolean ownerForced = StructureAuth.isSecurityOverridden();
      if (user != null && !ownerForced) {
        builder = builder.clone();
        builder.setOwner(new PermissionSubject.JiraUser(user));
      }
      return builder;
    }


    private StructureViewBean updateView(long id) throws StructureException {
      // The merged result is validated before any database access, so invalid staged values are
      // rejected early with INVALID_VIEW_PROPERTIES.
      StructureViewBean.Builder appliedDiff = apply(myOriginalValues, myBuilder);
      if (!appliedDiff.isValid()) {
        throw StructureError.INVALID_VIEW_PROPERTIES.forView(id).withMessage("invalid view properties: " + appliedDiff);
      }

      // ViewIO.update re-reads the stored data and applies only the staged properties to it. The
      // returned bean therefore keeps stored values of properties that were not staged, even if
      // they differ from myOriginalValues.
      StructureViewBean.Builder newBuilder = myViewIO.update(id, myBuilder);
      myViews.invalidate(CommonUtil.toInt(id));

      return newBuilder.build();
    }


    /**
     * Builds on a copy of base, so the original bean is not modified.
     */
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


  /**
   * Helpers that read and rewrite permission rule lists. They do not touch the database.
   */
  static class StructureViewPermissions {
    /**
     * Any rule other than a SetLevel to NONE makes the view shared. Examples: [user→NONE] is not
     * shared, [group→VIEW] is shared, and an empty list is not shared.
     */
    public static boolean isShared(List<PermissionRule> permissions) {
      for (PermissionRule permission : permissions) {
        if (permission instanceof PermissionRule.SetLevel) {
          PermissionLevel level = ((PermissionRule.SetLevel) permission).getLevel();
          if (level == PermissionLevel.NONE) {
            continue;
          }
        }
        return true;
      }
      return false;
    }

    /**
     * Rules are scanned in order and the last deciding rule wins. Anyone at a level that includes
     * VIEW sets true. Any SetLevel to NONE, or any rule that is not a SetLevel, resets to false.
     * Other SetLevel rules leave the flag alone. Examples: [Anyone→VIEW, group→NONE] is false;
     * [group→NONE, Anyone→VIEW] is true.
     */
    public static boolean isPublic(List<PermissionRule> permissions) {
      boolean all = false;
      for (PermissionRule permission : permissions) {
        if (permission instanceof PermissionRule.SetLevel) {
          PermissionRule.SetLevel sl = (PermissionRule.SetLevel) permission;
          PermissionLevel level = sl.getLevel();
          PermissionSubject subject = sl.getSubject();
          if (level != null && level.includes(PermissionLevel.VIEW)
            && subject instanceof PermissionSubject.Anyone)
          {
            all = true;
            continue;
          } else {
            if (level == PermissionLevel.NONE) {
              all = false;
            }
            continue;
          }
        } else {
          all = false;
          continue;
        }
      }
      return all;
    }

    /**
     * Builds a new list that starts with Anyone→VIEW and keeps clones of those SetLevel rules
     * whose level serial is above VIEW's. NONE rules, rules at VIEW itself and rules that are not
     * SetLevel are dropped. The old list is not modified.
     */
    public static List<PermissionRule> makePublic(List<PermissionRule> oldPermissions) {
      List<PermissionRule> p = new ArrayList<PermissionRule>();
      // grant view permission to anyone, then keep only the rules granting more than view
      p.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
      for (PermissionRule permission : oldPermissions) {
        if (permission instanceof PermissionRule.SetLevel) {
          final PermissionLevel level = ((PermissionRule.SetLevel) permission).getLevel();
          if (level != null && level.getSerial() > PermissionLevel.VIEW.getSerial())
            p.add(permission.clone());
        }
      }
      return p;
    }
  }


  /**
   * Reuses the shared validation rules and reports each error against the view id it concerns.
   */
  private static class PermissionsValidator extends BasicPermissionsValidator {

    public PermissionsValidator(StructurePluginHelper helper) {
      super(helper);
    }

    @Override
    protected StructureException.Builder error(StructureError error, Long entity) {
      return error.forView(entity);
    }
  }


  ///////////////////////// view IO


  /**
   * Returns StructureViewBean for view or throws StructureException.
   */
  private class ViewIO implements Cache.Loader<Integer, StructureViewBean> {
    @Override
    @NotNull
    public StructureViewBean load(@NotNull Integer vid) throws StructureException {
      // Ids of zero or less are rejected without a database query. The thrown StructureException
      // reaches callers as the cause of Cache.LoadException.
      if (vid <= 0) {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(Util.toLong(vid)).withoutMessage();
      }

      ViewAO ao = myActiveObjects.get(ViewAO.class, vid);
      // A missing row and unreadable JSON are both reported as a missing view.
      final StructureViewBean.Builder builder = ao == null ? null : readData(ao, ao.getID());
      if (builder == null) {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(Util.toLong(vid)).withoutMessage();
      }
      return builder.build();
    }


    /**
     * The id comes from the row's primary key, not from the JSON, so the bean's id always matches
     * its row.
     */
    @Nullable
    private StructureViewBean.Builder readData(ViewAO ao, int vid) {
      StructureViewBean.Builder builder =
        StructureUtil.fromJson(ao.getData(), StructureViewBean.Builder.class, myObjectMapper);
      if (builder == null) {
        log.error("Database record for view #{} is corrupted: missing data", vid);
        return null;
      }
      builder.setId(Util.toLong(vid));
      return builder;
    }


    /**
     * The whole builder is stored as one JSON text in C_DATA. Without an id the database assigns
     * one; with an id (as in restore) the row is created with that exact id.
     */
    public long create(StructureViewBean.Builder values) throws StructureException {
      final String data = StructureUtil.toJson(values, myObjectMapper);
      final Long id = values.getId();
      DBParam params = new DBParam("C_DATA", data);
      if (id == null) {
        ViewAO ao = myActiveObjects.create(ViewAO.class, params);
        return Util.toLong(ao.getID());
      } else {
        return myActiveObjects.createWithID(ViewAO.class, CommonUtil.toInt(id), params);
      }
    }


    @NotNull
    public StructureViewBean.Builder update(long vidL, StructureViewBean.Builder diff) throws StructureException {
      int vid = CommonUtil.toInt(vidL);
      if (vid == 0) {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(vidL).withoutMessage();
      }

      // Asserts that no database transaction is active at this point.
      myDbProvider.assertNotInTransaction("StructureViewManager");

      ViewAO ao = myActiveObjects.get(ViewAO.class, vid);
      if (ao == null) {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(vidL).withoutMessage();
      }

      StructureViewBean.Builder current = readData(ao, vid);
      if (current == null) {
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(vidL).withoutMessage();
      }
      // Permission checks use the stored data, not the cached copy.
      checkCurrentUserCanUpdateView(current, diff);
      // Computed before merging, because after updatePropertiesOf the two lists would be equal and
      // the comparison would always fail. Permission rules are re-checked only when they actually
      // change.
      boolean checkPermissions = diff.hasPermissions() && !diff.getPermissions().equals(current.getPermissions());
      diff.updatePropertiesOf(current);
      // A merged record that is invalid is logged as possible corruption and raised as
      // GENERIC_ERROR, and the row is not written.
      if (current.isValid()) {
        if (checkPermissions)
          checkPermissionRules(current);
        String newData = StructureUtil.toJson(current, myObjectMapper);
        ao.setData(newData);
        AOHelper.save(ao);
      } else {
        String msg = String.format("Error when updating view #%d with %s. It may mean Structure database has been " +
          "corrupted.", vid, current);
        log.error(msg);
        throw StructureError.GENERIC_ERROR.forView(vidL).withMessage(msg);
      }

      // Returns the merged builder that was just saved, which becomes the view's new original
      // values.
      return current;
    }


    public void delete(int vid) throws StructureException {
      // Exactly one row is expected. Any other count, for example 0 for an id that is already
      // gone, is only logged as a warning and nothing is thrown.
      int delRows = myActiveObjects.deleteWithSQL(ViewAO.class, myActiveObjects.idEquals(), vid);
      if (delRows != 1) {
        log.warn("attempt to delete view #{} failed: deleted {} views", vid, delRows);
      }
    }

  }


  private class AllViewsLoader implements Cache.Loader<String, IntList> {
    /**
     * The SQL text is built lazily on first use and then reused.
     */
    private final StrongLazyReference<String> mySql = myActiveObjects.sql("SELECT %s FROM %s", "ID", ViewAO.class);

    @Override
    @NotNull
    public IntList load(@NotNull String userKey) throws SQLException {
      // Ids are kept in the order the database returns them; getViews sorts the views by name
      // afterwards.
      IntArray viewIds = new IntArray();
      try (Connection connection = myActiveObjects.getConnection();
        PreparedStatement st = myDbProvider.preparedStatement(connection, mySql.get());
        ResultSet rs = st.executeQuery())
      {

        while (rs.next()) {
          viewIds.add(rs.getInt(1));
        }
      }
      return viewIds;
    }
  }


  /////////////// Structure Views IO

  /**
   * Updates or reads structure-views associations.
   * Associations are kept in table {@link StructureToViewAO}
   * and stored w/o normalization as JSON objects.
   */
  private class StructureViewsIO implements Cache.Loader<Integer, ViewSettings> {
    /**
     * Optimistic-locking update. It matches both the structure id and the version read earlier, so
     * a concurrent writer that already bumped the version makes this update affect zero rows.
     */
    private final StrongLazyReference<String> myUpdateSql = myActiveObjects.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?",
      StructureToViewAO.class, "C_VIEW_SETTINGS", "C_VERSION",
      "C_STRUCTURE_ID", "C_VERSION");


    @Override
    @NotNull
    public ViewSettings load(@NotNull Integer sid) {
      StructureToViewAO ao = myActiveObjects.get(StructureToViewAO.class, sid);
      if (ao != null) {
        final String data = ao.getViewSettings();
        final ViewSettings.Builder builder = StructureUtil.fromJson(data, ViewSettings.Builder.class, myObjectMapper);
        if (builder != null) {
          return builder.build();
        }
      }
      //noinspection ConstantConditions
      if (sid > 0) {
        return ViewSettings.EMPTY_SETTINGS;
      }
      log.warn("No default view settings, falling back to empty");
      return ViewSettings.EMPTY_SETTINGS;
    }


    /**
     * @return new version if update succeeded,
     * zero if inserted new settings,
     * null if update failed due to concurrent t/a or there was nothing to update
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    public Integer update(int sid, @Nullable ViewSettings settings) {
      String data;
      if (settings == null)
        data = null;
      else {
        data = StructureUtil.toJson(new ViewSettings.Builder(settings), myObjectMapper);
        assert !data.isEmpty() : settings;
      }
      myDbProvider.assertNotInTransaction("StructureViewManager");
      StructureToViewAO ao = myActiveObjects.get(StructureToViewAO.class, sid);
      if (ao == null && data != null) {
        return insert(sid, data);
      } else if (ao != null) {
        return updateOrDelete(ao, data);
      } else {
        return null;
      }
    }

    /**
     * A new row always starts at version 0. Losing an insert race to another writer shows up as a
     * unique-constraint violation and returns null; other storage failures propagate.
     */
    private Integer insert(int sid, @NotNull String data) {
      try {
        myActiveObjects.create(StructureToViewAO.class,
          new DBParam("C_STRUCTURE_ID", sid), new DBParam("C_VIEW_SETTINGS", data),
          new DBParam("C_VERSION", 0));
        // the insert did not fail because of constraint duplicity, so it must be the first time
        return 0;
      } catch (StorageSubsystemException e) {
        if (AOUtil.isConstraintViolationException(e)) {
          // unique constraint violation: concurrent update
          log.debug("SV insert failed sid={} data={}", sid, data);
        } else {
          throw e;
        }
        return null;
      }
    }

    /**
     * Example: a row read at version 3 is written with version 4 only if it is still at 3. If
     * another writer already moved it to 4, zero rows change and null is returned, so the caller
     * skips the association update.
     */
    private Integer updateOrDelete(@NotNull StructureToViewAO ao, @Nullable String data) {
      int sid = ao.getStructureId();
      int ver = ao.getVersion();
      int newVer = ver + 1;
      try {
        try (Connection connection = myActiveObjects.getConnection();
             PreparedStatement st = myDbProvider.preparedStatement(connection, myUpdateSql.get()))
        {
          // The parameter positions follow the placeholders in myUpdateSql: settings, new version,
          // structure id, old version.
          myDbProvider.setParameter(st, 1, data);
          myDbProvider.setParameter(st, 2, newVer);
          myDbProvider.setParameter(st, 3, sid);
          myDbProvider.setParameter(st, 4, ver);
          int nCols = st.executeUpdate();
          if (nCols > 1) {
            // this is a DB integrity violation, should not normally happen
            log.error("detected {} duplicate rows in {}", nCols,
                myDbProvider.getTableNameWithSchema(StructureToViewAO.class));
          }
          if (log.isDebugEnabled()) {
            if (nCols > 0) {
              log.debug("SV#" + sid + " " + ver + " -> " + newVer + " | " + data);
            } else  {
              log.debug("SV update/delete failed sid={} data={} ver={}", new Object[] {sid, data, ver});
            }
          }
          // Any positive count counts as success. Duplicate rows are logged above but do not fail
          // the update.
          return nCols > 0 ? newVer : null;
        }
      } catch (SQLException e) {
        throw new StorageSubsystemException(e);
      }
    }


    @NotNull
    public Map<Long, String> getViewSettingsEncoded() {
      // A TreeMap so the result is ordered by structure id; the values are the raw stored JSON.
      TreeMap<Long, String> result = new TreeMap<Long, String>();
      for (StructureToViewAO ao : myActiveObjects.find(StructureToViewAO.class)) {
        result.put(Util.toLong(ao.getStructureId()), ao.getViewSettings());
      }
      return result;
    }
  }


  // structures associated with view

  private class ViewStructuresIO implements Cache.Loader<Integer, IntList> {
    /**
     * Where-clause fragments: one matches all rows of one view, the other matches one structure's
     * rows older than a given version.
     */
    private final StrongLazyReference<String> myDeleteByViewSqlWhere = myActiveObjects.sql("%s = ?",
      "C_VIEW_ID");
    private final StrongLazyReference<String> myPurgeSql = myActiveObjects.sql("%s = ? AND %s < ?",
      "C_STRUCTURE_ID", "C_VERSION");


    @Override
    @NotNull
    public IntList load(@NotNull Integer vid) {
      IntArray sids = new IntArray();
      List<ViewToStructureAO> aos = myActiveObjects.find(ViewToStructureAO.class, AOHelper.whereEq("C_VIEW_ID", vid));
      for (ViewToStructureAO ao : aos) {
        sids.add(ao.getStructureId());
      }
      // sortUnique removes duplicate structure ids, for example while rows of both an old and a
      // new version briefly exist for the same structure.
      sids.sortUnique();
      return sids;
    }


    /**
     * New rows are inserted before older versions are purged, so readers never see a moment with
     * no associations for the structure. Null settings insert nothing and only purge.
     */
    public void update(int sid, @Nullable ViewSettings settings, final int ver) {
      myDbProvider.assertNotInTransaction("StructureViewManager");
      List<ViewSettings.AssociatedView> views = settings == null ? null : settings.getAssociatedViews();
      if (views != null) {
        insertStructureViews(sid, views, ver);
      }
      purgeStructureViews(sid, ver);
    }


    private void insertStructureViews(int sid, List<ViewSettings.AssociatedView> views,
      final int ver)
    {
      for (ViewSettings.AssociatedView view : views) {
        int vid = CommonUtil.toInt(view.getViewId());
        // Entries whose view id converts to 0 or less are skipped and get no association row.
        if (vid > 0) {
          myActiveObjects.create(ViewToStructureAO.class,
            new DBParam("C_STRUCTURE_ID", sid),
            new DBParam("C_VIEW_ID", vid),
            new DBParam("C_VERSION", ver)
          );
        }
      }
    }


    /**
     * Deletes this structure's rows with a version below ver. With ver 0, after a first insert,
     * nothing older exists to remove.
     */
    private void purgeStructureViews(int sid, final int ver) {
      myActiveObjects.deleteWithSQL(ViewToStructureAO.class, myPurgeSql.get(), sid, ver);
    }


    /**
     * Removes the view's association rows for every structure; the settings JSON of those
     * structures is not rewritten.
     */
    public void delete(int vid) {
      myActiveObjects.deleteWithSQL(ViewToStructureAO.class, myDeleteByViewSqlWhere.get(), vid);
    }
  }
}
