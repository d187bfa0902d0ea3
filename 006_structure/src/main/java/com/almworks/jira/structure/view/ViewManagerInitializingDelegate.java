/*
 * Wraps an AOBasedViewManager so that the built-in default views exist before any view operation
 * runs. Every delegating method reaches the manager through myInitializedManager.get(). On first
 * load that reference checks a persisted boolean flag and, while it is false, takes a global lock,
 * re-checks the flag and runs CreateDefaultViews. That builds seven named views, reusing any
 * existing view with the same name, and registers them as the default view settings before the
 * flag is set. Cache-clearing calls use getIfPresent, so they never start that initialization.
 */
package com.almworks.jira.structure.view;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewManagerInitializingDelegate implements StructureViewManager, CachingComponent {
  /**
   * Property key for the flag read by Initializer.load(). While it reads true, load() skips
   * creation; setting it back to false via setCreatedDefaultViews makes any later load() run
   * creation again.
   */
  static final String CREATED_DEFAULT_VIEWS = "createdDefaultViews";

  /**
   * Raw manager. Initializer hands it out only after the default-view check, and
   * CreateDefaultViews writes through its NoWritableCheck methods.
   */
  private final AOBasedViewManager myManager;
  private final StructurePluginHelper myHelper;
  private final PropertyService myPropertyService;
  /**
   * Lazy gate in front of myManager; get() is what forces the default-view check on first use.
   */
  private final StrongLazyReference<AOBasedViewManager> myInitializedManager;
  /**
   * Shared locker named "ViewManagerInit". load() uses it under the key "createDefaultViews" so
   * concurrent first loads do not create views side by side.
   */
  private final Locker<String> myGlobalLock;

  public ViewManagerInitializingDelegate(AOBasedViewManager manager, StructurePluginHelper helper, PropertyService propertyService, SyncToolsFactory toolsFactory) {
    myManager = manager;
    myHelper = helper;
    myPropertyService = propertyService;
    // Initializer is an inner class that reads myPropertyService, myManager, myHelper and
    // myGlobalLock only inside load(). Assigning myGlobalLock after this line is therefore fine as
    // long as load() is not triggered from the constructor.
    myInitializedManager = new Initializer();
    myGlobalLock = toolsFactory.getLocker("ViewManagerInit", 1);
  }

  @Override
  public void clearCaches() {
    // getIfPresent avoids forcing initialization, and with it default-view creation, just to clear
    // caches; a manager that was never loaded has nothing to clear.
    final AOBasedViewManager manager = myInitializedManager.getIfPresent();
    if (manager != null)
      manager.clearCaches();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Reduces to the key-based overload, so both entry points share the same not-yet-loaded check.
    clearUserCaches(user.getKey());
  }
  
  public void clearUserCaches(@NotNull String userKey) {
    final AOBasedViewManager manager = myInitializedManager.getIfPresent();
    if (manager != null)
      manager.clearUserCaches(userKey);
  }

  public void setCreatedDefaultViews(boolean value) {
    // Writes the persisted flag only; it does not reset myInitializedManager.
    myPropertyService.set(CREATED_DEFAULT_VIEWS, value);
  }

  @Override
  @NotNull
  public StructureView getView(@Nullable Long viewId, @Nullable PermissionLevel requiredLevel) throws StructureException {
    // Like every delegating method below, the first call may block on the global lock while
    // default views are created. A creation failure reaches the caller as
    // StructureRuntimeException, not as the declared StructureException.
    return myInitializedManager.get().getView(viewId, requiredLevel);
  }

  @Override
  @NotNull
  public List<StructureView> getViews(@Nullable PermissionLevel requiredLevel) {
    return myInitializedManager.get().getViews(requiredLevel);
  }

  public Optional<StructureViewBean> getViewBean(long id) {
    return myInitializedManager.get().getViewBean(id);
  }

  @NotNull
  public PermissionLevel getViewPermission(@Nullable Long viewId, @Nullable ApplicationUser user) {
    return myInitializedManager.get().getViewPermission(viewId, user);
  }

  @Override
  public boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level) {
    return myInitializedManager.get().isAccessible(viewId, level);
  }

  @Override
  @NotNull
  public StructureView createView() {
    return myInitializedManager.get().createView();
  }

  public void restoreView(StructureViewBean.Builder builder) throws StructureException {
    myInitializedManager.get().restoreView(builder);
  }

  @Override
  public void deleteView(@Nullable Long viewId) throws StructureException {
    myInitializedManager.get().deleteView(viewId);
  }

  @Override
  @NotNull
  public ViewSettings getViewSettings(@Nullable Long structureId) throws StructureException {
    return myInitializedManager.get().getViewSettings(structureId);
  }

  @NotNull
  public Map<Long, String> getViewSettingsEncoded() {
    return myInitializedManager.get().getViewSettingsEncoded();
  }

  @Override
  public void setViewSettings(@Nullable Long structureId, @Nullable ViewSettings settings) throws StructureException {
    myInitializedManager.get().setViewSettings(structureId, settings);
  }

  @Override
  @NotNull
  public ViewSettings getDefaultViewSettings() {
    return myInitializedManager.get().getDefaultViewSettings();
  }

  @Override
  public void setDefaultViewSettings(@Nullable ViewSettings settings) throws StructureException {
    myInitializedManager.get().setDefaultViewSettings(settings);
  }

  @Override
  @NotNull
  public List<StructureViewMenuItem> getMenuItems(@Nullable Long structureId, @Nullable StructurePage page) {
    return myInitializedManager.get().getMenuItems(structureId, page);
  }

  @Override
  @NotNull
  public List<Structure> getAssociatedStructures(@Nullable Long viewId) throws StructureException {
    return myInitializedManager.get().getAssociatedStructures(viewId);
  }

  @Override
  public void makeDefaultForStructure(@Nullable Long viewId, @Nullable Long structureId, @Nullable StructurePage page) throws StructureException {
    myInitializedManager.get().makeDefaultForStructure(viewId, structureId, page);
  }

  /**
   * Supplies the initialized manager. load() returns myManager in every path that does not throw,
   * whether or not creation ran.
   */
  private class Initializer extends StrongLazyReference<AOBasedViewManager> {
    @Override
    @NotNull
    public AOBasedViewManager load() {
      // Unlocked fast-path read, so the global lock is only taken while the flag is still false.
      if (!myPropertyService.getBoolean(CREATED_DEFAULT_VIEWS, false)) {
        try {
          myGlobalLock.withLock("createDefaultViews", new StructureCallable<Void>() {
            @Override
            public Void call() throws StructureException {
              //перепроверяем после взятия блокировки - могло начать работать раньше, чем мы попали
              if (!myPropertyService.getBoolean(CREATED_DEFAULT_VIEWS, false)) {
                new CreateDefaultViews(myManager, myHelper).run();
                // The flag is written only after run() finishes without an exception. If creation
                // fails partway, the flag stays false, and the next attempt finds the views
                // already saved by name and reuses them instead of duplicating them.
                myPropertyService.set(CREATED_DEFAULT_VIEWS, true);
              }
              return null;
            }
          });
        } catch (StructureException e) {
          // load() cannot throw checked exceptions, so lock or creation failures are wrapped
          // unchecked here.
          throw new StructureRuntimeException("cannot create default views", e);
        }
      }
      return myManager;
    }
  }

  /**
   * One-shot builder of the default views, used only from Initializer.load() and only while the
   * flag is false.
   */
  private static class CreateDefaultViews {
    private static final Logger log = LoggerFactory.getLogger(CreateDefaultViews.class);

    private final AOBasedViewManager myViewManager;
    private final GlobalPermissionManager myPermissionManager;
    private final TimeTrackingConfiguration myTimeTrackingConfiguration;
    /**
     * Filled at the start of run0(). createView reads it, so it must not be called before
     * loadExistingViews has run.
     */
    private Map<String, StructureView> myExistingViewsByName;

    public CreateDefaultViews(AOBasedViewManager viewManager, StructurePluginHelper helper) {
      myViewManager = viewManager;
      myPermissionManager = helper.getGlobalPermissionManager();
      myTimeTrackingConfiguration = helper.getTimeTrackingConfiguration();
    }

    public void run() throws StructureException {
      // Wraps run0 in a StructureCallable passed to StructureAuth.sudo. A StructureException from
      // run0 propagates up to load().
      StructureAuth.sudo(new StructureCallable<Void>() {
        @Override
        public Void call() throws StructureException {
          run0();
          return null;
        }
      });
    }

    private void run0() throws StructureException {
      // Must come first: every createView call below looks names up in this map to decide between
      // reusing a view and creating one.
      myExistingViewsByName = loadExistingViews();
      long details = createView(detailsView());
      long basic = createView(basicView());
      long planning = createView(planningView());
      long tracking = createView(trackingView());
      long triage = createView(triageView());
      long entry = createView(entryView());
      long gadget = createView(gadgetView());

      // The seven ids may belong to reused views rather than new ones. Each view is added with its
      // own page sets in the third or fourth argument: basic gets withoutGadget in the fourth,
      // planning, triage and entry get it in the third, and tracking gets neither.
      final ViewSettings.Builder builder = new ViewSettings.Builder();
      EnumSet<StructurePage> withoutGadget =
        EnumSet.of(StructurePage.STRUCTURE_BOARD, StructurePage.ISSUE_VIEW, StructurePage.PROJECT_TAB);
      EnumSet<StructurePage> detailsSupported = EnumSet.of(StructurePage.STRUCTURE_BOARD, StructurePage.PROJECT_TAB);
      builder.addView(-1, basic, null, withoutGadget);
      builder.addView(-1, details, detailsSupported, null);
      builder.addView(-1, planning, withoutGadget, null);
      builder.addView(-1, tracking, null, null);
      builder.addView(-1, triage, withoutGadget, null);
      builder.addView(-1, entry, withoutGadget, null);
      builder.addView(-1, gadget, EnumSet.of(StructurePage.GADGET), null);
      // The settings built here are passed through the NoWritableCheck setter of the raw manager.
      myViewManager.setDefaultViewSettingsNoWritableCheck(builder.build());
    }

    /**
     * Maps each view name to the same-named view with the lowest id; on equal ids the first one
     * seen stays. Example: ids 5 then 3 named "Basic": 5 <= 3 fails, so 3 replaces 5 and a log
     * line is written. In the order 3 then 5, 3 <= 5 holds and 5 is skipped. Either way id 3 wins.
     */
    private Map<String, StructureView> loadExistingViews() {
      Map<String, StructureView> names = new HashMap<String, StructureView>();
      for (StructureView view : myViewManager.getViews(null)) {
        StructureView anotherView = names.get(view.getName());
        if (anotherView != null && anotherView.getId() <= view.getId()) {
          log.info("Preferring same-named {} over {}", anotherView, view);
          continue;
        } else if (anotherView != null)
          log.info("Preferring same-named {} over {}", view, anotherView);
        names.put(view.getName(), view);
      }
      return names;
    }


    /**
     * Returns the id of a same-named existing view untouched, so its columns and permissions are
     * not brought in line with the builder. Otherwise it saves a new view with no owner and
     * returns the id assigned on save.
     */
    private long createView(StructureViewBean.Builder builder) throws StructureException {
      StructureView existing = myExistingViewsByName.get(builder.getName());
      if (existing != null) {
        log.warn("Found existing view when creating default view '{}': {}", builder.getName(), existing);
        return existing.getId();
      }
      builder.setOwner(null);
      final StructureView view = myViewManager.createViewNoWritableCheck().update(builder).saveChanges();
      return view.getId();
    }

    private StructureViewBean.Builder detailsView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      // Names come from the Jira default locale, so name-based reuse only matches views saved
      // under the same locale texts; after a locale change a second set of default views would be
      // created.
      builder.setName(text("s.w.view.default.details.name"));
      builder.setDescription(text("s.w.view.default.details.description"));
      builder.setPermissions(createDefaultPermissions());
      // Smallest layout: only the issue key column and the main column.
      builder.setSpecification(new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn());
      return builder;
    }

    private StructureViewBean.Builder basicView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setName(text("s.w.view.default.basic.name"));
      builder.setDescription(text("s.w.view.default.basic.description"));
      builder.setPermissions(createDefaultPermissions());
      builder.setSpecification(new ViewSpecification.Builder().addFieldColumn("issuekey").addMainColumn().addProgressColumn().addTPColumn());
      return builder;
    }

    private StructureViewBean.Builder planningView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setName(text("s.w.view.default.planning.name"));
      builder.setDescription(text("s.w.view.default.planning.description"));
      builder.setPermissions(createDefaultPermissions());
      final ViewSpecification.Builder specBuilder = new ViewSpecification.Builder();
      specBuilder
        .addFieldColumn("issuekey")
        .addTPColumn()
        .addMainColumn()
        .addFieldColumn("duedate")
        .addFieldColumn("fixVersions")
        .addFieldColumn("assignee")
        .setColumnDisplayMode(2);
      // With time tracking disabled the planning view keeps only the six columns above. With it
      // enabled in LEGACY mode it gains remaining estimate plus its aggregate. In any other mode
      // it also gains original estimate, placed before those two.
      if (myTimeTrackingConfiguration.enabled()) {
        TimeTrackingConfiguration.Mode mode = myTimeTrackingConfiguration.getMode();
        if (mode != TimeTrackingConfiguration.Mode.LEGACY)
          specBuilder.addFieldColumn("timeoriginalestimate");
        specBuilder.addFieldColumn("timeestimate").addTimeAggregateColumn("timeestimate");
      }
      builder.setSpecification(specBuilder);
      return builder;
    }

    private StructureViewBean.Builder trackingView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setName(text("s.w.view.default.tracking.name"));
      builder.setDescription(text("s.w.view.default.tracking.description"));
      builder.setPermissions(createDefaultPermissions());
      final ViewSpecification.Builder specBuilder = new ViewSpecification.Builder()
        .addFieldColumn("issuekey").addTPColumn()
        .addMainColumn()
        .addProgressColumn()
        .addFieldColumn("status")
        .addFieldColumn("duedate")
        .addFieldColumn("assignee")
        .setColumnDisplayMode(2);
      // Unlike planning, no mode check here: when time tracking is on, remaining estimate and time
      // spent are each added together with their aggregate column.
      if (myTimeTrackingConfiguration.enabled())
        specBuilder.addFieldColumn("timeestimate").addTimeAggregateColumn("timeestimate")
          .addFieldColumn("timespent").addTimeAggregateColumn("timespent");
      builder.setSpecification(specBuilder);
      return builder;
    }

    private StructureViewBean.Builder triageView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setName(text("s.w.view.default.triage.name"));
      builder.setDescription(text("s.w.view.default.triage.description"));
      builder.setPermissions(createDefaultPermissions());
      // Triage has no time columns, so time tracking settings do not change it.
      builder.setSpecification(new ViewSpecification.Builder()
        .addFieldColumn("issuekey").addMainColumn()
        .addFieldColumn("issuetype")
        .addFieldColumn("priority")
        .addFieldColumn("assignee")
        .addFieldColumn("components")
        .addFieldColumn("versions")
        .addFieldColumn("labels"));
      return builder;
    }

    private StructureViewBean.Builder entryView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setName(text("s.w.view.default.entry.name"));
      builder.setDescription(text("s.w.view.default.entry.description"));
      builder.setPermissions(createDefaultPermissions());
      final ViewSpecification.Builder specBuilder = new ViewSpecification.Builder()
        .addFieldColumn("issuekey").addMainColumn()
        .addFieldColumn("description")
        .addFieldColumn("environment");
      // Original estimate and its aggregate are added whenever time tracking is on, without the
      // LEGACY check planning uses.
      if (myTimeTrackingConfiguration.enabled()) {
        specBuilder.addFieldColumn("timeoriginalestimate");
        specBuilder.addTimeAggregateColumn("timeoriginalestimate");
      }
      builder.setSpecification(specBuilder);
      return builder;
    }

    private StructureViewBean.Builder gadgetView() {
      final StructureViewBean.Builder builder = new StructureViewBean.Builder();
      builder.setName(text("s.w.view.default.gadget.name"));
      builder.setDescription(text("s.w.view.default.gadget.description"));
      builder.setPermissions(createDefaultPermissions());
      // Gadget layout has no time columns and does not depend on time tracking settings.
      builder.setSpecification(new ViewSpecification.Builder()
        .addFieldColumn("issuekey").addMainColumn()
        .addProgressColumn()
        .addFieldColumn("assignee"));
      return builder;
    }

    /**
     * Builds a fresh list for each view: an Anyone rule at VIEW first, then one ADMIN rule per
     * group holding the global ADMINISTER permission. With no such groups the list holds only the
     * Anyone rule.
     */
    private List<PermissionRule> createDefaultPermissions() {
      final List<PermissionRule> rules = new ArrayList<PermissionRule>();
      rules.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
      Collection<String> adminGroups = myPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.ADMINISTER);
      for (String group : adminGroups) {
        rules.add(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup(group), PermissionLevel.ADMIN));
      }
      return rules;
    }

    private static String text(String key) {
      // Resolves keys in the Jira default locale, not in the locale of the user whose call
      // triggered creation.
      return Util.getTextInJiraDefaultLocale(key);
    }
  }
}
