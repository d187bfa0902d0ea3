/*
 * Implements the Structure plugin helper: it holds the Jira managers passed to the constructor and
 * hands them out through getters, and it layers permission checks, issue lookup, web resource
 * inclusion and search calls on top of them. Feature flags, the REST async settings and the board
 * link option are read once, at construction, and stay fixed for the life of the instance.
 * getIssueError builds on hasPermission and isIssueEditable, and skips every permission check
 * while StructureAuth reports security as overridden. The two menu link factories are created on
 * first use through instantiate, guarded by a shared lock, and cached after that. All search and
 * match methods hand their work to the Lucene helper.
 */
package com.almworks.jira.structure;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.almworks.jira.structure.settings.BoardIssueLinkActionOption;
import com.almworks.jira.structure.sync.SyncHideHelper;
import com.almworks.jira.structure.webelements.menu.FavoriteStructureLinkFactory;
import com.almworks.jira.structure.webelements.menu.StructureBoardLinkFactory;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructurePluginHelperInternal implements StructurePluginHelper {
  /**
   * The logger is keyed on the interface class, not on this implementation, so log output appears
   * under the interface name.
   */
  private static final Logger logger = LoggerFactory.getLogger(StructurePluginHelper.class);

  /**
   * Joins a resource key to locale parts, so that key "k" and locale fr_CA give "k-fr" and
   * "k-fr-CA".
   */
  private static final char LOCALIZED_SUFFIX_SEPARATOR = '-';
  /**
   * Read once per instance. When true, isIssueEditable checks only the EDIT_ISSUES project
   * permission and does not call IssueManager.isEditable.
   */
  private final boolean myIgnoreWorkflowToDetermineEditPermission =
    DarkFeatures.getBoolean("structure.permissions.ignore.workflow");
  /**
   * Read once per instance. When true, getAvailableGroups returns all groups to any non-null user,
   * not only to admins.
   */
  private final boolean myAllowAllUserGroupsInPermissions =
    DarkFeatures.getBoolean("structure.permissions.allowAllUserGroups");

  /**
   * Timeout in milliseconds, read once. The default passed in is TimeUnit.SECONDS.toMillis(3),
   * which is 3000.
   */
  private final long myRestAsyncTimeout = DarkFeatures.getLong("structure.rest.async.timeout", TimeUnit.SECONDS.toMillis(3));
  /**
   * Parsed once by readRestAsyncBackoff. It is null when the property is absent, empty or
   * malformed.
   */
  private final List<Integer> myRestAsyncBackoff = readRestAsyncBackoff();

  private final IssueManager myIssueManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final PermissionManager myPermissionManager;
  private final JiraWebResourceManager myWebResourceManager;
  private final KeyboardShortcutManager myShortcutManager;
  private final PluginAccessor myPluginAccessor;
  private final PluginEventManager myEventManager;
  private final StructureConfiguration myConfiguration;
  private final PermissionsCache myPermissionsCache;
  private final I18nHelper.BeanFactory myI18nHelperFactory;
  private final UserManager myUserManager;
  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final FieldsResourceIncluder myFieldsResourceIncluder;
  private final JqlStringSupport myJqlStringSupport;
  private final JqlQueryParser myJqlQueryParser;
  private final SearchService mySearchService;
  private final JqlOperandResolver myJqlOperandResolver;
  private final SearchRequestManager mySearchRequestManager;
  private final TimeTrackingConfiguration myTimeTrackingConfiguration;
  private final UserPreferencesManager myUserPreferencesManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructureLuceneHelper myLuceneHelper;
  private final AOLock myAOLock;
  private final SyncHideHelper mySyncHideHelper;

  /**
   * The one monitor shared by both lazy link factory getters; each factory field is assigned only
   * while it is held.
   */
  private final Object myLock = new Object();
  /**
   * Stays null until getStructureBoardLinkFactory first runs.
   */
  private StructureBoardLinkFactory myStructureBoardLinkFactory;
  private FavoriteStructureLinkFactory myFavoriteStructureLinkFactory;

  /**
   * Captured from a system property in the constructor, so later changes to the property are not
   * seen.
   */
  @Nullable
  private final BoardIssueLinkActionOption myBoardIssueLinkActionSystemPropertyValue;
  /**
   * Looked up by plugin key in the constructor and passed to the component class manager by
   * instantiate.
   */
  private final Plugin myPlugin;
  @NotNull
  private final StructureCacheHelper myStructureCacheHelper;

  public StructurePluginHelperInternal(JiraAuthenticationContext authenticationContext, IssueManager issueManager,
    PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager, JiraWebResourceManager webResourceManager, KeyboardShortcutManager shortcutManager,
    PluginAccessor pluginAccessor, StructureConfiguration configuration, UserManager userManager,
    ProjectManager projectManager, ProjectRoleManager projectRoleManager, PermissionsCache permissionsCache,
    FieldsResourceIncluder fieldsResourceIncluder, I18nHelper.BeanFactory i18nHelperFactory,
    JqlStringSupport support, JqlQueryParser jqlQueryParser, SearchService searchService,
    JqlOperandResolver jqlOperandResolver, SearchRequestManager searchRequestManager,
    TimeTrackingConfiguration timeTrackingConfiguration, UserPreferencesManager userPreferencesManager,
    CustomFieldManager customFieldManager, StructureLuceneHelper luceneHelper, AOLock aoLock,
    PluginEventManager eventManager, GroupManager groupManager, SyncHideHelper syncHideHelper,
    @NotNull StructureCacheHelper structureCacheHelper)
  {
    myAuthenticationContext = authenticationContext;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = globalPermissionManager;
    myWebResourceManager = webResourceManager;
    myShortcutManager = shortcutManager;
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    myConfiguration = configuration;
    myUserManager = userManager;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    myFieldsResourceIncluder = fieldsResourceIncluder;
    myPermissionsCache = permissionsCache;
    myI18nHelperFactory = i18nHelperFactory;
    myJqlStringSupport = support;
    myJqlQueryParser = jqlQueryParser;
    mySearchService = searchService;
    myJqlOperandResolver = jqlOperandResolver;
    mySearchRequestManager = searchRequestManager;
    myTimeTrackingConfiguration = timeTrackingConfiguration;
    myUserPreferencesManager = userPreferencesManager;
    myCustomFieldManager = customFieldManager;
    myPlugin = pluginAccessor.getPlugin("com.almworks.jira.structure");
    myLuceneHelper = luceneHelper;
    myAOLock = aoLock;
    myGroupManager = groupManager;

    // Read here exactly once; getBoardIssueLinkActionSystemPropertyValue returns this stored
    // value, which may be null.
    myBoardIssueLinkActionSystemPropertyValue = BoardIssueLinkActionOption.fromSystemProperty();
    mySyncHideHelper = syncHideHelper;
    myStructureCacheHelper = structureCacheHelper;
  }

  @Override
  @Nullable
  public Issue getIssue(long issueId) {
    MutableIssue issueObject = null;
    try {
      issueObject = myIssueManager.getIssueObject(issueId);
    } catch (Exception e) {
      logger.warn("cannot retrieve issue " + issueId + ": " + e);
    }
    return issueObject;
  }

  @Nullable
  public Issue getIssue(String key) {
    MutableIssue issueObject = null;
    try {
      issueObject = myIssueManager.getIssueObject(key);
    } catch (Exception e) {
      logger.warn("cannot retrieve issue " + key + ": " + e);
    }
    return issueObject;
  }

  /**
   * Loads the issue by id, then runs the full check with the given checkEdit flag and without the
   * project-enabled check. A null id gives ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE. Only
   * DataAccessException is caught and mapped to an internal error; other exceptions propagate to
   * the caller. If the manager returns null, the delegate maps that to the not-exists error.
   */
  public StructureError getIssueError(Long issue, boolean checkEdit, ApplicationUser user) {
    if (issue == null)
      return StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    try {
      MutableIssue issueObject = myIssueManager.getIssueObject(issue);
      return getIssueError(issueObject, checkEdit, false, user);
    } catch (DataAccessException e) {
      logger.error("cannot validate issue " + issue, e);
      return InternalErrors.JIRA_DATA_ACCESS_EXCEPTION;
    }
  }

  @Override
  @Contract("null, _, _, _ -> !null")
  public StructureError getIssueError(Issue issue, boolean checkEdit, boolean checkProjectEnabledForStructure, ApplicationUser user) {
    if (issue == null)
      return StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    if (!StructureAuth.isSecurityOverridden()) {
      if (!hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user))
        return StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;
      if (checkProjectEnabledForStructure && !myConfiguration.isProjectEnabled(issue.getProjectObject()))
        return StructureErrors.PROJECT_NOT_ENABLED_FOR_STRUCTURE;
      if (checkEdit && !isIssueEditable(issue, user))
        return StructureErrors.ITEM_EDIT_DENIED;
    }
    return null;
  }

  @Override
  public boolean isProjectStructuredForCurrentUser(Project project) {
    if (project == null)
      return false;

    if (!StructureAuth.isSecurityOverridden()) {
      if (!myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, StructureAuth.getUser()))
        return false;
    }
    return myConfiguration.isProjectEnabled(project);
  }

  /**
   * Requires the base resource first and then any locale-specific variants that exist.
   */
  public void requireLocalizedResource(@NotNull String resourceKey) {
    requireResource(resourceKey);
    requireResourceLocalization(resourceKey);
  }

  @Override
  public void requireResource(@NotNull String resourceKey) {
    myWebResourceManager.requireResource(resourceKey);
  }

  /**
   * For locale fr_CA with no variant, this requires k-fr, k-CA and k-fr-CA, each only if a plugin
   * module with that key exists. A null locale requires nothing.
   */
  private void requireResourceLocalization(@NotNull String resourceKey) {
    Locale locale = myAuthenticationContext.getLocale();
    if (locale != null) {
      char sep = LOCALIZED_SUFFIX_SEPARATOR;
      String l = locale.getLanguage();
      String c = locale.getCountry();
      String v = locale.getVariant();
      if(!l.isEmpty()){
        requireResourceIfPresent(resourceKey + sep + l);
      }
      if(!c.isEmpty()){
        // The country-only key is skipped when its text equals the language text, since it would
        // just repeat the language key.
        if (!c.equals(l)) {
          requireResourceIfPresent(resourceKey + sep + c);
        }
        requireResourceIfPresent(resourceKey + sep + l + sep + c);
      }
      if(!v.isEmpty()){
        // With an empty country this builds a key with a doubled separator, such as k-fr--V.
        requireResourceIfPresent(resourceKey + sep + l+ sep + c + sep + v);
      }
    }
  }

  @Override
  public void requireWidgetResource() {
    requireQuickEditResources();
    myFieldsResourceIncluder.includeFieldResourcesForCurrentUser();
    requireResource("com.almworks.jira.structure:widget");
    requireResource("com.almworks.jira.structure:structure-info");
    myWebResourceManager.requireResourcesForContext("structure.widget");

    requireResource("com.almworks.jira.structure:details-providers");
    requireResource("com.almworks.jira.structure:planningTaskCreationDialog");

    requireIssueDetailsResources();
  }

  @Override
  public void requireIssueShortcuts() {
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issueaction);
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issuenavigation);
  }

  /**
   * Pulls in Jira's view-issue context together with Structure's issue-details resource, then sets
   * page metadata for the view.
   */
  public void requireIssueDetailsResources() {
    myWebResourceManager.requireResourcesForContext("jira.view.issue");
    requireResource("com.almworks.jira.structure:issue-details");
    // disable JIRA's View Issue History handling
    myWebResourceManager.putMetadata("viewissue-use-history-api", "false");
  }

  public void requireResourcesForContext(String context) {
    myWebResourceManager.requireResourcesForContext(context);
  }

  /**
   * Each quick-edit resource is required only when its module is installed, so a missing
   * quick-edit plugin adds nothing and raises no error.
   */
  public void requireQuickEditResources() {
    requireResourceIfPresent("com.atlassian.jira.jira-quick-edit-plugin:quick-edit-issue");
    requireResourceIfPresent("com.atlassian.jira.jira-quick-edit-plugin:quick-create-issue");
  }

  /**
   * A key with no module descriptor is silently ignored instead of being passed to the web
   * resource manager.
   */
  public void requireResourceIfPresent(String resourceKey) {
    ModuleDescriptor<?> module = myPluginAccessor.getPluginModule(resourceKey);
    if (module != null)
      myWebResourceManager.requireResource(resourceKey);
  }

  @Override
  public boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user) {
    // Delegates to the permissions cache, passing a null user through unchanged.
    return myPermissionsCache.isAllowed(permission, user);
  }

  @Override
  @NotNull
  public JiraAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  @Override
  @NotNull
  public IssueManager getIssueManager() {
    return myIssueManager;
  }

  @Override
  @NotNull
  public PermissionManager getPermissionManager() {
    return myPermissionManager;
  }

  @Override
  @NotNull
  public PluginAccessor getPluginAccessor() {
    return myPluginAccessor;
  }

  @NotNull
  public PluginEventManager getEventManager() {
    return myEventManager;
  }

  @Override
  @NotNull
  public ProjectManager getProjectManager() {
    return myProjectManager;
  }

  @Override
  @NotNull
  public ProjectRoleManager getProjectRoleManager() {
    return myProjectRoleManager;
  }

  @Override
  @NotNull
  public UserManager getUserManager() {
    return myUserManager;
  }

  @Override
  public ApplicationUser getUser() {
    // Returns the logged-in user from the authentication context. This can differ from the
    // StructureAuth user used by isStructureAvailableToCurrentUser and getLocale.
    return myAuthenticationContext.getLoggedInUser();
  }

  @Override
  public boolean isStructureAvailableToCurrentUser() {
    // The user StructureAuth reports: jobs run under the submitter's context, without a logged-in user.
    return isStructureAvailableToUser(StructureAuth.getUser());
  }

  @Override
  public boolean isAdmin(ApplicationUser user) {
    // A null user gives false without asking the global permission manager.
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  /**
   * Checks SYSTEM_ADMIN, a different key from the ADMINISTER key that isAdmin checks.
   */
  public boolean isSystemAdmin(@Nullable ApplicationUser user) {
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
  }

  @Override
  @NotNull
  public StructureConfiguration getConfiguration() {
    return myConfiguration;
  }

  @Override
  public <T> T instantiate(@NotNull final Class<T> clazz) {
    final ComponentClassManager ccm = JiraComponents.getComponentClassManager();
    return ccm.newInstanceFromPlugin(clazz, myPlugin);
  }

  @NotNull
  public List<Group> getAvailableGroups(ApplicationUser user) {
    if (user == null)
      return new ArrayList<Group>();
    if (myAllowAllUserGroupsInPermissions || isAdmin(user)) {
      return new ArrayList<Group>(myGroupManager.getAllGroups());
    }

    return new ArrayList<Group>(myGroupManager.getGroupsForUser(user));
  }

  @Override
  @NotNull
  public List<ProjectRole> getAvailableRoles() {
    // Copies the roles into a fresh list, so changes made by the caller do not touch the manager's
    // collection.
    return new ArrayList<ProjectRole>(getProjectRoleManager().getProjectRoles());
  }

  @Override
  @NotNull
  public List<Project> getStructureProjectsForCurrentUser() {
    // Keeps only the enabled projects that the logged-in user (from getUser) can browse.
    List<Project> projects = myConfiguration.getCurrentlyEnabledProjects();
    return JiraFunc.browseableBy(getUser()).filter(projects);
  }

  public List<Project> getProjectsForCurrentUser() {
    // Same browse filter as above, applied to all projects rather than only the enabled ones.
    List<Project> projects = myProjectManager.getProjectObjects();
    return JiraFunc.browseableBy(getUser()).filter(projects);
  }

  @Override
  public void filterInvisibleProjects(@Nullable LongSizedIterable projects, @Nullable ApplicationUser user, boolean overrideSecurity, @NotNull LongCollector invisibleCollector) {
    if (projects == null || projects.isEmpty())
      return;
    for (LongIterator ii : projects) {
      Project project = null;
      try {
        project = myProjectManager.getProjectObj(ii.value());
      } catch (DataAccessException e) {
        logger.warn("cannot retrieve project " + ii.value(), e);
      }
      if (project == null || !(overrideSecurity || myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)))
        invisibleCollector.add(ii.value());
    }
  }

  /**
   * The String overloads can also throw JqlParseException; every search and match method here
   * passes its arguments to the Lucene helper unchanged.
   */
  @NotNull
  public LongArray searchQuery(@Nullable String query) throws SearchException, JqlParseException {
    return myLuceneHelper.searchQuery(query);
  }

  @NotNull
  public LongArray searchQuery(@Nullable Query query) throws SearchException {
    return myLuceneHelper.searchQuery(query);
  }

  @NotNull
  public LongArray searchAndSortQuery(@Nullable String query) throws SearchException, JqlParseException {
    return myLuceneHelper.searchAndSortQuery(query);
  }

  @Override
  @NotNull
  public LongArray searchAndSortQuery(@Nullable Query query) throws SearchException {
    return myLuceneHelper.searchAndSortQuery(query);
  }

  @Override
  @NotNull
  public LongArray searchAndSortQuery(@Nullable Query query, int limit) throws SearchException {
    return myLuceneHelper.searchAndSortQuery(query, limit);
  }

  @Override
  public void matchIssues(@Nullable LongList issues, @Nullable Query query, boolean collectMatching, @NotNull LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssues(issues, query, collectMatching, collector);
  }

  @Override
  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, @NotNull LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssuesSorted(issuesSorted, query, collectMatching, collector);
  }

  @Override
  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, @Nullable ApplicationUser user, boolean overrideSecurity, LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssuesSorted(issuesSorted, query, collectMatching, user, overrideSecurity, collector);
  }

  /**
   * Created on first call while holding myLock, so concurrent callers all receive the same
   * instance; instantiate runs inside the lock.
   */
  public StructureBoardLinkFactory getStructureBoardLinkFactory() {
    synchronized (myLock) {
      if (myStructureBoardLinkFactory == null)
        myStructureBoardLinkFactory = instantiate(StructureBoardLinkFactory.class);
      return myStructureBoardLinkFactory;
    }
  }

  /**
   * Same lazy, lock-guarded creation as the board link factory, sharing the same monitor.
   */
  public FavoriteStructureLinkFactory getFavoriteStructureLinkFactory() {
    synchronized (myLock) {
      if (myFavoriteStructureLinkFactory == null)
        myFavoriteStructureLinkFactory = instantiate(FavoriteStructureLinkFactory.class);
      return myFavoriteStructureLinkFactory;
    }
  }

  @Override
  @NotNull
  public Comparator<Structure> getStructureComparator(ApplicationUser user) {
    final Collator collator = getCollator(user);
    return (o1, o2) -> {
      if (o1 == o2)
        return 0;
      if (o1 == null)
        return 1;
      if (o2 == null)
        return -1;
      return collator.compare(StructureUtil.nn(o1.getName()), StructureUtil.nn(o2.getName()));
    };
  }

  @Override
  @NotNull
  public Collator getCollator(@Nullable ApplicationUser user) {
    // Builds a new Collator on each call, from the locale of the user's I18n helper; a null user
    // is passed to the factory as it is.
    final I18nHelper helper = myI18nHelperFactory.getInstance(user);
    return Collator.getInstance(helper.getLocale());
  }

  @Override
  @NotNull
  public I18nHelper getI18n(@Nullable ApplicationUser user) {
    return myI18nHelperFactory.getInstance(user);
  }

  @Override
  public boolean isViewCreationAllowed(ApplicationUser user) {
    // A null user is refused before the availability check runs.
    return user != null && isStructureAvailableToUser(user);
  }

  @Override
  public boolean isViewSharingAllowed(ApplicationUser user) {
    // Adds the global CREATE_SHARED_OBJECTS permission on top of the rules for view creation.
    return isViewCreationAllowed(user) && hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, user);
  }

  @Override
  @NotNull
  public JqlStringSupport getJqlStringSupport() {
    return myJqlStringSupport;
  }

  @Override
  @NotNull
  public JqlQueryParser getJqlQueryParser() {
    return myJqlQueryParser;
  }

  @Override
  @NotNull
  public SearchService getSearchService() {
    return mySearchService;
  }

  @Override
  @NotNull
  public MessageSet validateQuery(ApplicationUser user, Query query) {
    // Validation is done entirely by Jira's search service.
    return mySearchService.validateQuery(user, query);
  }

  @Override
  @NotNull
  public JqlOperandResolver getJqlOperandResolver() {
    return myJqlOperandResolver;
  }

  @Override
  @NotNull
  public SearchRequestManager getSearchRequestManager() {
    return mySearchRequestManager;
  }

  @Override
  @NotNull
  public GlobalPermissionManager getGlobalPermissionManager() {
    return myGlobalPermissionManager;
  }

  @Override
  @NotNull
  public TimeTrackingConfiguration getTimeTrackingConfiguration() {
    return myTimeTrackingConfiguration;
  }

  @Override
  @NotNull
  public UserPreferencesManager getUserPreferencesManager() {
    return myUserPreferencesManager;
  }

  @Override
  @NotNull
  public CustomFieldManager getCustomFieldManager() {
    return myCustomFieldManager;
  }

  @Nullable
  public BoardIssueLinkActionOption getBoardIssueLinkActionSystemPropertyValue() {
    return myBoardIssueLinkActionSystemPropertyValue;
  }

  @Override
  public boolean isIssueEditable(Issue issue, ApplicationUser user) {
    if (issue == null)
      return false;
    if (myIgnoreWorkflowToDetermineEditPermission) {
      return hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user);
    } else {
      return myIssueManager.isEditable(issue, user);
    }
  }

  @Override
  public boolean hasPermission(@NotNull GlobalPermissionKey permission, ApplicationUser user) {
    // Unlike isAdmin, there is no null-user shortcut here; the user is passed straight to the
    // manager.
    return myGlobalPermissionManager.hasPermission(permission, user);
  }

  @Override
  public boolean hasPermission(@NotNull ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
    // The two project-permission overloads return false for a null issue or project without
    // calling the permission manager.
    if (issue == null)
      return false;
    return myPermissionManager.hasPermission(permission, issue, user);
  }

  @Override
  public boolean hasPermission(@NotNull ProjectPermissionKey permission, Project project, ApplicationUser user) {
    if (project == null)
      return false;
    return myPermissionManager.hasPermission(permission, project, user);
  }

  @Override
  @NotNull
  public Locale getLocale() {
    // Uses the StructureAuth user, not getUser, so the locale follows the context StructureAuth
    // reports.
    return myI18nHelperFactory.getInstance(StructureAuth.getUser()).getLocale();
  }

  @Override
  public StructureCacheHelper getCacheHelper() {
    return myStructureCacheHelper;
  }

  @Override
  public boolean isStructureLocked() {
    // Reports the state of the Active Objects lock held by this helper.
    return myAOLock.isLocked();
  }

  public StructureLuceneHelper getLuceneHelper() {
    return myLuceneHelper;
  }

  public boolean isSyncEnabledOrInstalled() {
    return mySyncHideHelper.isSyncEnabledOrInstalled();
  }

  /**
   * In milliseconds; see the field for its default.
   */
  public long getRestAsyncTimeout() {
    return myRestAsyncTimeout;
  }

  @Nullable
  public List<Integer> getRestAsyncBackoff() {
    return myRestAsyncBackoff;
  }

  /**
   * Parses a comma-separated list of integers: "100, 500,2000" gives [100, 500, 2000]. Parsing is
   * all or nothing, so any bad element, such as the empty part in "1,,2" or the text " ", logs a
   * warning and returns null. A trailing comma, as in "1,2,", is dropped by split and still gives
   * [1, 2].
   */
  private static List<Integer> readRestAsyncBackoff() {
    String propertyName = "structure.rest.async.backoff";
    String property = DarkFeatures.getProperty(propertyName);
    if (StringUtils.isEmpty(property)) {
      return null;
    }

    List<Integer> values = new ArrayList<>();
    try {
      for (String s : property.split(",")) {
        values.add(Integer.parseInt(s.trim()));
      }
    } catch (NumberFormatException e) {
      logger.warn("Invalid value \"{}\" for dark feature \"{}\"", property, propertyName);
      return null;
    }

    // Input such as "," splits into no parts, which leaves the list empty, so null is returned.
    return values.isEmpty() ? null : ImmutableList.copyOf(values);
  }

  @Override
  public Query getConfigurationScopeQuery() {
    return myConfiguration.getConfigurationScopeQuery();
  }
}
