/*
 * Admin page that shows and edits plugin-wide defaults: the system and per-project default
 * structure, auto-switch and structure panel behaviour, the default generation time limit, and
 * whether manual adjustments are on for new structures. action() checks admin rights and then
 * hands off to the first sub-handler whose request flag is set. With no flag set, it loads every
 * current value and renders the overview page. Each sub-handler works in two phases. Before
 * execution it loads current values and returns its own view name. On execution it requires the
 * XSRF check, validates the values bound through the setters, writes them through the
 * configuration or a service, and redirects back to this page.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.settings.UISettingsBean;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

import static com.almworks.jira.structure.api.settings.StructurePage.ISSUE_VIEW;
import static com.almworks.jira.structure.api.settings.StructurePage.PROJECT_TAB;
import static com.atlassian.fugue.Option.some;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureDefaults extends StructureAdminActionSupport {
  private final static Logger logger = LoggerFactory.getLogger(StructureDefaults.class);

  // Request flags tested by action(). Each also serves as the view result name a sub-handler
  // returns when it shows its form or re-shows it with errors.
  public static final String SELECT_DEFAULT_STRUCTURE = "selectDefaultStructure";
  public static final String SELECT_UI_DEFAULTS = "selectUIDefaults";
  public static final String SELECT_PROJECT_DEFAULT_STRUCTURE = "selectProjectDefaultStructure";
  public static final String SELECT_AUTOMATION_DEFAULTS = "selectAutomationDefaults";
  public static final String SELECT_OTHER_DEFAULTS = "selectOtherDefaults";

  private final StructureManager myStructureManager;
  private final StructureViewManager myViewManager;
  private final GenerationManager myGenerationManager;
  private final ManualAdjustmentService myManualAdjustmentService;
  // Structure id bound from the form. In the project form -1 means "clear the project default".
  // Every other value must be a positive id of a structure the user can view.
  private Long mySid;
  private String myAutoSwitchIssuePage;
  private String myAutoSwitchProjectPage;
  private Long myProjectId;
  private Project myProject;
  // Filled only by setProjectDefaultStructure. It is cleared when the configured default cannot be
  // loaded with VIEW permission, and in that case myStructure stays null.
  private boolean myDefaultStructureSet;
  private Structure myStructure;
  // Boxed so that null means "not loaded"; the getters treat null as true.
  private Boolean myAutoCollapse;
  private Boolean myKeepStructureWhenNavigating;
  private ViewSettings myViewSettings;
  // In seconds, as the change is logged. A submitted value must lie between
  // MINIMAL_GENERATION_TIME_LIMIT and the hard limit.
  private long myGenerationTimeDefaultLimit;
  private boolean myAllowManualAdjustments;

  public StructureDefaults(StructureLicenseManager licenseManager, StructurePluginHelper helper,
                           StructureManager structureManager, StructureViewManager viewManager,
                           GenerationManager generationManager, ManualAdjustmentService manualAdjustmentService) {
    super(licenseManager, helper);
    myStructureManager = structureManager;
    myViewManager = viewManager;
    myGenerationManager = generationManager;
    myManualAdjustmentService = manualAdjustmentService;
  }

  // The order of these checks sets precedence: if several flags arrive together, only the first
  // one in this order is handled.
  protected String action() throws ResultException {
    checkAdmin();
    if (getBoolean(SELECT_DEFAULT_STRUCTURE))
      return selectDefaultStructure();
    if (getBoolean(SELECT_UI_DEFAULTS))
      return selectUIDefaults();
    if (getBoolean(SELECT_PROJECT_DEFAULT_STRUCTURE))
      return setProjectDefaultStructure();
    if (getBoolean(SELECT_AUTOMATION_DEFAULTS))
      return selectAutomationDefaults();
    if (getBoolean(SELECT_OTHER_DEFAULTS))
      return selectOtherDefaults();

    prepareData();
    return "success";
  }

  private void prepareData() {
    // The null arguments read the same settings that selectUIDefaults writes with
    // setUISettings(null, null, bean).
    UISettings settings = getConfiguration().getUISettings(null, null);
    myAutoCollapse = settings.getAutoCollapseStructurePanel();
    myKeepStructureWhenNavigating = settings.getKeepStructureWhileNavigating();
    myViewSettings = myViewManager.getDefaultViewSettings();
    loadAutomationSettings();
    loadOtherDefaultsSettings();
  }

  // A missing, non-positive, unknown or disabled project sends the user back to the start page
  // without any error message.
  private String setProjectDefaultStructure() throws ResultException {
    if (myProjectId == null || myProjectId <= 0)
      return redirectToStart();
    myProject = myHelper.getProjectManager().getProjectObj(myProjectId);
    if (myProject == null)
      return redirectToStart();
    StructureConfiguration configuration = getConfiguration();
    if (!configuration.isProjectEnabled(myProject))
      return redirectToStart();
    // The flag is read first and reset in the catch below, so a default that is configured but not
    // viewable shows as unset.
    myDefaultStructureSet = configuration.isDefaultStructureSetForProject(myProject);
    try {
      myStructure = myStructureManager.getStructure(configuration.getDefaultStructureId(myProject), PermissionLevel.VIEW);
    } catch (StructureException e) {
      myDefaultStructureSet = false;
    }
    // This comes before the XSRF check, so showing the form needs no token; only saving does.
    if (!isExecuted())
      return SELECT_PROJECT_DEFAULT_STRUCTURE;
    requireXsrfChecked();
    // -1 clears the project default. The null check comes first so the Long is never unboxed when
    // null; a null sid falls through to checkValidSid, which rejects it.
    if (mySid != null && mySid == -1) {
      configuration.setDefaultStructureId(myProject, null);
    } else {
      checkValidSid(SELECT_PROJECT_DEFAULT_STRUCTURE);
      configuration.setDefaultStructureId(myProject, mySid);
    }
    return redirectToStart();
  }

  // Both auto-switch codes are validated before anything is saved. An invalid code re-shows the
  // form with a field error, and nothing is written.
  private String selectUIDefaults() throws ResultException {
    if (!isExecuted()) {
      prepareData();
      return SELECT_UI_DEFAULTS;
    }
    requireXsrfChecked();
    // autoswitch
    UISettingsBean bean = new UISettingsBean();
    // An unknown or null code gives null here, which is reported as an error on that field.
    AutoSwitchStrategy strategy = AutoSwitchStrategy.fromStringCode(myAutoSwitchIssuePage);
    if (strategy == null) {
      addError("autoSwitchIssuePage", getText("s.admin.defaults.autoswitch-invalid"));
      return SELECT_UI_DEFAULTS;
    }
    bean.setAutoSwitchStrategy(ISSUE_VIEW, strategy);
    strategy = AutoSwitchStrategy.fromStringCode(myAutoSwitchProjectPage);
    if (strategy == null) {
      addError("autoSwitchProjectPage", getText("s.admin.defaults.autoswitch-invalid"));
      return SELECT_UI_DEFAULTS;
    }
    bean.setAutoSwitchStrategy(PROJECT_TAB, strategy);
    bean.setAutoCollapseStructurePanel(myAutoCollapse);
    bean.setKeepStructureWhileNavigating(myKeepStructureWhenNavigating);

    getConfiguration().setUISettings(null, null, bean);

    return redirectToStart();
  }

  private String redirectToStart() {
    return getRedirect("StructureDefaults.jspa");
  }

  // Unlike the project form, there is no -1 option here, so the global default can only be
  // replaced with another valid structure, not cleared.
  private String selectDefaultStructure() throws ResultException {
    if (!isExecuted())
      return SELECT_DEFAULT_STRUCTURE;
    requireXsrfChecked();
    checkValidSid(SELECT_DEFAULT_STRUCTURE);
    // A null project sets the system-wide default, which hasSystemDefaultStructure and
    // getSystemDefaultStructure read back.
    getConfiguration().setDefaultStructureId(null, mySid);
    return redirectToStart();
  }

  private void loadAutomationSettings() {
    myGenerationTimeDefaultLimit = myGenerationManager.getGenerationTimeLimit(null);
  }

  private String selectAutomationDefaults() throws ResultException {
    if (!isExecuted()) {
      loadAutomationSettings();
      return SELECT_AUTOMATION_DEFAULTS;
    }

    requireXsrfChecked();

    // Both bounds are inclusive. If min is 10 and max is 60, then 10 and 60 pass and 61 fails. A
    // failure goes to the "error" result with both bounds in the message, not to a field error on
    // the form.
    final long max = myGenerationManager.getGenerationTimeHardLimit();
    final long min = GenerationManager.MINIMAL_GENERATION_TIME_LIMIT;
    if (myGenerationTimeDefaultLimit > max || myGenerationTimeDefaultLimit < min) {
      throw new ResultException("error", getText("s.admin.defaults.automation.defaultLimit.bounds",
        String.valueOf(min), String.valueOf(max)));
    }
    // A null argument sets the default limit, the same value loadAutomationSettings reads with
    // getGenerationTimeLimit(null).
    myGenerationManager.setGenerationTimeLimit(null, myGenerationTimeDefaultLimit);

    ApplicationUser user = myHelper.getUser();
    // The assert is checked only when assertions are enabled. checkAdmin() has already run, so a
    // logged-in user is expected here.
    assert user != null;
    logger.warn("user {} changed default generation time limit to {} seconds", user.getKey(), myGenerationTimeDefaultLimit);

    return redirectToStart();
  }

  // Gives the same field error in two cases: an id that is null or not positive, and an id that
  // cannot be loaded with VIEW permission. It then throws ResultException with the given view, so
  // the caller's form is shown again.
  private void checkValidSid(String view) throws ResultException {
    if (mySid == null || mySid <= 0) {
      addError("sid", getText("s.admin.defaults.sid-invalid"));
      throw new ResultException(view);
    } else {
      try {
        myStructureManager.getStructure(mySid, PermissionLevel.VIEW);
      } catch (StructureException e) {
        addError("sid", getText("s.admin.defaults.sid-invalid"));
        throw new ResultException(view);
      }
    }
  }
  
  // Uses isAccessible so the page can test for a usable system default without catching an
  // exception.
  public boolean hasSystemDefaultStructure() {
    return myStructureManager.isAccessible(getConfiguration().getDefaultStructureId(null), PermissionLevel.VIEW);
  }

  // Returns null when the configured system default cannot be loaded with VIEW permission.
  @Nullable
  public Structure getSystemDefaultStructure() {
    final long id = getConfiguration().getDefaultStructureId(null);
    try {
      return myStructureManager.getStructure(id, PermissionLevel.VIEW);
    } catch (StructureException e) {
      return null;
    }
  }

  public long getGenerationTimeDefaultLimit() {
    return myGenerationTimeDefaultLimit;
  }

  public void setGenerationTimeDefaultLimit(long generationTimeDefaultLimit) {
    myGenerationTimeDefaultLimit = generationTimeDefaultLimit;
  }

  public long getGenerationTimeHardLimit() {
    return myGenerationManager.getGenerationTimeHardLimit();
  }

  public long getGenerationTimeMinimumLimit() {
    return GenerationManager.MINIMAL_GENERATION_TIME_LIMIT;
  }

  // The lookup runs inside StructureAuth.sudo instead of directly in the current request's
  // context.
  public List<Structure> getViewableStructures() {
    return StructureAuth.sudo(new SimpleCallable<List<Structure>>() {
      @Override
      public List<Structure> call() throws RuntimeException {
        return myStructureManager.getAllStructures(null);
      }
    });
  }

  public AutoSwitchStrategy getAutoSwitchOnIssuePage() {
    return getAutoSwitch(ISSUE_VIEW);
  }

  public AutoSwitchStrategy getAutoSwitchOnProjectPage() {
    return getAutoSwitch(PROJECT_TAB);
  }

  // Returns true while the value is still null, so an unset option shows as enabled.
  public boolean getAutoCollapse() {
    return myAutoCollapse == null || myAutoCollapse;
  }

  public void setAutoCollapse(boolean autoCollapse) {
    myAutoCollapse = autoCollapse;
  }

  // Used when no strategy is stored. The issue page falls back to the plugin default strategy, and
  // the project page falls back to auto-switch off.
  private AutoSwitchStrategy getAutoSwitch(StructurePage page) {
    AutoSwitchStrategy strategy = getConfiguration().getUISettings(null, null).getAutoSwitchStrategy(page);
    if (strategy == null)
      strategy = page == ISSUE_VIEW ? AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY : AutoSwitchStrategy.AUTOSWITCH_OFF;
    return strategy;
  }

  // The message key is built from the strategy's string code: code c gives key
  // s.admin.defaults.autoSwitch.description.c. A null strategy gives an empty string.
  public String describeAutoSwitch(AutoSwitchStrategy strategy) {
    if (strategy == null)
      return "";
    return getText("s.admin.defaults.autoSwitch.description." + strategy.getStringCode());
  }

  // Same key as describeAutoSwitch with ".html" appended, for example
  // s.admin.defaults.autoSwitch.description.c.html.
  public String describeAutoSwitchHtml(AutoSwitchStrategy strategy) {
    if (strategy == null)
      return "";
    return getText("s.admin.defaults.autoSwitch.description." + strategy.getStringCode() + ".html");
  }

  public Long getSid() {
    return mySid;
  }

  public void setSid(Long sid) {
    this.mySid = sid;
  }

  public AutoSwitchStrategy[] getAutoSwitchStrategies() {
    return AutoSwitchStrategy.values();
  }

  // The project page offers only these two strategies, not the full list from
  // getAutoSwitchStrategies.
  public AutoSwitchStrategy[] getAutoSwitchStrategiesForProjectPage() {
    return new AutoSwitchStrategy[] {AutoSwitchStrategy.AUTOSWITCH_OFF, AutoSwitchStrategy.DEFAULT_STRUCTURE};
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

  // A null project throws NullPointerException, which the StructureException handler does not
  // catch, so it reaches the caller. A default that cannot be loaded is logged and gives null.
  public Structure getProjectDefaultStructure(Project project) {
    try {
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

  // True only when the project has a configured default and that structure is viewable; a null
  // project gives false.
  public boolean isDefaultStructureSetForProject(Project project) {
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
    this.myProjectId = projectId;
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

  // Null (not loaded) counts as true, the same rule as getAutoCollapse.
  public boolean getKeepStructureWhenNavigating() {
    return myKeepStructureWhenNavigating == null || myKeepStructureWhenNavigating;
  }

  public void setKeepStructureWhenNavigating(boolean keepStructureWhenNavigating) {
    myKeepStructureWhenNavigating = keepStructureWhenNavigating;
  }

  public ViewSettings getViewSettings() {
    return myViewSettings;
  }

  // Returns null when the view cannot be loaded with VIEW permission. hasView is the check that
  // does not throw.
  public StructureView getView(ViewSettings.AssociatedView view) {
    try {
      return myViewManager.getView(view.getViewId(), PermissionLevel.VIEW);
    } catch (StructureException e) {
      return null;
    }
  }

  public boolean hasView(ViewSettings.AssociatedView view) {
    return myViewManager.isAccessible(view.getViewId(), PermissionLevel.VIEW);
  }

  // A view counts as limited when its menu pages differ from ALL_PAGES. A null view is not
  // limited.
  public boolean isViewLimited(ViewSettings.AssociatedView view) {
    return view != null && !view.getMenuPages().equals(ViewSettings.ALL_PAGES);
  }

  // Joins the localized page names in the set's iteration order, so pages A and B give "A, B". The
  // joined text is then placed into the limit message.
  public String getViewLimitedText(ViewSettings.AssociatedView view) {
    if (view == null)
      return "";
    Set<StructurePage> menuPages = view.getMenuPages();
    StringBuilder r = new StringBuilder();
    for (StructurePage menuPage : menuPages) {
      if (r.length() > 0)
        r.append(", ");
      r.append(getPageNameForViewSettings(menuPage));
    }
    return getText("s.admin.defaults.views.limit", r.toString());
  }

  public Set<StructurePage> getPagesWithDefaultView() {
    return ViewSettings.PAGES_WITH_DEFAULT_VIEW;
  }

  // Needs prepareData to have run, since myViewSettings is assigned only there. A page with no
  // default view, or a view that cannot be loaded, gives none.
  @NotNull
  public Option<StructureView> getDefaultView(StructurePage page) {
    Long viewId = myViewSettings.getDefaultViewForPage(page);
    if (viewId == null)
      return Option.none();
    try {
      return some(myViewManager.getView(viewId, PermissionLevel.VIEW));
    } catch (StructureException e) {
      return Option.none();
    }
  }

  // The bound flag changes only the default used for new structures.
  private String selectOtherDefaults() throws ResultException {
    if (!isExecuted()) {
      loadOtherDefaultsSettings();
      return SELECT_OTHER_DEFAULTS;
    }
    requireXsrfChecked();
    myManualAdjustmentService.setEnabledForNewStructure(myAllowManualAdjustments);
    return redirectToStart();
  }

  private void loadOtherDefaultsSettings() {
    myAllowManualAdjustments = myManualAdjustmentService.isEnabledForNewStructure();
  }
  
  // The whole "other defaults" section depends on the manual adjustment feature being enabled
  // overall.
  public boolean isOtherDefaultsShown() {
    return myManualAdjustmentService.isEnabled();
  }

  public boolean isManualAdjustmentsAllowed() {
    return myAllowManualAdjustments;
  }

  public void setAllowManualAdjustments(boolean allowManualAdjustments) {
    myAllowManualAdjustments = allowManualAdjustments;
  }
}
