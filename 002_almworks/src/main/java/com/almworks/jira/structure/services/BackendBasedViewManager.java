/*
 * Manages saved grid views and the lists of views attached to each structure, keeping both in
 * memory over a persistent backend. On first use, check() triggers a one-time start that loads
 * every stored view into myViews and then runs migrations, each recorded by a backend property so
 * it runs once per backend. Per-structure view settings are loaded lazily into myAssociatedViews,
 * with structure id 0 holding the global default. Each write checks the license, checks
 * permissions, then, under a per-entity lock, writes the backend before updating the cache. After
 * view writes the permission cache is cleared. Every public method calls check() first, which
 * throws once stop() has run.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.COWMap;
import com.almworks.jira.structure.util.EntityLocker;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.StructureCallable;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.StructureError.INVALID_VIEW_PROPERTIES;
import static com.almworks.jira.structure.api.StructureError.JIRA_ADMIN_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_ADMIN_DENIED;
import static com.almworks.jira.structure.api.StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.settings.StructurePage.GADGET;
import static com.almworks.jira.structure.api.settings.StructurePage.ISSUE_VIEW;
import static com.almworks.jira.structure.api.settings.StructurePage.PROJECT_TAB;
import static com.almworks.jira.structure.api.settings.StructurePage.STRUCTURE_BOARD;
import static com.almworks.jira.structure.api.settings.StructurePage.STRUCTURE_BOARD_WITH_DETAILS;

public class BackendBasedViewManager extends LifecycleAwareComponent implements StructureViewManager {
  private static final Logger logger = LoggerFactory.getLogger(BackendBasedViewManager.class);

  /**
   * Returned by loadAssociatedViews when the backend has no settings for a structure. It is then
   * cached like any loaded value, so a structure with no row is not queried again until its
   * settings are set.
   */
  private static final ViewSettings USE_GLOBAL_DEFAULTS = new ViewSettings.Builder().build();

  private final StructureManager myStructureManager;
  private final StructureBackendManager myBackend;
  private final PermissionsAccessor myPermissions;
  private final StructurePluginHelper myHelper;
  private final StructureLicenseManager myLicenseManager;
  private final BasicPermissionsValidator myPermissionsValidator;

  /**
   * Flipped once by stop() and never reset. Both the starter and check() read it, so a component
   * stopped before its first use never loads anything.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);
  /**
   * check() calls start() on every public call, so loading and migration happen lazily on the
   * first request rather than at construction.
   */
  private final Starter myStarter = new Starter("StructureViewManager") {
    @Override
    protected void doStart() {
      // A start requested after stop() is ignored rather than loading views into a component whose
      // lockers are already stopped.
      if (myStopped.get())
        return; // prevent starting on a stopped component
      // Views must be loaded before migrating, because the migrations consult myViews to skip
      // views that already exist and to find the compact view.
      BackendBasedViewManager.this.start0();
      BackendBasedViewManager.this.migrateUponStart();
    }
  };

  // contains user-views
  private final COWMap<Long, StructureViewBean> myViews = new COWMap<>();

  // lock write operations on views
  private final EntityLocker<Long> myViewLocker = new EntityLocker<>("views", 200);

  // global and per-structure, with structureId = 0 being global default
  private final COWMap<Long, ViewSettings> myAssociatedViews = new COWMap<>();
  /**
   * Guards loading and writing of view settings. Keys are structure ids, with 0 for the global
   * default.
   */
  private final EntityLocker<Long> myStructureLocker = new EntityLocker<>("structure-views", 500);

  public BackendBasedViewManager(StructureManager structureManager, StructureBackendManager backend, PermissionsAccessor permissions, StructurePluginHelper helper, PluginAccessor pluginAccessor, PluginEventManager pluginEventManager, StructureLicenseManager licenseManager) {
    super(pluginAccessor, pluginEventManager, "view-manager");
    myStructureManager = structureManager;
    myBackend = backend;
    myPermissions = permissions;
    myHelper = helper;
    myLicenseManager = licenseManager;
    // Ties validation errors to the view id being checked. Callers pass null while creating or
    // updating, so those errors carry no id.
    myPermissionsValidator = new BasicPermissionsValidator(helper) {
      @Override
      protected StructureException.Builder error(StructureError error, Long entity) {
        return error.forView(entity);
      }
    };
  }

  // LIFECYCLE

  private void start0() {
    // Every stored view is read in one backend call. Builders that fail validation are dropped
    // below rather than aborting the start.
    List<StructureViewBean.Builder> views = myBackend.execute(new StructureBackendOperation<List<StructureViewBean.Builder>>() {
      public List<StructureViewBean.Builder> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadViews();
      }
    });
    final List<StructureViewBean.Builder> finalViews = views;
    // The cache is filled in one updateMap pass, keyed by each builder's own id.
    myViews.updateMap(new La<Map<Long, StructureViewBean>, Object>() {
      public Object la(Map<Long, StructureViewBean> map) {
        for (StructureViewBean.Builder view : finalViews) {
          // buildValidBean rejects null or invalid builders and ids of 0 or less. A bad row is
          // logged and skipped, so one corrupt view does not stop the rest from loading.
          StructureViewBean bean = buildValidBean(view);
          if (bean == null) {
            logger.warn(this + " read invalid view from the database: " + view);
            continue;
          }
          map.put(view.getId(), bean);
        }
        return null;
      }
    });
  }

  /**
   * Both steps share one try block. If the first step throws, the second is skipped for this
   * start. Because neither marker property is set on failure, both are attempted again on the next
   * start.
   */
  private void migrateUponStart() {
    try {
      // Validate: create default views
      migrateUponStart("validate:0030-create-default-views", new La<StructureBackend, Void>() {
        @Override
        public Void la(StructureBackend backend) {
          return new CreateDefaultViews(backend, myHelper, myViews).run();
        }
      });

      migrateUponStart("views:migrate:2.8-addIssueDetailsStructurePage:complete", new La<StructureBackend, Void>() {
        @Override
        public Void la(StructureBackend backend) {
          return new AddIssueDetailsStructurePage(backend, myHelper, myViews).run();
        }
      });

    } catch (Exception e) {
      logger.warn("View migration failed", e);
      // and continue execution! - apart from being unable to create default settings, the ViewManager is
      // fully operational
    }
  }

  /**
   * Runs one migration inside a single backend operation. It is skipped when the key's property
   * already exists. The property is written only after migrate returns, so a migration that throws
   * stays pending.
   */
  private void migrateUponStart(final String key, final La<StructureBackend, Void> migrate) {
    myBackend.execute(new StructureBackendOperation<Void>() {
      @Override
      public Void operation(StructureBackend backend) throws DataAccessException {
        String migrStatus = backend.getProperty(key);
        if (migrStatus == null) {
          migrate.la(backend);
          backend.setProperty(key, "true");
          logger.warn("Finished view migration " + key);
        }
        return null;
      }
    });
  }

  protected void stopComponent() {
    stop();
  }

  /**
   * compareAndSet makes only the first caller stop the lockers. Later calls return at once.
   */
  public void stop() {
    if (!myStopped.compareAndSet(false, true))
      return;
    myStructureLocker.stop();
    myViewLocker.stop();
  }

  @Nullable
  private StructureViewBean buildValidBean(StructureViewBean.Builder view) {
    if (view == null || !view.isValid())
      return null;
    StructureViewBean bean = view.build();
    long id = bean.getId();
    if (id <= 0)
      return null;
    return bean;
  }

  private void checkStopped() {
    if (myStopped.get())
      throw new StructureStoppedException(this);
  }

  // PUBLIC

  /**
   * @param user       user requesting the view; JIRA permissions are checked for this user
   * @param viewId     view id, or null (though it won't exist)
   * @param anyadmin   skip the permission check
   * @throws StructureException if the view is not found by the requested ID or is not accessible
   */
  @NotNull
  public StructureView getView(@Nullable Long viewId, User user, PermissionLevel requiredLevel, boolean anyadmin) throws StructureException {
    // check() comes first so the first ever request also loads the views.
    check();
    final StructureViewBean data = myViews.get(viewId);
    // A missing view and an inaccessible one raise the same error, so callers cannot tell them
    // apart. anyadmin skips only the permission test; the view must still exist.
    if (data == null || !(anyadmin || isAccessible(data, user, requiredLevel)))
      throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.withoutMessage();
    return wrap(data);
  }

  @NotNull
  public List<StructureView> getViews(@Nullable User user, @Nullable PermissionLevel requiredLevel, boolean anyadmin) {
    check();
    ArrayList<StructureView> r = new ArrayList<StructureView>();
    // Iterates a snapshot of the cache. Null entries and views below the requested level are
    // skipped.
    for (StructureViewBean bean : myViews.currentMap().values()) {
      if (bean != null && (anyadmin || isAccessible(bean, user, requiredLevel)))
        r.add(wrap(bean));
    }
    // Sorted by view name using the collator for this user.
    Collections.sort(r, StructureFunc.VIEW_NAME.comparator(myHelper.getCollator(user)));
    return r;
  }

  @NotNull
  public List<StructureViewMenuItem> getMenuItems(@Nullable Long structureId, @Nullable StructurePage page, User user, boolean anyadmin) {
    check();
    try {
      // Checks access to the structure and reads its settings. When the structure has no settings
      // of its own, the global default (id 0) is used instead.
      ViewSettings data = getViewSettings(structureId, user, anyadmin);
      if (!data.isDefined())
        data = getAssociatedViews0(0L);
      ArrayList<StructureViewMenuItem> r = new ArrayList<StructureViewMenuItem>(5);
      final Map<Long, StructureViewBean> viewMap = myViews.currentMap();
      // A view is listed only if its entry is on the menu for the given page. Each item is flagged
      // when the entry marks that page as default. Views missing from the cache or not viewable by
      // the user are silently dropped.
      for (ViewSettings.AssociatedView assView : data.getAssociatedViews()) {
        if (assView.isOnMenu(page)) {
          StructureViewBean bean = viewMap.get(assView.getViewId());
          if (bean != null && (anyadmin || isAccessible(bean, user, PermissionLevel.VIEW)))
            r.add(new StructureViewMenuItem(wrap(bean), assView.isDefault(page)));
        }
      }
      return r;
    } catch (StructureException e) {
      // Any structure error, such as an inaccessible structure, yields an empty menu rather than
      // propagating.
      return Collections.emptyList();
    }
  }

  @NotNull
  public ViewSettings getViewSettings(@Nullable Long structureId, @Nullable User user, boolean anyadmin) throws StructureException {
    check();
    long id = Util.nnl(structureId);
    // Viewing settings needs VIEW access to the structure. anyadmin is passed through to the
    // structure manager rather than bypassing the check here.
    if (!myStructureManager.isAccessible(structureId, user, PermissionLevel.VIEW, anyadmin))
      throw new StructureException(STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId);
    return getAssociatedViews0(id);
  }

  @NotNull
  public ViewSettings getDefaultViewSettings() {
    check();
    try {
      // A failure to load the global default is logged and EMPTY_SETTINGS returned, so callers
      // always get a value.
      return getAssociatedViews0(0);
    } catch (StructureException e) {
      logger.warn("cannot load default view settings", e);
      return ViewSettings.EMPTY_SETTINGS;
    }
  }

  @NotNull
  private ViewSettings getAssociatedViews0(final long structureId) throws StructureException {
    // First read without the lock. On a miss the cache is checked again under the structure's
    // lock, so concurrent first readers trigger one backend load and share its result.
    ViewSettings data = myAssociatedViews.get(structureId);
    if (data == null) {
      data = myStructureLocker.withLock(structureId, new StructureCallable<ViewSettings>() {
        public ViewSettings call() throws StructureException {
          ViewSettings data = myAssociatedViews.get(structureId);
          if (data == null) {
            data = loadAssociatedViews(structureId);
            myAssociatedViews.put(structureId, data);
          }
          return data;
        }
      });
    }
    return data;
  }

  @NotNull
  private ViewSettings loadAssociatedViews(final long structureId) {
    ViewSettings.Builder data = myBackend.execute(new StructureBackendOperation<ViewSettings.Builder>() {
      public ViewSettings.Builder operation(StructureBackend backend) throws DataAccessException {
        // Id 0 selects the global default row, and any other id selects that structure's row.
        if (structureId == 0)
          return backend.loadDefaultAssociatedViews();
        else
          return backend.loadAssociatedViews(structureId);
      }
    });
    return data == null ? USE_GLOBAL_DEFAULTS : data.build();
  }

  private boolean isAccessible(@Nullable StructureViewBean view, User user, PermissionLevel level) {
    // A null view is inaccessible at any level.
    return view != null && getPermission(view, user).includes(level);
  }

  @NotNull
  private PermissionLevel getPermission(@Nullable StructureViewBean view, User user) {
    if (view == null)
      return PermissionLevel.NONE;
    // The level is computed by PermissionsAccessor, whose results are reset after each view write
    // through myPermissions.clear().
    return myPermissions.getViewPermissionLevel(view, user);
  }

  private ManagerBackedView wrap(StructureViewBean bean) {
    return ManagerBackedView.create(this, bean);
  }

  @NotNull
  public StructureViewBean updateViewBean(final long viewId, final StructureViewBean.Builder update, User user, boolean anyadmin) throws StructureException {
    check();
    // Writes are refused before any lookup when the license does not allow changes.
    myLicenseManager.checkWritable();
    StructureViewBean current = requireBean(viewId);
    // A null update returns the current bean unchanged, with no permission check and no backend
    // write.
    if (update == null)
      return current;
    checkChangePermissions(current, update, user, anyadmin);
    // The update is applied to a fresh builder seeded from the current bean. Validity is then
    // judged on the merged result, not on the partial update.
    final StructureViewBean.Builder builder = applyPropertyChanges(current, update);
    if (!builder.isValid())
      throw new StructureException(INVALID_VIEW_PROPERTIES, "invalid view properties: " + builder);
    // The backend write and cache replacement happen together under the view's lock. This keeps
    // concurrent updates, deletes and creates of the same id from interleaving between backend and
    // cache.
    StructureViewBean bean = myViewLocker.withLock(viewId, new StructureCallable<StructureViewBean>() {
      public StructureViewBean call() throws StructureException {
        //noinspection ConstantConditions
        Boolean success = myBackend.execute(new StructureBackendOperation<Boolean>() {
          public Boolean operation(StructureBackend backend) throws DataAccessException {
            return backend.updateView(builder);
          }
        });
        // A false or null result from the backend means no row was updated. The cache is then left
        // untouched and null signals failure to the caller below.
        if (!Boolean.TRUE.equals(success))
          return null;
        StructureViewBean bean = builder.build();
        myViews.put(bean.getId(), bean);
        return bean;
      }
    });
    if (bean == null) {
      throw StructureError.GENERIC_ERROR.forView(viewId).withMessage("could not update view " + viewId + ", it may be missing from the database -- consider restarting Structure");
    }
    // Permission results may depend on the view's owner or rules just changed, so cached levels
    // are dropped.
    myPermissions.clear(); // ensure permissions get re-checked next time
    return bean;
  }

  private void checkChangePermissions(StructureViewBean current, StructureViewBean.Builder update, User user, boolean anyadmin) throws StructureException {
    // Starts at EDIT and is raised to ADMIN when the update really changes the name, description,
    // owner or permission rules. Example: an update changing only the column specification needs
    // EDIT. Renaming "A" to "B" needs ADMIN.
    PermissionLevel perm = PermissionLevel.EDIT;
    boolean sharing = false;
    if (update.getName() != null && !update.getName().equals(current.getName()))
      perm = PermissionLevel.ADMIN;
    if (update.getDescription() != null && !update.getDescription().equals(current.getDescription()))
      perm = PermissionLevel.ADMIN;
    if (update.hasOwner() && !update.getOwner().equals(current.getOwner()))
      perm = PermissionLevel.ADMIN;
    if (update.hasPermissions() && !update.getPermissions().equals(current.getPermissions())) {
      perm = PermissionLevel.ADMIN;
      // Sharing checks apply only when the new rule list is non-empty. Clearing all rules needs
      // ADMIN but not the sharing allowance.
      sharing = !update.getPermissions().isEmpty();
    }
    // Access is checked before the sharing checks, so a user without the required level gets an
    // access error first.
    checkAccess(current, perm, user, anyadmin);
    if (sharing) {
      if (!myHelper.isViewSharingAllowed(user))
        throwSharingDenied(user);
      // Rules are validated with a null view id, so any error carries no view id.
      myPermissionsValidator.validate(null, update.getPermissions());
    }
  }

  private void throwSharingDenied(User user) throws StructureException {
    throw new StructureException(StructureError.VIEW_CREATION_DENIED, "user " + StructureUtil.username(user) + " is not allowed to create shared views");
  }

  private StructureViewBean.Builder applyPropertyChanges(StructureViewBean bean, @NotNull StructureViewBean.Builder update) {
    // Properties present in the update overwrite those copied from the current bean. Absent ones
    // keep the current values.
    StructureViewBean.Builder builder = new StructureViewBean.Builder(bean);
    update.updatePropertiesOf(builder);
    return builder;
  }

  private StructureViewBean requireBean(long viewId) throws StructureException {
    StructureViewBean bean = myViews.get(viewId);
    // Same error as for an inaccessible view, carrying the view id.
    if (bean == null)
      throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(viewId).withoutMessage();
    return bean;
  }

  private void checkAccess(Long viewId, @Nullable PermissionLevel level, User user, boolean anyadmin) throws StructureException {
    // With anyadmin the view is not even looked up. A missing view otherwise yields NONE
    // permission and the not-exists error below.
    if (!anyadmin)
      checkAccess(myViews.get(viewId), level, user, anyadmin);
  }

  private void checkAccess(StructureViewBean view, PermissionLevel level, User user, boolean anyadmin) throws StructureException {
    if (!anyadmin) {
      PermissionLevel currentPermission = getPermission(view, user);
      // NONE is reported as not existing, so users without access cannot learn the view exists.
      if (currentPermission == PermissionLevel.NONE)
        throw StructureError.VIEW_NOT_EXISTS_OR_NOT_ACCESSIBLE.forView(view == null ? null : view.getId()).withoutMessage();
      if (!currentPermission.includes(level)) {
        // The error names the highest level that was needed. Example: a user with EDIT asked for
        // ADMIN gets VIEW_ADMIN_DENIED, and a user with VIEW asked for EDIT gets VIEW_EDIT_DENIED.
        StructureError error = level != null && level.includes(PermissionLevel.ADMIN) ? StructureError.VIEW_ADMIN_DENIED : StructureError.VIEW_EDIT_DENIED;
        throw error.forView(view == null ? null : view.getId()).withoutMessage();
      }
    }
  }

  @NotNull
  public PermissionLevel getViewPermission(@Nullable Long viewId, @Nullable User user) {
    check();
    // Unknown ids give NONE rather than an error.
    return getPermission(myViews.get(viewId), user);
  }

  public boolean isAccessible(@Nullable Long viewId, @Nullable User user, @Nullable PermissionLevel level, boolean anyadmin) {
    check();
    final StructureViewBean data = myViews.get(viewId);
    if (data == null)
      return false;
    // anyadmin bypasses the level test but not the existence test.
    return anyadmin || getPermission(data, user).includes(level);
  }

  @NotNull
  public StructureView createView() {
    check();
    // Returns an unsaved view object. Nothing reaches the backend or cache here.
    return ManagerBackedView.createNew(this);
  }

  @NotNull
  public StructureViewBean createViewBean(@NotNull StructureViewBean.Builder builder, User user, boolean anyadmin) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    final Long id = builder.getId();
    if (id != null) {
      // Non-admins may pick an explicit id only from 100 upward. Lower ids hold the built-in
      // views, for example 10–16 and 20 below.
      if (!anyadmin && id < 100)
        throw new StructureException(StructureError.VIEW_CREATION_DENIED, "user views must have id >= 100");
      if (myViews.containsKey(id))
        throw new StructureException(StructureError.VIEW_CREATION_DENIED, "view with id " + id + " already exists");
    }
    // The owner and new id set below go into this clone, which is what gets stored.
    final StructureViewBean.Builder builderCopy = builder.clone();
    // An admin's explicit owner is kept. In every other case a non-null user becomes the owner.
    boolean ownerForced = anyadmin && builderCopy.hasOwner();
    if (user != null && !ownerForced)
      builderCopy.setOwner(new PermissionSubject.JiraUser(user));
    // Validity is checked on the caller's builder, ignoring the id, which may still be unset.
    if (!builder.isValidExceptId())
      throw new StructureException(StructureError.INVALID_VIEW_PROPERTIES, "invalid view properties on creation: " + builder);
    // Admins skip the creation allowance, the sharing allowance and rule validation.
    if (!anyadmin) {
      if (!myHelper.isViewCreationAllowed(user))
        throw new StructureException(StructureError.VIEW_CREATION_DENIED, "user " + StructureUtil.username(user) + " is not allowed to create views");
      if (builderCopy.hasPermissions()) {
        if (!builderCopy.getPermissions().isEmpty() && !myHelper.isViewSharingAllowed(user))
          throwSharingDenied(user);
        myPermissionsValidator.validate(null, builderCopy.getPermissions()); // null viewId - hey, it's a new view
      }
    }
    // The lock is keyed by the requested id, which is null when the backend assigns one.
    final StructureViewBean bean = myViewLocker.withLock(id, new StructureCallable<StructureViewBean>() {
      public StructureViewBean call() throws StructureException {
        //noinspection ConstantConditions
        Long newId = myBackend.execute(new StructureBackendOperation<Long>() {
          public Long operation(StructureBackend backend) throws DataAccessException {
            return backend.createView(builderCopy);
          }
        });
        // A null id means the backend did not create the view. The cache is left unchanged.
        if (newId == null)
          throw new StructureException(StructureError.GENERIC_ERROR, "failed to create view " + builderCopy);
        builderCopy.setId(newId);
        StructureViewBean bean = null;
        try {
          bean = builderCopy.build();
        } catch (IllegalStateException e) {
          assert false : builderCopy; // we should have checked the viewBean before calling this method
          throw new StructureException(StructureError.GENERIC_ERROR, "failed to create view " + builderCopy + ": " + e);
        }
        // Cached under the id the backend returned, which the clone now carries.
        myViews.put(newId, bean);
        return bean;
      }
    });
    myPermissions.clear(); // ensure permissions get re-checked next time
    return bean;
  }

  @NotNull
  public List<Structure> getAssociatedStructures(Long viewId, User user, boolean anyadmin) throws StructureException {
    check();
    if (viewId == null)
      return Collections.emptyList();
    // Needs VIEW access to the view itself, unless anyadmin.
    checkAccess(viewId, PermissionLevel.VIEW, user, anyadmin);
    ViewSettings defaultSettings = getAssociatedViews0(0L);
    // Structures without their own settings inherit the global default, so whether this view is in
    // the default decides their membership.
    boolean defaultView = defaultSettings.hasView(viewId);
    // The list from the structure manager is already filtered to structures the user can view, and
    // it is pruned in place below.
    List<Structure> structures = myStructureManager.getAllStructures(user, PermissionLevel.VIEW, anyadmin);
    for (Iterator<Structure> ii = structures.iterator(); ii.hasNext();) {
      Structure structure = ii.next();
      ViewSettings settings = getAssociatedViews0(structure.getId());
      // Example: view 12 is in the global default. A structure with no settings of its own keeps
      // it. A structure whose own settings omit 12 loses it, even though the default has it.
      boolean included = settings.isDefined() ? settings.hasView(viewId) : defaultView;
      if (!included)
        ii.remove();
    }
    return structures;
  }

  public void deleteView(final Long viewId, User user, boolean anyadmin) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    // Deleting needs ADMIN on the view.
    checkAccess(viewId, PermissionLevel.ADMIN, user, anyadmin);
    //noinspection ConstantConditions
    myViewLocker.withLock(viewId, new StructureCallable<Object>() {
      public Object call() throws StructureException {
        // The backend's return value is not checked. The cache entry is removed whether or not a
        // row was deleted.
        myBackend.execute(new StructureBackendOperation<Object>() {
          public Object operation(StructureBackend backend) throws DataAccessException {
            return backend.deleteView(viewId);
          }
        });
        myViews.remove(viewId);
        return null;
      }
    });
    myPermissions.clear(); // ensure permissions get re-checked next time
  }

  public void setViewSettings(@Nullable final Long structureId, @Nullable ViewSettings settings, User user, boolean anyadmin) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    // Changing a structure's settings needs ADMIN on that structure.
    if (!myStructureManager.isAccessible(structureId, user, PermissionLevel.ADMIN, anyadmin))
      throw STRUCTURE_ADMIN_DENIED.forStructure(structureId).withoutMessage();
    setAssociatedViews0(Util.nnl(structureId), settings);
  }

  public void setDefaultViewSettings(@Nullable ViewSettings settings, User user, boolean anyadmin) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    // Only a Jira administrator, or an anyadmin call, may change the global default.
    if (!anyadmin && !myHelper.isAdmin(user))
      throw JIRA_ADMIN_DENIED.withMessage("only JIRA administrator may update global default view settings");
    setAssociatedViews0(0L, settings);
  }

  private void setAssociatedViews0(final long structureId, ViewSettings settings) throws StructureException {
    // The builder is made from the given settings, which may be null, before the lock is taken.
    final ViewSettings.Builder builder = new ViewSettings.Builder(settings);
    // Writes under the same structure lock the lazy loader uses, so a concurrent first load cannot
    // overwrite the new value with the old row.
    myStructureLocker.withLock(structureId, new StructureCallable<Object>() {
      public Object call() throws StructureException {
        myBackend.execute(new StructureBackendOperation<Boolean>() {
          public Boolean operation(StructureBackend backend) throws DataAccessException {
            if (structureId == 0)
              return backend.updateDefaultAssociatedViews(builder);
            else
              return backend.updateAssociatedViews(structureId, builder);
          }
        });
        // The cache is replaced with the built settings after the backend call. The backend's
        // boolean result is not inspected.
        myAssociatedViews.put(structureId, builder.build());
        return null;
      }
    });
  }

  private void check() {
    // Starting comes before the stopped check, so a stopped component still throws. The starter
    // itself declines to load once stopped.
    myStarter.start();
    checkStopped();
  }

  private static List<PermissionRule> defaultViewPermissions(GlobalPermissionManager permissionManager) {
    List<PermissionRule> rules = new ArrayList<PermissionRule>();
    // Everyone gets VIEW, and then each group holding the Jira ADMINISTER global permission gets
    // ADMIN. The group list is read at the time of the call.
    rules.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
    Collection<String> adminGroups = permissionManager.getGroupNames(Permissions.ADMINISTER);
    for (String group : adminGroups)
      rules.add(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup(group), PermissionLevel.ADMIN));
    return rules;
  }

  /**
   * Creates the built-in views with fixed ids 10–16 and replaces the global default view settings.
   * It runs as a one-time migration inside a single backend operation, sharing the manager's view
   * cache.
   */
  public static class CreateDefaultViews {
    public static final long BASIC_ID = 10;
    public static final long PLANNING_ID = 11;
    public static final long TRACKING_ID = 12;
    public static final long TRIAGE_ID = 13;
    public static final long ENTRY_ID = 14;
    public static final long BARE_ID = 15;
    public static final long GADGET_ID = 16;

    private final StructureBackend myBackend;
    private final GlobalPermissionManager myPermissionManager;
    private final TimeTrackingConfiguration myTimeTrackingConfiguration;
    private final COWMap<Long, StructureViewBean> myViews;

    public CreateDefaultViews(StructureBackend backend, StructurePluginHelper helper, COWMap<Long, StructureViewBean> views) {
      myBackend = backend;
      myPermissionManager = helper.getGlobalPermissionManager();
      myTimeTrackingConfiguration = helper.getTimeTrackingConfiguration();
      myViews = views;
    }

    public Void run() {
      // Views are written before the settings that refer to them. The settings are overwritten
      // unconditionally, which is acceptable only because the migration key keeps this from
      // running twice.
      writeDefaultViews(createDefaultViews());
      writeDefaultViewSettings();
      return null;
    }

    /**
     * The cache then receives the built-in definitions only for ids not already cached, so skipped
     * views keep both their cached entries and their stored rows.
     */
    private void writeDefaultViews(final List<StructureViewBean.Builder> defaultViews) {
      for (StructureViewBean.Builder builder : defaultViews) {
        // Ids already cached, whether stored earlier or by a user, are neither rewritten nor
        // duplicated.
        if (myViews.containsKey(builder.getId()))
          continue;
        // The id returned by the backend is not used. The preset ids are relied on when the cache
        // is filled below.
        myBackend.createView(builder);
        logger.info("created default view " + builder);
      }
      myViews.updateMap(new La<Map<Long, StructureViewBean>, Void>() {
        @Override
        public Void la(Map<Long, StructureViewBean> map) {
          for (StructureViewBean.Builder builder : defaultViews) {
            if (!map.containsKey(builder.getId()))
              map.put(builder.getId(), builder.build());
          }
          return null;
        }
      });
    }

    private void writeDefaultViewSettings() {
      ViewSettings.Builder builder = new ViewSettings.Builder();
      // BARE_ID is created as a view but not added to the default settings, while the gadget view
      // is tied only to the gadget page.
      EnumSet<StructurePage> withoutGadget = EnumSet.of(STRUCTURE_BOARD, ISSUE_VIEW, PROJECT_TAB);
      builder.addView(-1, BASIC_ID, null, withoutGadget);
      builder.addView(-1, PLANNING_ID, withoutGadget, null);
      builder.addView(-1, TRACKING_ID, null, null);
      builder.addView(-1, TRIAGE_ID, withoutGadget, null);
      builder.addView(-1, ENTRY_ID, withoutGadget, null);
      builder.addView(-1, GADGET_ID, EnumSet.of(GADGET), EnumSet.of(GADGET));

      myBackend.updateDefaultAssociatedViews(builder);
    }

    private List<StructureViewBean.Builder> createDefaultViews() {
      ArrayList<StructureViewBean.Builder> r = new ArrayList<StructureViewBean.Builder>();
      r.add(createStructureView());
      r.add(createPlanningView());
      r.add(createTrackingView());
      r.add(createTriageView());
      r.add(createEntryView());
      r.add(createBareView());
      r.add(createGadgetView());
      return r;
    }

    private StructureViewBean.Builder createTrackingView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(TRACKING_ID);
      // Names and descriptions are resolved once in Jira's default locale and stored as plain
      // text, so later locale changes do not rename the views.
      builder.setName(text("s.w.view.default.tracking.name"));
      builder.setDescription(text("s.w.view.default.tracking.description"));
      builder.setPermissions(createDefaultPermissions());
      ViewSpecification.Builder specBuilder = new ViewSpecification.Builder()
        .addFieldColumn("issuekey")
        .addTPColumn()
        .addMainColumn()
        .addProgressColumn()
        .addFieldColumn("status")
        .addFieldColumn("duedate")
        .addFieldColumn("assignee")
      ;
      // Time columns are added only when time tracking is enabled at the moment the migration
      // runs.
      if (myTimeTrackingConfiguration.enabled()) {
        specBuilder
          .addFieldColumn("timeestimate")
          .addTimeAggregateColumn("timeestimate")
          .addFieldColumn("timespent")
          .addTimeAggregateColumn("timespent");
      }
      builder.setSpecification(specBuilder);
      return builder;
    }

    private StructureViewBean.Builder createBareView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(BARE_ID);
      builder.setName(text("s.w.view.default.bare.name"));
      builder.setDescription(text("s.w.view.default.bare.description"));
      builder.setPermissions(createDefaultPermissions());
      builder.setSpecification(new ViewSpecification.Builder()
        .addFieldColumn("issuekey")
        .addMainColumn());
      return builder;
    }

    private StructureViewBean.Builder createGadgetView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(GADGET_ID);
      builder.setName(text("s.w.view.default.gadget.name"));
      builder.setDescription(text("s.w.view.default.gadget.description"));
      builder.setPermissions(createDefaultPermissions());
      builder.setSpecification(new ViewSpecification.Builder()
        .addFieldColumn("issuekey")
        .addMainColumn()
        .addProgressColumn()
        .addFieldColumn("assignee"));
      return builder;
    }

    private StructureViewBean.Builder createEntryView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(ENTRY_ID);
      builder.setName(text("s.w.view.default.entry.name"));
      builder.setDescription(text("s.w.view.default.entry.description"));
      builder.setPermissions(createDefaultPermissions());
      ViewSpecification.Builder specBuilder = new ViewSpecification.Builder()
        .addFieldColumn("issuekey")
        .addMainColumn()
        .addFieldColumn("description")
        .addFieldColumn("environment");
      // The original-estimate column and its aggregate are added only when time tracking is on.
      if (myTimeTrackingConfiguration.enabled()) {
        specBuilder.addFieldColumn("timeoriginalestimate");
        specBuilder.addTimeAggregateColumn("timeoriginalestimate");
      }
      builder.setSpecification(specBuilder);
      return builder;
    }

    private StructureViewBean.Builder createTriageView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(TRIAGE_ID);
      builder.setName(text("s.w.view.default.triage.name"));
      builder.setDescription(text("s.w.view.default.triage.description"));
      builder.setPermissions(createDefaultPermissions());
      builder.setSpecification(new ViewSpecification.Builder()
        .addFieldColumn("issuekey")
        .addMainColumn()
        .addFieldColumn("issuetype")
        .addFieldColumn("priority")
        .addFieldColumn("assignee")
        .addFieldColumn("components")
        .addFieldColumn("versions")
        .addFieldColumn("labels")
      );
      return builder;
    }

    private StructureViewBean.Builder createPlanningView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(PLANNING_ID);
      builder.setName(text("s.w.view.default.planning.name"));
      builder.setDescription(text("s.w.view.default.planning.description"));
      builder.setPermissions(createDefaultPermissions());
      ViewSpecification.Builder specBuilder = new ViewSpecification.Builder();
      specBuilder
        .addFieldColumn("issuekey")
        .addTPColumn()
        .addMainColumn()
        .addFieldColumn("duedate")
        .addFieldColumn("fixVersions")
        .addFieldColumn("assignee");
      if (myTimeTrackingConfiguration.enabled()) {
        TimeTrackingConfiguration.Mode mode = myTimeTrackingConfiguration.getMode();
        // With time tracking on, the original-estimate column is skipped in LEGACY mode. The
        // remaining-estimate column and its aggregate are added in every mode.
        if (mode != TimeTrackingConfiguration.Mode.LEGACY) {
          specBuilder.addFieldColumn("timeoriginalestimate");
        }
        specBuilder.addFieldColumn("timeestimate").addTimeAggregateColumn("timeestimate");
      }
      builder.setSpecification(specBuilder);
      return builder;
    }

    private StructureViewBean.Builder createStructureView() {
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(BASIC_ID);
      builder.setName(text("s.w.view.default.basic.name"));
      builder.setDescription(text("s.w.view.default.basic.description"));
      builder.setPermissions(createDefaultPermissions());
      builder.setSpecification(new ViewSpecification.Builder()
        .addFieldColumn("issuekey")
        .addMainColumn()
        .addProgressColumn()
        .addTPColumn()
      );
      return builder;
    }

    private List<PermissionRule> createDefaultPermissions() {
      return defaultViewPermissions(myPermissionManager);
    }

    private static String text(String key) {
      return Util.getTextInJiraDefaultLocale(key);
    }
  }

  /**
   * Adds the structure-board-with-details page to existing settings. It finds a view with exactly
   * the issue-key and main columns, or creates one with id 20, and attaches it to that page in the
   * global default and in every structure's settings.
   */
  private static class AddIssueDetailsStructurePage {
    private static final long DETAILS_VIEW_ID = 20;
    private static final ViewSpecification VIEW_SPEC = new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn().build();

    private final StructureBackend myBackend;
    private final GlobalPermissionManager myPermissionManager;
    private final COWMap<Long, StructureViewBean> myViews;

    private AddIssueDetailsStructurePage(StructureBackend backend, StructurePluginHelper helper, COWMap<Long, StructureViewBean> views) {
      myBackend = backend;
      myPermissionManager = helper.getGlobalPermissionManager();
      myViews = views;
    }

    public Void run() {
      // Relies on myViews already holding the views loaded at start and those created by
      // CreateDefaultViews.
      long compactView = getOrCreateCompactView();
      final La<ViewSettings.Builder, ViewSettings.Builder> processor = viewSettingsProcessor(compactView);
      // The same processor rewrites the global default and then every per-structure setting, so
      // both gain the details page consistently.
      myBackend.updateDefaultAssociatedViews(processor.la(myBackend.loadDefaultAssociatedViews()));
      myBackend.updateAllAssociatedViews(processor);
      return null;
    }

    private long getOrCreateCompactView() {
      final StructureViewBean compactView = myViews.get(CreateDefaultViews.BARE_ID);
      // The bare view is reused only when its column set still matches VIEW_SPEC. Otherwise a
      // separate view is created.
      if (compactView != null && checkColumns(compactView))
        return compactView.getId();
      StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setId(DETAILS_VIEW_ID);
      builder.setName(pickName());
      builder.setDescription(Util.getTextInJiraDefaultLocale("s.w.view.default.details.description"));
      builder.setPermissions(defaultViewPermissions(myPermissionManager));
      builder.setSpecification(new ViewSpecification.Builder(VIEW_SPEC));
      // The new view is cached under the id the backend returns.
      final long id = myBackend.createView(builder);
      myViews.put(id, builder.build());
      return id;
    }

    private static boolean checkColumns(StructureViewBean view) {
      // Comparison is by sets, so column order and duplicates are ignored. A bare view with issue
      // key and main column in either order matches. One with an extra column does not.
      Set<?> expected = Sets.newHashSet(VIEW_SPEC.getColumns());
      Set<?> existing = Sets.newHashSet(view.getSpecification().getColumns());
      return expected.equals(existing);
    }

    private String pickName() {
      String candidateName = Util.getTextInJiraDefaultLocale("s.w.view.default.details.name");
      String name = null;
      // Uses reference comparison. Appending the suffix creates a new string, which forces another
      // pass over all views. The loop ends on the first pass with no clash, because name and
      // candidateName then hold the same object.
      while (name != candidateName) {
        name = candidateName;
        for (StructureViewBean view : myViews.values()) {
          // Stored names are trimmed before comparing, so a view named with surrounding spaces
          // still counts as a clash.
          if (candidateName.equals(view.getName().trim())) {
            candidateName += Util.getTextInJiraDefaultLocale("s.w.view.default.details.autogeneratedSuffix");
            break;
          }
        }
      }
      return name;
    }

    private static La<ViewSettings.Builder,ViewSettings.Builder> viewSettingsProcessor(final long compactView) {
      return new La<ViewSettings.Builder,ViewSettings.Builder>() {
        // One set instance is shared by every addView call this processor makes.
        final EnumSet<StructurePage> DETAILS_PAGE = EnumSet.of(STRUCTURE_BOARD_WITH_DETAILS);

        @Override
        public ViewSettings.Builder la(ViewSettings.Builder builder) {
          // A missing settings builder passes through as null without adding the compact view.
          if (builder == null)
            return null;
          List<ViewSettings.AssociatedView.Builder> views = builder.getViews();
          if (views != null) {
            for (ViewSettings.AssociatedView.Builder view : views) {
              Set<StructurePage> menuPages = view.getMenuPages();
              if (menuPages == null)
                continue;
              // Each entry offered on the structure board menu is also offered on the details
              // page. The page set is modified in place and then set back on the entry.
              if (menuPages.contains(STRUCTURE_BOARD)) {
                menuPages.add(STRUCTURE_BOARD_WITH_DETAILS);
                view.setMenuPages(menuPages);
              }
            }
          }
          // The compact view is appended to every processed setting, tied to the details page.
          builder.addView(-1, compactView, DETAILS_PAGE, DETAILS_PAGE);
          return builder;
        }
      };
    }
  }
}
