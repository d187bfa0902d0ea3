/*
 * Serves as the plugin's shared helper service. It looks up issues and projects, checks browse,
 * edit, admin and Structure-specific permissions, loads web resources (including locale-specific
 * variants), and hands searches to StructureLuceneHelper. Most methods forward to JIRA managers
 * injected through the constructor, while Structure-specific rights come from PermissionsCache.
 * There are two families of checks: legacy User overloads that mostly take the user from the JIRA
 * authentication context, and ApplicationUser overloads that use StructureAuth and can skip
 * security when it is overridden. Two link factories are created lazily under one shared lock, and
 * cache clearing runs either locally or through a ClusterAction whose runnable calls
 * clearAllCaches.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.services.cache.CacheUtil;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.BoardIssueLinkActionOption;
import com.almworks.jira.structure.web.FavoriteStructureLinkFactory;
import com.almworks.jira.structure.web.StructureBoardLinkFactory;
import com.almworks.structure.commons.db.AOLock;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.jira.web.session.SessionSearchObjectManagerFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.query.Query;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructurePluginHelperInternal implements StructurePluginHelper {
  /**
   * The logger is keyed by the StructurePluginHelper interface rather than by this implementation
   * class.
   */
  private static final Logger logger = LoggerFactory.getLogger(StructurePluginHelper.class);
  /**
   * Joins a resource key to locale parts, so a key "x" becomes "x-en", "x-US", "x-en-US" and so on
   * in requireResourceLocalization.
   */
  private static final char LOCALIZED_SUFFIX_SEPARATOR = '-';

  /**
   * When set, issue editability is checked by the edit permission only, ignoring the workflow.
   */
  private final boolean myIgnoreWorkflowToDetermineEditPermission = Boolean.getBoolean("structure.permissions.ignore.workflow");

  private final IssueManager myIssueManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final PermissionManager myPermissionManager;
  private final JiraWebResourceManager myWebResourceManager;
  private final PluginAccessor myPluginAccessor;
  private final PluginEventManager myEventManager;
  private final StructureConfiguration myConfiguration;
  private final PermissionsCache myPermissionsCache;
  private final I18nHelper.BeanFactory myI18nHelperFactory;
  private final JqlIssueSupport myJqlIssueSupport;
  private final UserManager myUserManager;
  private final UserUtil myUserUtil;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final FieldsResourceIncluder myFieldsResourceIncluder;
  private final JqlStringSupport myJqlStringSupport;
  private final JqlQueryParser myJqlQueryParser;
  private final SearchService mySearchService;
  private final SessionSearchObjectManagerFactory mySessionSearchObjectManagerFactory;
  private final JqlOperandResolver myJqlOperandResolver;
  private final SearchRequestManager mySearchRequestManager;
  private final TimeTrackingConfiguration myTimeTrackingConfiguration;
  private final UserPreferencesManager myUserPreferencesManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructureLuceneHelper myLuceneHelper;
  private final AOLock myAOLock;

  /**
   * Guards the lazy creation of both link factories below, so each factory is instantiated at most
   * once.
   */
  private final Object myLock = new Object();
  /**
   * Stays null until getStructureBoardLinkFactory is first called; after that the same instance is
   * always returned.
   */
  private StructureBoardLinkFactory myStructureBoardLinkFactory;
  private FavoriteStructureLinkFactory myFavoriteStructureLinkFactory;
  @Nullable
  private final BoardIssueLinkActionOption myBoardIssueLinkActionSystemPropertyValue;
  /**
   * Looked up by plugin key in the constructor and passed to the component class manager whenever
   * instantiate creates an object.
   */
  private final Plugin myPlugin;
  /**
   * Built over the messaging service under the name "clearAllCaches"; clearAllCachesOnAllNodes
   * triggers it.
   */
  private final ClusterAction clearClusterCaches;

  public StructurePluginHelperInternal(JiraAuthenticationContext authenticationContext,
      IssueManager issueManager, PermissionManager permissionManager,
      GlobalPermissionManager globalPermissionManager, JiraWebResourceManager webResourceManager,
      PluginAccessor pluginAccessor,
      StructureConfiguration configuration, UserManager userManager,
      UserUtil userUtil, ProjectManager projectManager,
      ProjectRoleManager projectRoleManager,
      PermissionsCache permissionsCache, FieldsResourceIncluder fieldsResourceIncluder,
      I18nHelper.BeanFactory i18nHelperFactory, JqlIssueSupport jqlIssueSupport,
      JqlStringSupport support, JqlQueryParser jqlQueryParser,
      SearchService searchService,
      SessionSearchObjectManagerFactory sessionSearchObjectManagerFactory,
      JqlOperandResolver jqlOperandResolver, SearchRequestManager searchRequestManager,
      TimeTrackingConfiguration timeTrackingConfiguration,
      UserPreferencesManager userPreferencesManager,
      CustomFieldManager customFieldManager,
      StructureLuceneHelper luceneHelper,
      AOLock aoLock,
      StructureMessagingService messagingService, PluginEventManager eventManager)
  {
    myAuthenticationContext = authenticationContext;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = globalPermissionManager;
    myWebResourceManager = webResourceManager;
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    myConfiguration = configuration;
    myUserManager = userManager;
    myUserUtil = userUtil;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    myFieldsResourceIncluder = fieldsResourceIncluder;
    myPermissionsCache = permissionsCache;
    myI18nHelperFactory = i18nHelperFactory;
    myJqlIssueSupport = jqlIssueSupport;
    myJqlStringSupport = support;
    myJqlQueryParser = jqlQueryParser;
    mySearchService = searchService;
    mySessionSearchObjectManagerFactory = sessionSearchObjectManagerFactory;
    myJqlOperandResolver = jqlOperandResolver;
    mySearchRequestManager = searchRequestManager;
    myTimeTrackingConfiguration = timeTrackingConfiguration;
    myUserPreferencesManager = userPreferencesManager;
    myCustomFieldManager = customFieldManager;
    myPlugin = pluginAccessor.getPlugin("com.almworks.jira.structure");
    myLuceneHelper = luceneHelper;
    myAOLock = aoLock;
    myBoardIssueLinkActionSystemPropertyValue = BoardIssueLinkActionOption.fromSystemProperty();
    // The runnable calls this instance's clearAllCaches, so whatever the ClusterAction runs ends
    // in CacheUtil.clearAllCaches.
    clearClusterCaches =
        new ClusterAction(messagingService, "clearAllCaches", new Runnable() {
          @Override
          public void run() {
            clearAllCaches();
          }
        });
  }

  @Override
  @Nullable
  public MutableIssue getIssue(long issueId) {
    // Any exception from the lookup is logged at warn level with its message only (no stack trace)
    // and turned into null, so callers cannot tell a failed lookup from a missing issue.
    MutableIssue issueObject = null;
    try {
      issueObject = myIssueManager.getIssueObject(issueId);
    } catch (Exception e) {
      logger.warn("cannot retrieve issue " + issueId + ": " + e);
    }
    return issueObject;
  }

  @Nullable
  public MutableIssue getIssue(String key) {
    MutableIssue issueObject = null;
    try {
      issueObject = myIssueManager.getIssueObject(key);
    } catch (Exception e) {
      logger.warn("cannot retrieve issue " + key + ": " + e);
    }
    return issueObject;
  }

  @Override
  public StructureError getIssueError(Long issue, boolean checkEdit) {
    if (issue == null)
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    else
      try {
        MutableIssue issueObject = myIssueManager.getIssueObject(issue);
        return getIssueError2(issueObject, checkEdit);
      } catch (DataAccessException e) {
        logger.error("cannot validate issue " + issue, e);
        return StructureError.JIRA_DATA_ACCESS_EXCEPTION;
      }
  }

  /**
   * Same flow as the overload above, but it checks against an explicit legacy user through the
   * three-argument Issue overload, which also requires the project to be enabled for Structure.
   */
  public StructureError getIssueError(Long issue, boolean checkEdit, User user) {
    if (issue == null)
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    else
      try {
        MutableIssue issueObject = myIssueManager.getIssueObject(issue);
        return getIssueError(issueObject, checkEdit, user);
      } catch (DataAccessException e) {
        logger.error("cannot validate issue " + issue, e);
        return StructureError.JIRA_DATA_ACCESS_EXCEPTION;
      }
  }

  @Override
  @Contract ("null, _ -> !null")
  public StructureError getIssueError(Issue issue, boolean checkEdit) {
    // The user comes from the JIRA authentication context, not from StructureAuth, so this can
    // disagree with getIssueError2 while security is overridden.
    return getIssueError(issue, checkEdit, getUser());
  }

  @SuppressWarnings("deprecation")
  @Contract ("null, _, _ -> !null")
  public StructureError getIssueError(Issue issue, boolean checkEdit, User user) {
    // Checks run in a fixed order: existence, browse, project enabled, then edit; null means the
    // issue passed every check. Example: a browsable issue in a disabled project with checkEdit
    // true returns PROJECT_NOT_ENABLED_FOR_STRUCTURE without edit ever being checked.
    if (issue == null) {
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    }
    // A failed browse check returns the same error as a missing issue, so callers cannot learn
    // whether a hidden issue exists.
    boolean perm = hasPermission(Permissions.BROWSE, issue, user);
    if (!perm)
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    if (!myConfiguration.isProjectEnabled(issue.getProjectObject()))
      return StructureError.PROJECT_NOT_ENABLED_FOR_STRUCTURE;
    if (checkEdit) {
      perm = isIssueEditable(issue, user);
      if (!perm)
        return StructureError.ISSUE_NOT_EDITABLE;
    }
    return null;
  }

  @Override
  @Contract ("null, _ -> !null")
  public StructureError getIssueError2(Issue issue, boolean checkEdit) {
    // Unlike the three-argument overload, this never checks project enablement. While
    // StructureAuth security is overridden, any non-null issue passes, even when checkEdit is
    // true.
    if (issue == null) {
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    }
    if (!StructureAuth.isSecurityOverridden()) {
      ApplicationUser user = StructureAuth.getUser();
      if (!myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user))
        return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
      // The edit check runs only after browse passes, and the user is converted back to the legacy
      // type that isIssueEditable expects.
      if (checkEdit && !isIssueEditable(issue, UserCompat.from(user))) {
        return StructureError.ISSUE_NOT_EDITABLE;
      }
    }
    return null;
  }

  @Deprecated
  public boolean isProjectsStructuredForUser(Project project, User user) {
    // A null project is never structured. Otherwise the caller needs both the legacy BROWSE
    // permission and a project enabled in the configuration.
    if (project == null) {
      return false;
    }
    boolean perm = hasPermission(Permissions.BROWSE, project, user);
    return perm && myConfiguration.isProjectEnabled(project);
  }

  @Override
  public boolean isProjectStructuredForCurrentUser(Project project) {
    if (project == null) {
      return false;
    }
    // An override skips only the browse check; the project must still be enabled for this to
    // return true.
    if (!StructureAuth.isSecurityOverridden() && !myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, StructureAuth.getUser())) {
      return false;
    }
    return myConfiguration.isProjectEnabled(project);
  }

  public void requireLocalizedResource(String resourceKey) {
    // The base resource is required before its locale variants, so any variant is loaded on top of
    // it.
    requireResource(resourceKey);
    requireResourceLocalization(resourceKey);
  }

  @Override
  public void requireResource(String resourceKey) {
    myWebResourceManager.requireResource(resourceKey);
  }

  public void requireResourceLocalization(String resourceKey) {
    // Uses the locale of the authentication context. Each candidate key is requested only if a
    // module with that key exists, so missing translations are skipped quietly. Example: for de_DE
    // with no variant it tries "key-de", "key-DE" and "key-de-DE".
    Locale locale = myAuthenticationContext.getLocale();
    if (locale != null) {
      final char sep = LOCALIZED_SUFFIX_SEPARATOR;
      String l = locale.getLanguage();
      String c = locale.getCountry();
      String v = locale.getVariant();
      // resourceKey-en
      if (l.length() != 0)
        requireResourceIfPresent(resourceKey + sep + l);
      if (c.length() != 0) {
        // resourceKey-US
        if (!c.equals(l))
          requireResourceIfPresent(resourceKey + sep + c);
        // resourceKey-en-US
        requireResourceIfPresent(resourceKey + sep + l + sep + c);
      }
      // resourceKey-en-US-Var
      if (v.length() != 0)
        requireResourceIfPresent(resourceKey + sep + l + sep + c + sep + v);
    }
  }

  @Override
  public void requireWidgetResource() {
    // Loads quick-edit resources, then field resources for the current user, then issue-details
    // resources, then the widget resource, and finally every resource bound to the
    // "structure.widget" context.
    requireQuickEditResources();
    myFieldsResourceIncluder.includeFieldResourcesForCurrentUser();
    includeIssueDetailsResources();
    requireResource("com.almworks.jira.structure:widget");
    myWebResourceManager.requireResourcesForContext("structure.widget");
  }

  public void includeIssueDetailsResources() {
    myWebResourceManager.requireResourcesForContext("jira.view.issue");
    requireResource("com.almworks.jira.structure:issue-details");
    // Adds one extra issue-details resource when the JIRA version signature is at least 60200.
    if (Util.getJiraVersionSignature() >= 60200)
      requireResource("com.almworks.jira.structure:issue-details.jira62");
    // Sets page metadata so the view-issue scripts do not use the history API.
    myWebResourceManager.putMetadata("viewissue-use-history-api", "false");
  }

  @Override
  public void requireQuickEditResources() {
    // These modules belong to another plugin; requireResourceIfPresent skips them when absent, so
    // the page still loads without them.
    requireResourceIfPresent("com.atlassian.jira.jira-quick-edit-plugin:quick-edit-issue");
    requireResourceIfPresent("com.atlassian.jira.jira-quick-edit-plugin:quick-create-issue");
  }

  public void requireResourceIfPresent(String key) {
    // The key has the form "pluginKey:moduleKey"; a null descriptor means the module is not
    // available, and nothing is required then.
    ModuleDescriptor<?> module = myPluginAccessor.getPluginModule(key);
    if (module != null) {
      myWebResourceManager.requireResource(key);
    }
  }

  @Override
  public boolean isStructureAvailableToCurrentUser() {
    // Uses the StructureAuth user, and the answer comes from PermissionsCache.
    return isStructureAvailableToUser(StructureAuth.getUser());
  }

  @Deprecated
  public boolean isStructureAvailableToUser(User user) {
    // The legacy user is converted by JiraUsers.from before the cached lookup; the other legacy
    // overloads below convert the same way.
    return myPermissionsCache.isStructureAvailableToUser(JiraUsers.from(user));
  }

  @Override
  public boolean isStructureAvailableToUser(ApplicationUser user) {
    return myPermissionsCache.isStructureAvailableToUser(user);
  }

  @Override
  public boolean isCreateStructureAllowed(ApplicationUser user) {
    return myPermissionsCache.isStructureCreationAllowed(user);
  }

  @Override
  public boolean isCreateStructureAllowed(User user) {
    return isCreateStructureAllowed(JiraUsers.from(user));
  }

  @Override
  public boolean isSynchronizationAllowed(User user) {
    return isSynchronizationAllowed(JiraUsers.from(user));
  }

  @Override
  public boolean isSynchronizationAllowed(ApplicationUser user) {
    return myPermissionsCache.isSynchronizationAllowed(user);
  }

  public boolean isAutomationAccessAllowed(User user) {
    return isAutomationAccessAllowed(JiraUsers.from(user));
  }

  @Override
  public boolean isAutomationAccessAllowed(ApplicationUser user) {
    return myPermissionsCache.isAutomationAccessAllowed(user);
  }

  @Override
  public WebResourceManager getWebResourceManager() {
    return myWebResourceManager;
  }

  @Override
  public JiraAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  @Override
  public IssueManager getIssueManager() {
    return myIssueManager;
  }

  @Override
  public PermissionManager getPermissionManager() {
    return myPermissionManager;
  }

  @Override
  public PluginAccessor getPluginAccessor() {
    return myPluginAccessor;
  }

  public PluginEventManager getEventManager() {
    return myEventManager;
  }

  @Override
  public ProjectManager getProjectManager() {
    return myProjectManager;
  }

  @Override
  public ProjectRoleManager getProjectRoleManager() {
    return myProjectRoleManager;
  }

  @Override
  public UserManager getUserManager() {
    return myUserManager;
  }

  @Override
  @Deprecated
  public I18nHelper getI18nHelper() {
    // Deprecated path that takes the helper from the authentication context; getI18n instead
    // builds one for the StructureAuth user through the factory.
    return getAuthenticationContext().getI18nHelper();
  }

  @Override
  public I18nHelper getI18n() {
    return getI18n(StructureAuth.getUser());
  }

  @Override
  public ApplicationUser getApplicationUser() {
    return myAuthenticationContext.getUser();
  }

  @Override
  @Deprecated
  public User getUser() {
    return JiraUsers.toDirectoryUser(getApplicationUser());
  }

  @Override
  public boolean isAuthenticated() {
    // Anonymous access shows up as a null context user.
    return myAuthenticationContext.getUser() != null;
  }

  @Override
  public boolean isAdmin() {
    return isAdmin(StructureAuth.getUser());
  }

  @Override
  @Deprecated
  public boolean isAdmin(User user) {
    // A null user is rejected before conversion, so the ApplicationUser overload is never reached
    // with it.
    return user != null && isAdmin(JiraUsers.from(user));
  }

  @Override
  public boolean isAdmin(ApplicationUser user) {
    // Short-circuits on null, so the global permission manager is never asked about an anonymous
    // user.
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  @Override
  public StructureConfiguration getConfiguration() {
    return myConfiguration;
  }

  @Override
  public Query getConfigurationScopeQuery() {
    return myConfiguration.getConfigurationScopeQuery();
  }

  public boolean isUserInGroup(User user, Group group) {
    if (user == null || group == null) {
      return false;
    }
    // Membership is looked up by user name through UserUtil; a null group set counts as not being
    // a member.
    SortedSet<Group> groups = myUserUtil.getGroupsForUser(user.getName());
    return groups != null && groups.contains(group);
  }

  @Override
  public <T> T instantiate(Class<T> clazz) {
    // Creates a new object of the class each time it is called, through JIRA's component class
    // manager, with this plugin's object from the constructor.
    return ComponentAccessor.getComponentClassManager().newInstanceFromPlugin(clazz, myPlugin);
  }

  @Override
  public List<Group> getAvailableGroups(User user) {
    // Returns a new empty mutable list for a null user rather than null.
    if (user == null) {
      return new ArrayList<Group>();
    }
    // Works on a copy of all groups, so removing entries never touches the manager's collection.
    List<Group> groups = new ArrayList<Group>(myUserManager.getGroups());
    // Admins get every group; other users keep only groups they belong to. Each kept-or-dropped
    // decision fetches the user's groups again through isUserInGroup.
    if (!isAdmin(user)) {
      Iterator<Group> it = groups.iterator();
      while (it.hasNext()) {
        if (!isUserInGroup(user, it.next())) {
          it.remove();
        }
      }
    }
    return groups;
  }

  @Override
  public List<Group> getAvailableGroupsForCurrentUser() {
    return getAvailableGroups(getUser());
  }

  @Override
  public List<ProjectRole> getAvailableRoles() {
    // Returns every project role, with no filtering by user.
    return new ArrayList<ProjectRole>(getProjectRoleManager().getProjectRoles());
  }

  @Override
  public List<Project> getStructureProjectsForCurrentUser() {
    List<Project> projects = myConfiguration.getCurrentlyEnabledProjects();
    // Keeps only enabled projects that the legacy current user, taken from the authentication
    // context, can browse.
    return JiraFunc.browseableBy(getUser()).filter(projects);
  }

  public Query getResolvedQuery() {
    // Builds "resolution is not empty" and adds the configuration scope clause, so only resolved
    // issues inside the configured scope match.
    JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where().resolution().isNotEmpty();
    return myConfiguration.addConfigurationScopeClause(builder).buildQuery();
  }

  @Override
  public void filterInvisibleProjects(LongSizedIterable projects, ApplicationUser user, boolean overrideSecurity, LongCollector invisibleCollector) {
    // Null or empty input returns without touching the collector.
    if (projects == null || projects.size() == 0)
      return;
    LongIterator iterator = projects.iterator();
    while (iterator.hasNext()) {
      // The element returned by next() is read through value() to get the current project id.
      LongIterator ii = iterator.next();
      Project project = null;
      try {
        project = myProjectManager.getProjectObj(ii.value());
      } catch (DataAccessException e) {
        logger.warn("cannot retrieve project " + ii.value(), e);
      }
      // The && binds tighter than ||, so a missing project is always collected, even with
      // overrideSecurity. Example: id 10 that fails to load is added to invisibleCollector in both
      // modes, while an existing project is added only when security is not overridden and browse
      // is denied.
      if (project == null || !overrideSecurity
          && !myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
        invisibleCollector.add(ii.value());
      }
    }
  }

  public LongArray searchQuery(String query, User user) throws SearchException, JqlParseException {
    // Every search and match overload forwards to StructureLuceneHelper, which does the searching
    // itself.
    return myLuceneHelper.searchQuery(query, user);
  }

  public LongArray searchQuery(String query) throws SearchException, JqlParseException {
    return myLuceneHelper.searchQuery(query);
  }

  public LongArray searchQuery(Query query) throws SearchException {
    return myLuceneHelper.searchQuery(query);
  }

  public LongArray searchAndSortQuery(String query) throws SearchException, JqlParseException {
    return myLuceneHelper.searchAndSortQuery(query);
  }

  @Override
  public LongArray searchAndSortQuery(Query query) throws SearchException {
    return myLuceneHelper.searchAndSortQuery(query);
  }

  @Override
  public LongArray searchAndSortQuery(Query query, int limit) throws SearchException {
    return myLuceneHelper.searchAndSortQuery(query, limit);
  }

  /**
   * @deprecated Use {@link #matchIssues(LongList, Query, boolean, LongCollector)} instead
   */
  @Deprecated
  public void matchIssues(LongList issues, User user, Query query, boolean collectMatching, boolean overrideSecurity, LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssues(issues, user, query, collectMatching, overrideSecurity, collector);
  }

  @Override
  public void matchIssues(LongList issues, Query query, boolean collectMatching, LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssues(issues, query, collectMatching, collector);
  }

  @Override
  public void matchIssuesSorted(@Nullable LongList issuesSorted, User user, @Nullable Query query, boolean collectMatching, boolean overrideSecurity, LongCollector collector) throws SearchException {
    // Converts the legacy user and goes through the deprecated ApplicationUser overload, which
    // converts it back for the Lucene helper.
    matchIssuesSorted(issuesSorted, JiraUsers.from(user), query, collectMatching, overrideSecurity, collector);
  }

  @Override
  @Deprecated
  public void matchIssuesSorted(@Nullable LongList issuesSorted, ApplicationUser user, @Nullable Query query, boolean collectMatching, boolean overrideSecurity, LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssuesSorted(issuesSorted, JiraUsers.toDirectoryUser(user), query, collectMatching, overrideSecurity, collector);
  }

  @Override
  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, LongCollector collector) throws SearchException {
    myLuceneHelper.matchIssuesSorted(issuesSorted, query, collectMatching, collector);
  }

  public StructureBoardLinkFactory getStructureBoardLinkFactory() {
    // Synchronizing on the shared lock makes concurrent first callers get one instance; later
    // calls return the cached factory.
    synchronized(myLock) {
      if (myStructureBoardLinkFactory == null)
        myStructureBoardLinkFactory = instantiate(StructureBoardLinkFactory.class);
      return myStructureBoardLinkFactory;
    }
  }

  public FavoriteStructureLinkFactory getFavoriteStructureLinkFactory() {
    // Uses the same lock as the board link factory, so creating one factory briefly blocks callers
    // of the other.
    synchronized(myLock) {
      if (myFavoriteStructureLinkFactory == null)
        myFavoriteStructureLinkFactory = instantiate(FavoriteStructureLinkFactory.class);
      return myFavoriteStructureLinkFactory;
    }
  }

  @Override
  public Comparator<Structure> getStructureComparator(ApplicationUser user) {
    // The collator follows the user's locale from the I18nHelper factory. The same reference
    // compares as equal, nulls sort after all structures, and null names are normalized by
    // StructureUtil.nn before comparing. Example: [null, "b", "A"] sorts to "A", "b", null.
    final Collator collator = getCollator(user);
    return new Comparator<Structure>() {
      @Override
      public int compare(Structure o1, Structure o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return 1;
        if (o2 == null) return -1;
        return collator.compare(StructureUtil.nn(o1.getName()), StructureUtil.nn(o2.getName()));
      }
    };
  }

  @Override
  public Collator getCollator(@Nullable User user) {
    return getCollator(JiraUsers.from(user));
  }

  @Override
  public Collator getCollator(@Nullable ApplicationUser user) {
    // The factory builds a helper for the given user, possibly null, and only its locale is kept.
    I18nHelper helper = myI18nHelperFactory.getInstance(user);
    return Collator.getInstance(helper.getLocale());
  }

  @Override
  public I18nHelper getI18n(@Nullable User user) {
    return getI18n(JiraUsers.from(user));
  }

  public I18nHelper getI18n(@Nullable ApplicationUser user) {
    return myI18nHelperFactory.getInstance(user);
  }

  @Override
  @Deprecated
  public Boolean isViewCreationAllowed(User user) {
    // Legacy view creation needs a non-null user that has Structure available.
    return user != null && isStructureAvailableToUser(user);
  }

  @Override
  @Deprecated
  public Boolean isViewSharingAllowed(User user) {
    // Sharing also needs CREATE_SHARED_OBJECTS, checked through the legacy integer permission id.
    return isViewCreationAllowed(user) && hasPermission(Permissions.CREATE_SHARED_OBJECTS, user);
  }

  @Override
  public Boolean isViewCreationAllowed(ApplicationUser user) {
    return user != null && myPermissionsCache.isStructureAvailableToUser(user);
  }

  @Override
  public Boolean isViewSharingAllowed(ApplicationUser user) {
    // Same rule as the legacy overload, but the global permission is checked through
    // GlobalPermissionKey.
    return isViewCreationAllowed(user) && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, user);
  }

  public JqlIssueSupport getJqlIssueSupport() {
    return myJqlIssueSupport;
  }

  @Override
  public JqlStringSupport getJqlStringSupport() {
    return myJqlStringSupport;
  }

  @Override
  public JqlQueryParser getJqlQueryParser() {
    return myJqlQueryParser;
  }

  @Override
  public SearchService getSearchService() {
    return mySearchService;
  }

  @Override
  @SuppressWarnings("deprecation")
  public MessageSet validateQuery(User user, Query query) {
    // The legacy user is converted with UserCompat, because the search service takes the newer
    // user type.
    return mySearchService.validateQuery(UserCompat.from(user), query);
  }

  @Override
  public SessionSearchObjectManagerFactory getSessionSearchObjectManagerFactory() {
    return mySessionSearchObjectManagerFactory;
  }

  @Override
  public JqlOperandResolver getJqlOperandResolver() {
    return myJqlOperandResolver;
  }

  @Override
  public SearchRequestManager getSearchRequestManager() {
    return mySearchRequestManager;
  }

  @Override
  public GlobalPermissionManager getGlobalPermissionManager() {
    return myGlobalPermissionManager;
  }

  @Override
  public TimeTrackingConfiguration getTimeTrackingConfiguration() {
    return myTimeTrackingConfiguration;
  }

  @Override
  public UserPreferencesManager getUserPreferencesManager() {
    return myUserPreferencesManager;
  }

  @Override
  public CustomFieldManager getCustomFieldManager() {
    return myCustomFieldManager;
  }

  @Nullable
  public BoardIssueLinkActionOption getBoardIssueLinkActionSystemPropertyValue() {
    return myBoardIssueLinkActionSystemPropertyValue;
  }

  @Override
  public boolean isIssueEditable(Issue issue, User user) {
    // Chooses the mode fixed at construction. With the flag set, only the EDIT_ISSUE permission
    // matters; otherwise IssueManager.isEditable decides.
    if (myIgnoreWorkflowToDetermineEditPermission) {
      return hasPermission(Permissions.EDIT_ISSUE, issue, user);
    } else {
      return myIssueManager.isEditable(issue, UserCompat.from(user));
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean hasPermission(int permissionsId, User user) {
    // Each legacy permission overload converts the user with JiraUsers.from and passes the integer
    // permission id to the permission manager.
    ApplicationUser applicationUser = JiraUsers.from(user);
    return myPermissionManager.hasPermission(permissionsId, applicationUser);
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean hasPermission(int permissionsId, Issue issue, User user) {
    ApplicationUser applicationUser = JiraUsers.from(user);
    return myPermissionManager.hasPermission(permissionsId, issue, applicationUser);
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean hasPermission(int permissionsId, Project project, User user) {
    ApplicationUser applicationUser = JiraUsers.from(user);
    return myPermissionManager.hasPermission(permissionsId, project, applicationUser);
  }

  @Override
  public Locale getLocale() {
    // The locale comes from the StructureAuth user, while requireResourceLocalization reads the
    // authentication context's locale.
    return myI18nHelperFactory.getInstance(StructureAuth.getUser()).getLocale();
  }

  @Override
  public void clearAllCachesOnAllNodes() {
    // Hands off to the ClusterAction; use clearAllCaches to clear only through CacheUtil without
    // the messaging step.
    clearClusterCaches.execute();
  }

  public void clearAllCaches() {
    CacheUtil.clearAllCaches();
  }

  @Override
  public void clearCurrentUserCaches() {
    ApplicationUser user = StructureAuth.getUser();
    // Anonymous requests clear nothing and only leave an info log entry.
    if (user != null) {
      clearUserCaches(user);
    } else {
      logger.info("Not clearing caches for anonymous");
    }
  }

  public void clearUserCaches(@NotNull ApplicationUser user) {
    CacheUtil.clearUserCaches(user);
  }

  @Override
  public boolean isStructureLocked() {
    // Reports only the current state of the AOLock and takes no lock itself.
    return myAOLock.isLocked();
  }
}
