/*
 * Serves the admin page for Structure defaults: the system-wide default structure, each project's
 * default structure, the auto-switch and panel UI settings, and the default views. action() checks
 * admin rights, then picks one sub-flow from request flags. Each sub-flow first returns its own
 * selection view. A submitted, XSRF-checked request is validated, written to
 * StructureConfiguration and redirected back to StructureDefaults.jspa. Request values reach the
 * action through the public setters, and the view reads through the getters, several of which
 * query the configuration and managers live rather than using the fields.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.settings.UISettingsBean;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSettings.AssociatedView;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class StructureDefaults extends StructureAdminActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureDefaults.class);

  /**
   * Each name is both a request flag that action() tests and the view result its sub-flow returns
   * when the form is not yet submitted or fails validation.
   */
  public static final String SELECT_DEFAULT_STRUCTURE = "selectDefaultStructure";
  public static final String SELECT_UI_DEFAULTS = "selectUIDefaults";
  public static final String SELECT_PROJECT_DEFAULT_STRUCTURE = "selectProjectDefaultStructure";

  private final StructureManager myStructureManager;
  private final StructureViewManager myViewManager;
  /**
   * Structure id chosen in the form. In the project flow, -1 clears the project default; otherwise
   * only a positive id of a viewable structure passes checkValidSid.
   */
  private Long mySid;
  private String myAutoSwitchIssuePage;
  private String myAutoSwitchProjectPage;
  
  /**
   * Project id from the request; setProjectDefaultStructure derives myProject,
   * myDefaultStructureSet and myStructure from it for the selection view.
   */
  private Long myProjectId;  
  private Project myProject;
  private boolean myDefaultStructureSet;
  private Structure myStructure;

  /**
   * Kept as Boolean so an unloaded or unbound value stays null; the getters read null as true.
   */
  private Boolean myAutoCollapse;
  private Boolean myKeepStructureWhenNavigating;
  private ViewSettings myViewSettings;

  public StructureDefaults(StructureLicenseManager licenseManager, StructurePluginHelper helper, StructureManager structureManager, StructureViewManager viewManager) {
    super(licenseManager, helper);
    myStructureManager = structureManager;
    myViewManager = viewManager;
  }

  @Override
  protected String action() throws ResultException {
    // The admin check comes before dispatch, so every sub-flow needs admin rights, including the
    // plain page render. The flags are tested in this order and the first true one wins; with none
    // set, the overview page is rendered.
    checkAdmin();
    if (getBoolean(SELECT_DEFAULT_STRUCTURE)) {
      return selectDefaultStructure();
    } else if (getBoolean(SELECT_UI_DEFAULTS)) {
      return selectUIDefaults();
    } else if (getBoolean(SELECT_PROJECT_DEFAULT_STRUCTURE)) {
      return setProjectDefaultStructure();
    } else {
      prepareData();
      return SUCCESS;
    }
  }

  private void prepareData() {
    // Both arguments are null here and in selectUIDefaults, so the page shows the same settings it
    // stores.
    UISettings settings = getConfiguration().getUISettings(null, null);
    myAutoCollapse = settings.getAutoCollapseStructurePanel();
    myKeepStructureWhenNavigating = settings.getKeepStructureWhileNavigating();
    myViewSettings = myViewManager.getDefaultViewSettings();
  }

  private String setProjectDefaultStructure() throws ResultException {
    // Null, zero or negative ids, unknown projects and projects for which isProjectEnabled is
    // false all return to the start page instead of showing an error.
    if (myProjectId == null || myProjectId <= 0)
      return redirectToStart();
    
    myProject = myHelper.getProjectManager().getProjectObj(myProjectId);
    if (myProject == null)
      return redirectToStart();
    
    StructureConfiguration configuration = getConfiguration();
    if (!configuration.isProjectEnabled(myProject))
      return redirectToStart();

    // Sets up the form's current state. If the configured default cannot be loaded with VIEW
    // permission, the flag is forced to false and myStructure stays null.
    myDefaultStructureSet = configuration.isDefaultStructureSetForProject(myProject);
    try {
      myStructure = myStructureManager.getStructure(configuration.getDefaultStructureId(myProject), PermissionLevel.VIEW);
    } catch (StructureException ignored) {
      myDefaultStructureSet = false;
    }

    if (!isExecuted())
      return SELECT_PROJECT_DEFAULT_STRUCTURE;

    requireXsrfChecked();

    // -1 is the clear choice and removes the project's own default. Any other value, null
    // included, must pass checkValidSid, which returns to the project selection view on failure;
    // for example, sid 0 yields the 'sid' error.
    if (mySid != null && mySid == -1) {
      configuration.setDefaultStructureId(myProject, null);
    } else {
      checkValidSid(SELECT_PROJECT_DEFAULT_STRUCTURE);
      configuration.setDefaultStructureId(myProject, mySid);
    }

    return redirectToStart();
  }

  private String selectUIDefaults() throws ResultException {
    if (!isExecuted()) {
      prepareData();
      return SELECT_UI_DEFAULTS;
    }

    requireXsrfChecked();
    UISettingsBean bean = new UISettingsBean();
    // Both codes are parsed before anything is saved. The first invalid one adds its field error
    // and redisplays the form, so at most one of the two errors shows per submit and no setting
    // changes.
    AutoSwitchStrategy strategy = AutoSwitchStrategy.fromStringCode(myAutoSwitchIssuePage);
    if (strategy == null) {
      addError("autoSwitchIssuePage", getText("s.admin.defaults.autoswitch-invalid")); 
      return SELECT_UI_DEFAULTS;
    }
    bean.setAutoSwitchStrategy(StructurePage.ISSUE_VIEW, strategy);

    strategy = AutoSwitchStrategy.fromStringCode(myAutoSwitchProjectPage);
    if (strategy == null) {
      addError("autoSwitchProjectPage", getText("s.admin.defaults.autoswitch-invalid"));
      return SELECT_UI_DEFAULTS;
    }
    bean.setAutoSwitchStrategy(StructurePage.PROJECT_TAB, strategy);

    bean.setAutoCollapseStructurePanel(myAutoCollapse);
    bean.setKeepStructureWhileNavigating(myKeepStructureWhenNavigating);

    // The bean is written as a whole, built from the two submitted auto-switch codes and the two
    // checkbox values.
    getConfiguration().setUISettings(null, null, bean);
    return redirectToStart();
  }

  private String redirectToStart() {
    return getRedirect("StructureDefaults.jspa");
  }

  private String selectDefaultStructure() throws ResultException {
    if (!isExecuted())
      return SELECT_DEFAULT_STRUCTURE;
    requireXsrfChecked();
    // Here -1 is not special: the system default can only be replaced by a valid structure, never
    // cleared.
    checkValidSid(SELECT_DEFAULT_STRUCTURE);
    getConfiguration().setDefaultStructureId(null, mySid);
    return redirectToStart();
  }

  private void checkValidSid(String view) throws ResultException {
    // Passes only for a positive id whose structure the current user can load with VIEW
    // permission; a StructureException falls through to the error. The ResultException carries the
    // given view name, so the caller's form is shown again with the 'sid' field error.
    if (mySid != null && mySid > 0) {
      try {
        myStructureManager.getStructure(mySid, PermissionLevel.VIEW);
        return;
      } catch (StructureException ignored) {
      }
    }
    addError("sid", getText("s.admin.defaults.sid-invalid"));
    throw new ResultException(view);
  }

  public boolean hasSystemDefaultStructure() {
    StructureConfiguration conf = getConfiguration();
    // Checks accessibility only; getSystemDefaultStructure loads the same id and returns null when
    // loading throws.
    return myStructureManager.isAccessible(conf.getDefaultStructureId(null), PermissionLevel.VIEW);
  }

  @Nullable
  public Structure getSystemDefaultStructure() {
    StructureConfiguration conf = getConfiguration();
    long id = conf.getDefaultStructureId(null);
    try {
      return myStructureManager.getStructure(id, PermissionLevel.VIEW);
    } catch (StructureException e) {
      return null;
    }
  }

  public List<Structure> getViewableStructures() {
    return StructureAuth.sudo(new SimpleCallable<List<Structure>>() {
      public List<Structure> call() throws RuntimeException {
        return myStructureManager.getAllStructures(null);
      }
    });    
  }

  public AutoSwitchStrategy getAutoSwitchOnIssuePage() {
    return getAutoSwitch(StructurePage.ISSUE_VIEW);
  }

  public AutoSwitchStrategy getAutoSwitchOnProjectPage() {
    return getAutoSwitch(StructurePage.PROJECT_TAB);
  }

  public boolean getAutoCollapse() {
    // Null means no value was loaded or bound and counts as enabled; for example, before
    // prepareData runs this returns true.
    return myAutoCollapse == null || myAutoCollapse;
  }

  public void setAutoCollapse(boolean autoCollapse) {
    myAutoCollapse = autoCollapse;
  }

  private AutoSwitchStrategy getAutoSwitch(StructurePage page) {
    // Read from the stored settings on each call, not from the submitted fields. When nothing is
    // stored, the issue view falls back to the plugin's default strategy and any other page to
    // AUTOSWITCH_OFF.
    AutoSwitchStrategy strategy = getConfiguration().getUISettings(null, null).getAutoSwitchStrategy(page);
    if (strategy == null)
      strategy = page == StructurePage.ISSUE_VIEW ? AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY : AutoSwitchStrategy.AUTOSWITCH_OFF;
    return strategy;
  }

  public String describeAutoSwitch(AutoSwitchStrategy strategy) {
    if (strategy == null)
      return "";
    // The i18n key is built from the strategy's string code, so each strategy needs a matching
    // message key; the HTML variant below adds a '.html' suffix.
    return getText("s.admin.defaults.autoSwitch.description." + strategy.getStringCode());
  }

  public String describeAutoSwitchHtml(AutoSwitchStrategy strategy) {
    if (strategy == null)
      return "";
    return getText("s.admin.defaults.autoSwitch.description." + strategy.getStringCode() + ".html");
  }

  public Long getSid() {
    return mySid;
  }

  public void setSid(Long sid) {
    mySid = sid;
  }

  public AutoSwitchStrategy[] getAutoSwitchStrategies() {
    return AutoSwitchStrategy.values();
  }

  public AutoSwitchStrategy[] getAutoSwitchStrategiesForProjectPage() {
    // The project tab offers only these two strategies, while getAutoSwitchStrategies returns
    // every value for the issue page.
    return new AutoSwitchStrategy[] { AutoSwitchStrategy.AUTOSWITCH_OFF, AutoSwitchStrategy.DEFAULT_STRUCTURE };
  }

  public String getAutoSwitchIssuePage() {
    return myAutoSwitchIssuePage;
  }

  public void setAutoSwitchIssuePage(String autoSwitchIssuePage) {
    myAutoSwitchIssuePage = autoSwitchIssuePage;
  }

  public String getAutoSwitchProjectPage() {
    return myAutoSwitchProjectPage;
  }

  public void setAutoSwitchProjectPage(String autoSwitchProjectPage) {
    myAutoSwitchProjectPage = autoSwitchProjectPage;
  }

  public Structure getProjectDefaultStructure(Project project) {
    try {
      // A null project fails fast: NullPointerException is not a StructureException, so it escapes
      // the catch below. A missing or unviewable structure is logged and gives null.
      if (project == null)
        throw new NullPointerException();
      StructureConfiguration configuration = getConfiguration();
      long structureId = configuration.getDefaultStructureId(project);
      return myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      logger.warn("cannot display default structure for project " + project, e);
      return null;
    }
  }

  public boolean isDefaultStructureSetForProject(Project project) {
    // True only when the project has its own default set and that structure is viewable by the
    // current user.
    if (project == null) 
      return false;
    StructureConfiguration configuration = getConfiguration();
    if (!configuration.isDefaultStructureSetForProject(project))
      return false;
    long structureId = configuration.getDefaultStructureId(project);
    return myStructureManager.isAccessible(structureId, PermissionLevel.VIEW);
  }

  public Long getProjectId() {
    return myProjectId;
  }

  public void setProjectId(Long projectId) {
    myProjectId = projectId;
  }

  public Project getProject() {
    return myProject;
  }
  
  public Structure getStructure() {
    return myStructure;
  }

  public boolean isDefaultStructureSet() {
    return myDefaultStructureSet;
  }

  public boolean getKeepStructureWhenNavigating() {
    // Same null-as-true rule as getAutoCollapse.
    return myKeepStructureWhenNavigating == null || myKeepStructureWhenNavigating;
  }

  public void setKeepStructureWhenNavigating(boolean keepStructureWhenNavigating) {
    myKeepStructureWhenNavigating = keepStructureWhenNavigating;
  }

  public ViewSettings getViewSettings() {
    return myViewSettings;
  }

  public StructureView getView(AssociatedView view) {
    try {
      // Null when the view cannot be loaded with VIEW permission; hasView answers the same
      // question without loading the view.
      return myViewManager.getView(view.getViewId(), PermissionLevel.VIEW);
    } catch (StructureException e) {
      return null;
    }
  }

  public boolean hasView(AssociatedView view) {
    return myViewManager.isAccessible(view.getViewId(), PermissionLevel.VIEW);
  }

  public boolean isViewLimited(AssociatedView view) {
    // A view counts as limited when its menu pages differ from ALL_PAGES; a null view is never
    // limited.
    return view != null && !view.getMenuPages().equals(ViewSettings.ALL_PAGES);
  }

  public String getViewLimitedText(AssociatedView view) {
    if (view == null)
      return "";
    Set<StructurePage> menuPages = view.getMenuPages();
    // Joins page names with ', ' only between entries, in the set's iteration order; for example,
    // pages A and B give 'A, B', which then fills the limit message.
    StringBuilder r = new StringBuilder();
    for (StructurePage menuPage : menuPages) {
      if (r.length() > 0) {
        r.append(", ");        
      }
      r.append(getPageNameForViewSettings(menuPage));
    }
    return getText("s.admin.defaults.views.limit", r.toString());
  }

  public Set<StructurePage> getPagesWithDefaultView() {
    return ViewSettings.PAGES_WITH_DEFAULT_VIEW;
  }

  @NotNull
  public Option<StructureView> getDefaultView(StructurePage page) {
    // Needs myViewSettings, which only prepareData assigns, so this serves the rendered overview
    // page. No configured view and a view that cannot be loaded both give Option.none.
    Long viewId = myViewSettings.getDefaultViewForPage(page);
    if (viewId == null)
      return Option.none();

    try {
      return Option.some(myViewManager.getView(viewId, PermissionLevel.VIEW));
    } catch (StructureException e) {
      return Option.none();
    }
  }
}
