/*
 * Gives plugin code one place to reach many host services. It checks whether a user may see, edit
 * or structure an issue or project, and loads web resources, including locale-specific variants.
 * It also removes issues a user cannot see from a forest. Visibility is decided by batched
 * id-restricted JQL searches in matchIssuesSorted: filterForestForUser goes through the shared
 * MatchIssuesHelper, whose executor calls back into this class with the configuration scope query.
 * Two link factories are created lazily, once each, under a private lock; all other state is set
 * in the constructor and never reassigned.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongCollectorAdapter;
import com.almworks.integers.LongList;
import com.almworks.integers.util.SortedLongListMinusIterator;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.util.IssueIdHitCollector;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.BoardIssueLinkActionOption;
import com.almworks.jira.structure.web.FavoriteStructureLinkFactory;
import com.almworks.jira.structure.web.StructureBoardLinkFactory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.session.SessionSearchObjectManagerFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built by dependency injection with the host's managers; most public getters hand those managers
 * back unchanged, so callers share the same instances.
 */
public class StructurePluginHelper {
  private static final Logger logger = LoggerFactory.getLogger(StructurePluginHelper.class);
  /**
   * Joins a resource key to locale parts, e.g. key "k" with language "en" becomes "k-en".
   */
  private static final char LOCALIZED_SUFFIX_SEPARATOR = '-';

  /**
   * Upper bound on ids put into one "id IN (...)" clause, so each search carries at most 100 ids.
   */
  private static final int BULK_QUERY_CHUNK_SIZE = 100;

  /**
   * Read once per instance from the JVM system property; Boolean.getBoolean gives true only when
   * the property is set to "true". It picks the branch taken by isIssueEditable.
   */
  private final boolean myIgnoreWorkflowToDetermineEditPermission = Boolean.getBoolean("structure.permissions.ignore.workflow");
  private final IssueManager myIssueManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final PermissionManager myPermissionManager;
  private final JiraWebResourceManager myWebResourceManager;
  private final PluginAccessor myPluginAccessor;
  private final StructureConfiguration myConfiguration;
  private final PermissionsCache myPermissionsCache;
  private final I18nHelper.BeanFactory myI18nHelperFactory;
  private final JqlIssueSupport myJqlIssueSupport;
  private final UserManager myUserManager;
  private final UserUtil myUserUtil;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final SearchProvider mySearchProvider;
  private final FieldsResourceIncluder myFieldsResourceIncluder;
  private final JqlStringSupport myJqlStringSupport;
  private final JqlQueryParser myJqlQueryParser;
  private final SearchService mySearchService;
  private final SessionSearchObjectManagerFactory mySessionSearchObjectManagerFactory;
  private final JqlOperandResolver myJqlOperandResolver;
  private final SearchRequestManager mySearchRequestManager;
  private final TimeTrackingConfiguration myTimeTrackingConfiguration;
  private final UserPreferencesManager myUserPreferencesManager;
  /**
   * Receives the permissions cache and an executor that runs real searches through
   * matchInvisibleIssueSubsetUncached; filterForestForUser reaches it via getInvisibleIssueSubset.
   */
  private final MatchIssuesHelper myInvisibleIssuesHelper;
  /**
   * Guards the lazy creation of both link factories below, so each is instantiated at most once
   * even under concurrent calls.
   */
  private final Object myLock = new Object();
  private StructureBoardLinkFactory myStructureBoardLinkFactory;
  private FavoriteStructureLinkFactory myFavoriteStructureLinkFactory;
  /**
   * Taken from a system property at construction; null is allowed and is returned as-is by its
   * getter.
   */
  @Nullable
  private final BoardIssueLinkActionOption myBoardIssueLinkActionSystemPropertyValue;
  /**
   * Plugin that instantiate() passes to the component class manager to create objects from this
   * plugin's classes.
   */
  private final Plugin myPlugin;

  public StructurePluginHelper(JiraAuthenticationContext authenticationContext, IssueManager issueManager,
    PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager,
    JiraWebResourceManager webResourceManager, PluginAccessor pluginAccessor,
    StructureConfiguration configuration, UserManager userManager, UserUtil userUtil,
    ProjectManager projectManager, ProjectRoleManager projectRoleManager,
    SearchProvider searchProvider, PermissionsCache permissionsCache,
    FieldsResourceIncluder fieldsResourceIncluder, I18nHelper.BeanFactory i18nHelperFactory,
    JqlIssueSupport jqlIssueSupport, JqlStringSupport jqlStringSupport, JqlQueryParser jqlQueryParser,
    SearchService searchService, SessionSearchObjectManagerFactory sessionSearchObjectManagerFactory,
    JqlOperandResolver jqlOperandResolver, SearchRequestManager searchRequestManager,
    TimeTrackingConfiguration timeTrackingConfiguration, UserPreferencesManager userPreferencesManager)
  {
    myAuthenticationContext = authenticationContext;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = globalPermissionManager;
    myWebResourceManager = webResourceManager;
    myPluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myUserManager = userManager;
    myUserUtil = userUtil;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    mySearchProvider = searchProvider;
    myFieldsResourceIncluder = fieldsResourceIncluder;
    myPermissionsCache = permissionsCache;
    myI18nHelperFactory = i18nHelperFactory;
    myJqlIssueSupport = jqlIssueSupport;
    myJqlStringSupport = jqlStringSupport;
    myJqlQueryParser = jqlQueryParser;
    mySearchService = searchService;
    mySessionSearchObjectManagerFactory = sessionSearchObjectManagerFactory;
    myJqlOperandResolver = jqlOperandResolver;
    mySearchRequestManager = searchRequestManager;
    myTimeTrackingConfiguration = timeTrackingConfiguration;
    myUserPreferencesManager = userPreferencesManager;

    // Looked up by plugin key once; the result is kept for every later instantiate call.
    Plugin plugin = pluginAccessor.getPlugin("com.almworks.jira.structure");
    myPlugin = plugin;

    // The anonymous executor only forwards its arguments, so the helper's searches end in
    // matchIssuesSorted with the configuration scope query.
    myInvisibleIssuesHelper = new MatchIssuesHelper(permissionsCache,
      new MatchIssuesHelper.MatchIssuesExecutor() {
        @Override
        public void executeMatchIssuesSorted(@NotNull LongList issuesSorted, User user, @Nullable Query query,
          boolean collectMatching, boolean overrideSecurity, LongCollector collector)
          throws SearchException
        {
          matchInvisibleIssueSubsetUncached(issuesSorted, user, query, collectMatching, overrideSecurity, collector);
        }
      });
    // Evaluated once, so later changes to the system property are not seen by this instance.
    myBoardIssueLinkActionSystemPropertyValue = BoardIssueLinkActionOption.fromSystemProperty();
  }

  /**
   * Null-safe: a missing issue counts as unresolved.
   */
  public static boolean isResolved(Issue issue) {
    return issue != null && issue.getResolutionObject() != null;
  }

  /**
   * Uses the user from the current authentication context; see the three-argument form for the
   * order of checks.
   */
  public StructureError getIssueError(Long issue, boolean checkEdit) {
    return getIssueError(issue, checkEdit, getUser());
  }

  /**
   * A null id maps straight to the not-accessible error without touching the issue manager; a data
   * access failure is logged and reported as its own error instead of propagating.
   */
  public StructureError getIssueError(Long issue, boolean checkEdit, User user) {
    if(issue == null) {
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    }

    try {
      final MutableIssue issueObject = myIssueManager.getIssueObject(issue);
      // A null issue object (unknown id) is handled by the Issue overload and becomes the
      // not-accessible error.
      return getIssueError(issueObject, checkEdit, user);
    } catch (DataAccessException e) {
      logger.error("cannot validate issue " + issue, e);
      return StructureError.JIRA_DATA_ACCESS_EXCEPTION;
    }
  }

  public StructureError getIssueError(Issue issue, boolean checkEdit) {
    return getIssueError(issue, checkEdit, getUser());
  }

  /**
   * Checks run in a fixed order and the first failure wins: issue exists and the user holds
   * permission 10 on it, then the issue's project is enabled in the configuration, then, only when
   * checkEdit is true, editability. A null return means every check passed.
   */
  public StructureError getIssueError(Issue issue, boolean checkEdit, User user) {
    if(issue == null) {
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    } else {
      // Lacking this permission gives the same error as a missing issue, so callers cannot tell
      // the two apart.
      boolean perm = hasPermission(10, issue, user);
      if (!perm) {
        return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
      }
    }

    if(!myConfiguration.isProjectEnabled(issue.getProjectObject())) {
      return StructureError.PROJECT_NOT_ENABLED_FOR_STRUCTURE;
    }

    if(checkEdit) {
      boolean perm = isIssueEditable(issue, user);
      if (!perm) {
        return StructureError.ISSUE_NOT_EDITABLE;
      }
    }

    return null;
  }

  /**
   * Is a structure plugin enabled for a project which is accessible by the user.
   */
  public boolean isProjectsStructuredForUser(Project project, User user) {
    if(project == null) {
      return false;
    }
    // Both the permission and the configuration must agree; a null project was already rejected
    // above.
    boolean perm = hasPermission(10, project, user);
    return perm && myConfiguration.isProjectEnabled(project);
  }

  public Forest filterForestForCurrentUser(Forest f) {
    // Uses the current user with security enforced (overrideSecurity false).
    return filterForestForUser(f, getUser(), false);
  }

  public void requireLocalizedResource(String resourceKey) {
    requireResource(resourceKey);
    requireResourceLocalization(resourceKey);
  }

  public void requireResource(String resourceKey) {
    myWebResourceManager.requireResource(resourceKey);
  }

  /**
   * Requires each locale-specific variant of the key that exists as a plugin module, from general
   * to specific. For locale en_US and key "k" it tries "k-en", "k-US", then "k-en-US"; a variant
   * "v" adds "k-en-US-v". A null locale requires nothing.
   */
  public void requireResourceLocalization(String resourceKey) {
    final Locale locale = myAuthenticationContext.getLocale();
    if (locale != null) {
      char sep = LOCALIZED_SUFFIX_SEPARATOR;
      final String l = locale.getLanguage();
      final String c = locale.getCountry();
      final String v = locale.getVariant();
      if (l.length() != 0)
        requireResourceIfPresent(resourceKey + sep + l);

      if (c.length() != 0) {
        // The country-only key is skipped when it equals the language string, since that key was
        // already requested above.
        if (!c.equals(l)) requireResourceIfPresent(resourceKey + sep + c);
        requireResourceIfPresent(resourceKey + sep + l +  sep + c);
      }

      if (v.length() != 0) {
        // Built from all three parts even if the country is empty, e.g. "k-en--v".
        requireResourceIfPresent(resourceKey + sep + l +  sep + c +  sep + v);
      }
    }
  }

  /**
   * Order matters only as much as the resource manager honors it: quick-edit modules, field
   * resources for the current user, issue-details resources, then the widget module and the
   * "structure.widget" context.
   */
  public void requireWidgetResource() {
    requireQuickEditResources();
    myFieldsResourceIncluder.includeFieldResourcesForCurrentUser();
    includeIssueDetailsResources();
    requireResource("com.almworks.jira.structure:widget");
    myWebResourceManager.requireResourcesForContext("structure.widget");
  }

  private void includeIssueDetailsResources() {
    myWebResourceManager.requireResourcesForContext("jira.view.issue");
    requireResource("com.almworks.jira.structure:issue-details");
    // The extra issue-details module is added only when the host's version signature is at least
    // 60200.
    if(Util.getJiraVersionSignature() >= 60200) {
      requireResource("com.almworks.jira.structure:issue-details.jira62");
    }
    myWebResourceManager.putMetadata("viewissue-use-history-api", "false");
  }

  public void requireQuickEditResources() {
    requireResourceIfPresent("com.atlassian.jira.jira-quick-edit-plugin:quick-edit-issue");
    requireResourceIfPresent("com.atlassian.jira.jira-quick-edit-plugin:quick-create-issue");
  }

  /**
   * Checks that a plugin module with this key is installed before requiring it, so absent optional
   * plugins are skipped rather than requested.
   */
  public void requireResourceIfPresent(String key) {
    ModuleDescriptor<?> module = myPluginAccessor.getPluginModule(key);
    if (module != null) myWebResourceManager.requireResource(key);
  }

  public boolean isStructureAvailableToCurrentUser() {
    ApplicationUser user = myAuthenticationContext.getUser();
    // An anonymous session passes null, and the permissions cache decides what null means.
    return isStructureAvailableToUser(user != null ? user.getDirectoryUser() : null);
  }

  public boolean isStructureAvailableToUser(User user) {
    return myPermissionsCache.isStructureAvailableToUser(user);
  }

  public boolean isCreateStructureAllowed(User user) {
    return myPermissionsCache.isStructureCreationAllowed(user);
  }

  public boolean isSynchronizationAllowed(User user) {
    return myPermissionsCache.isSynchronizationAllowed(user);
  }

  public WebResourceManager getWebResourceManager() {
    return myWebResourceManager;
  }

  public JiraAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  public IssueManager getIssueManager() {
    return myIssueManager;
  }

  public PermissionManager getPermissionManager() {
    return myPermissionManager;
  }

  public PluginAccessor getPluginAccessor() {
    return myPluginAccessor;
  }

  public ProjectManager getProjectManager() {
    return myProjectManager;
  }

  public ProjectRoleManager getProjectRoleManager() {
    return myProjectRoleManager;
  }

  public UserManager getUserManager() {
    return myUserManager;
  }

  public I18nHelper getI18nHelper() {
    return getAuthenticationContext().getI18nHelper();
  }

  public ApplicationUser getApplicationUser() {
    return myAuthenticationContext.getUser();
  }

  /**
   * Converts the authenticated application user to the directory user type that most methods here
   * accept.
   */
  public User getUser() {
    return ApplicationUsers.toDirectoryUser(getApplicationUser());
  }

  public boolean isAuthenticated() {
    return myAuthenticationContext.getUser() != null;
  }

  public boolean isAdmin() {
    return isAdmin(myAuthenticationContext.getUser());
  }

  /**
   * Null users are never admins; otherwise delegates to the global permission check with id 0.
   */
  public boolean isAdmin(User user) {
    return user != null && hasPermission(0, user);
  }

  public boolean isAdmin(ApplicationUser user) {
    return user != null && myPermissionManager.hasPermission(0, user);
  }

  public StructureConfiguration getConfiguration() {
    return myConfiguration;
  }

  public Query getConfigurationScopeQuery() {
    return myConfiguration.getConfigurationScopeQuery();
  }

  /**
   * Looks up all groups of the user by name and tests membership; null user, null group or a null
   * group set all yield false.
   */
  public boolean isUserInGroup(User user, Group group) {
    if (user == null || group == null)
      return false;
    SortedSet<Group> groups = myUserUtil.getGroupsForUser(user.getName());
    return groups != null && groups.contains(group);
  }

  /**
   * Creates an instance through the host's class manager using this plugin, so the class is
   * resolved from the plugin's own classes.
   */
  public <T> T instantiate(Class<T> clazz) {
    return ComponentAccessor.getComponentClassManager().newInstanceFromPlugin(clazz, myPlugin);
  }

  /**
   * Admins get every group the user manager knows; other users keep only groups they belong to. A
   * null user gets a new empty list. The returned list is a fresh copy in every case, so callers
   * may modify it.
   */
  public List<Group> getAvailableGroups(User user) {
    if (user == null)
      return new ArrayList<Group>();
    List<Group> groups = new ArrayList<Group>(myUserManager.getGroups());
    if (!isAdmin(user)) {
      Iterator<Group> it = groups.iterator();
      while (it.hasNext()) {
        if (!isUserInGroup(user, it.next()))
          it.remove();
      }
    }
    return groups;
  }

  public List<Group> getAvailableGroupsForCurrentUser() {
    return getAvailableGroups(getUser());
  }

  public List<ProjectRole> getAvailableRoles() {
    return new ArrayList<ProjectRole>(getProjectRoleManager().getProjectRoles());
  }

  /**
   * Filters the enabled projects down to those the current user can browse.
   */
  public List<Project> getStructureProjectsForCurrentUser() {
    List<Project> projects = myConfiguration.getCurrentlyEnabledProjects();
    return JiraFunc.browseableBy(getUser()).filter(projects);
  }

  /**
   * Matches issues whose resolution is set, narrowed by the configuration scope clause.
   */
  public Query getResolvedQuery() {
    final JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where().resolution().isNotEmpty();
    return myConfiguration.addConfigurationScopeClause(builder).buildQuery();
  }

  /**
   * A null forest returns null, and the same forest instance is returned when nothing is
   * invisible. If the visibility search throws SearchException, the failure is logged and a filter
   * rejecting every issue is applied, so the user sees none of the forest's issues.
   */
  public Forest filterForestForUser(final Forest f, final User user, final boolean overrideSecurity) {
    if(f == null) {
      return null;
    }
    try {
      final Set<Long> invisibleIssues = getInvisibleIssueSubset(f.getIssues(), user, overrideSecurity);
      if(invisibleIssues.isEmpty()) {
        return f;
      }
      return f.filter(new La<Long, Boolean>() {
        @Override
        public Boolean la(Long argument) {
          return !invisibleIssues.contains(argument);
        }
      });
    } catch (SearchException e) {
      logger.warn("cannot filter forest " + f + " for user " + user, e);
      return f.filter(new La<Long, Boolean>() {
        @Override
        public Boolean la(Long argument) {
          return false;
        }
      });
    }
  }

  /**
   * Copies the ids before sorting so the forest's own list is not reordered; sortUnique meets the
   * sorted-unique input the helper requires. Null or empty input returns an immutable empty set,
   * so callers must not add to the result.
   */
  @NotNull
  private Set<Long> getInvisibleIssueSubset(final LongList issues, final User user, boolean overrideSecurity) throws SearchException {
    if (issues == null || issues.isEmpty())
      return Collections.emptySet();

    final Set<Long> r = new HashSet<Long>();
    LongArray issuesSorted = new LongArray(issues);
    issuesSorted.sortUnique();

    boolean debug = logger.isDebugEnabled();
    // nanoTime is read only when debug logging is on; the difference divided by 1000000 is logged
    // in milliseconds.
    long start = debug ? System.nanoTime() : 0;
    myInvisibleIssuesHelper.matchIssuesSorted(issuesSorted, user, null, false, overrideSecurity,
      new LongCollectorAdapter() {
        @Override
        public void add(long value) {
          r.add(value);
        }
      });
    if (debug) {
      long finish = System.nanoTime();
      logger.debug("\n+++++++ getInvisibleIssueSubset ==> "
        + (finish - start) / 1000000
        + "ms <== issues:" + issuesSorted.size()
        + " user:" + (overrideSecurity ? "!" : StructureUtil.username(user)));
    }
    return r;
  }

  /**
   * Searches for issues subset.
   *
   * @param issueIds sorted unique
   * @param collectMatching true if the @param collector should collect issues matching the query. If false, the collector will collect issues NOT matching the query
   */
  private void matchInvisibleIssueSubsetUncached(@NotNull LongList issueIds, User user, @Nullable Query query, boolean collectMatching,
    boolean overrideSecurity, LongCollector collector) throws SearchException
  {
    assert query == null : query;
    assert !collectMatching;
    matchIssuesSorted(issueIds, user, myConfiguration.getConfigurationScopeQuery(), false, overrideSecurity, collector);
  }

  /**
   * Collects matching ids in the order the search provider reports them, with no sorting or
   * paging.
   */
  public LongArray searchQuery(Query query, User user) throws SearchException {
    final LongArray issues = new LongArray();
    mySearchProvider.search(query, ApplicationUsers.from(user), new IssueIdHitCollector() {
      protected void collectIssue(long id) {
        issues.add(id);
      }
    });
    return issues;
  }

  /**
   * Same as searchQuery, but uses the sorting search with an unlimited pager so the ids follow the
   * query's order and none are cut off.
   */
  public LongArray searchAndSortQuery(Query query, User user) throws SearchException {
    final LongArray issues = new LongArray();
    mySearchProvider.searchAndSort(query, ApplicationUsers.from(user),
      new IssueIdHitCollector() {
        protected void collectIssue(long id) {
          issues.add(id);
        }
      }, PagerFilter.getUnlimitedFilter());
    return issues;
  }

  /**
   * Null or empty input does nothing. Unsorted or duplicated input is copied and normalized first,
   * leaving the caller's list untouched; already sorted-unique lists are passed through without
   * copying.
   */
  public void matchIssues(LongList issues, User user, Query query,
    boolean collectMatching, boolean overrideSecurity, LongCollector collector)
    throws SearchException {
    if (issues == null || issues.isEmpty())
      return;
    if (!issues.isUniqueSorted()) {
      LongArray array = new LongArray(issues);
      array.sortUnique();
      issues = array;
    }
    matchIssuesSorted(issues, user, query, collectMatching, overrideSecurity, collector);
  }

  /**
   * Searches for issues subset.
   *
   * @param issuesSorted sorted unique
   * @param collectMatching true if the @param collector should collect issues matching the query. If false, the collector
   *                        will collect issues NOT matching the query
   */
  public void matchIssuesSorted(@Nullable LongList issuesSorted, User user, @Nullable Query query,
    boolean collectMatching, boolean overrideSecurity, LongCollector collector)
    throws SearchException {
    // Splits the ids into chunks of at most 100 and runs one search per chunk: "id IN chunk"
    // joined by AND with the query's where clause, if any. For 250 ids that is three searches of
    // 100, 100 and 50 ids. Hits land in chunkMatching, and each chunk's result goes to the
    // collector before the next chunk starts.
    if (issuesSorted == null || issuesSorted.isEmpty())
      return;
    // Only sortedness is asserted, not uniqueness; the minus step below relies on the chunk being
    // sorted.
    assert issuesSorted.isSorted() : issuesSorted;

    boolean debug = logger.isDebugEnabled();
    long start = debug ? System.nanoTime() : 0;

    final Clause whereClause = query == null ? null : query.getWhereClause();

    final LongArray chunkMatching = new LongArray(BULK_QUERY_CHUNK_SIZE);
    // One hit collector is reused for every chunk; it appends to chunkMatching, which is why that
    // array is cleared before each search.
    IssueIdHitCollector hitCollector = new IssueIdHitCollector() {
      protected void collectIssue(long id) {
        chunkMatching.add(id);
      }
    };
    int issueCount = issuesSorted.size();
    ApplicationUser applicationUser = ApplicationUsers.from(user);
    for (int i = 0; i < issueCount;) {
      int chunkSize = Math.min(BULK_QUERY_CHUNK_SIZE, issueCount - i);
      LongList chunk = issuesSorted.subList(i, i + chunkSize);
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where().addNumberCondition("id", Operator.IN, chunk.toList());
      if (whereClause != null)
        cb.and().addClause(whereClause);
      Query chunkQuery = cb.buildQuery();
      chunkMatching.clear();
      // Overriding security searches regardless of the user's permissions; otherwise only issues
      // visible to applicationUser can be hits.
      if (overrideSecurity)
        mySearchProvider.searchOverrideSecurity(chunkQuery, applicationUser, hitCollector);
      else
        mySearchProvider.search(chunkQuery, applicationUser, hitCollector);
      // With no hits, a negative request takes the whole chunk and a positive one adds nothing.
      if (chunkMatching.isEmpty()) {
        if (!collectMatching)
          collector.addAll(chunk);
      } else {
        if (collectMatching) {
          collector.addAll(chunkMatching);
        } else if (chunkMatching.size() < chunk.size()) {
          // Hits may arrive in any order, and the minus iterator needs both inputs sorted.
          // Example: chunk [1,2,3,5] with hits [5,2] sorts to [2,5] and yields [1,3].
          chunkMatching.sortUnique();
          SortedLongListMinusIterator miss = new SortedLongListMinusIterator(chunk.iterator(), chunkMatching.iterator());
          collector.addAll(miss);
        }
      }

      i += chunkSize;
    }
    if (debug) {
      long finish = System.nanoTime();
      logger.debug("\n+++++++ matchIssueSorted (uncached) ==> "
        + (finish - start) / 1000000 + "ms <== issues:" + issueCount + " user:" + (overrideSecurity ? "!" : StructureUtil.username(user))
        + " query:" + query + " positive:" + collectMatching);
    }
    return;
  }

  /**
   * Created on first use inside the shared lock and cached for every later call.
   */
  public StructureBoardLinkFactory getStructureBoardLinkFactory() {
    synchronized (myLock) {
      if (myStructureBoardLinkFactory == null) {
        myStructureBoardLinkFactory = instantiate(StructureBoardLinkFactory.class);
      }
      return myStructureBoardLinkFactory;
    }
  }

  public FavoriteStructureLinkFactory getFavoriteStructureLinkFactory() {
    synchronized (myLock) {
      if(myFavoriteStructureLinkFactory == null) {
        myFavoriteStructureLinkFactory = instantiate(FavoriteStructureLinkFactory.class);
      }
      return myFavoriteStructureLinkFactory;
    }
  }

  /**
   * Orders structures by name with the user's locale collator. Identical references compare equal
   * and null structures sort after non-null ones; names go through Util.nn before comparison.
   */
  public Comparator<Structure> getStructureComparator(User user) {
    final Collator collator = getCollator(user);
    return new Comparator<Structure>() {
      public int compare(Structure o1, Structure o2) {
        if (o1 == o2)
          return 0;
        if (o1 == null)
          return 1;
        if (o2 == null)
          return -1;
        return collator.compare(Util.nn(o1.getName()), Util.nn(o2.getName()));
      }
    };
  }

  /**
   * The locale comes from the i18n helper built for this user, which is also passed a converted
   * null when the user is null.
   */
  public Collator getCollator(@Nullable User user) {
    I18nHelper helper = myI18nHelperFactory.getInstance(ApplicationUsers.from(user));
    return Collator.getInstance(helper.getLocale());
  }

  public I18nHelper getI18n(@Nullable User user) {
    return myI18nHelperFactory.getInstance(ApplicationUsers.from(user));
  }

  public Boolean isViewCreationAllowed(User user) {
    // Requires a signed-in user who also has structure access; null users are refused without
    // consulting the cache.
    return user != null && isStructureAvailableToUser(user);
  }

  public Boolean isViewSharingAllowed(User user) {
    // Adds a global permission check with id 22 on top of the view creation rule.
    return isViewCreationAllowed(user) && hasPermission(22, user);
  }

  public JqlIssueSupport getJqlIssueSupport() {
    return myJqlIssueSupport;
  }

  public JqlStringSupport getJqlStringSupport() {
    return myJqlStringSupport;
  }

  public JqlQueryParser getJqlQueryParser() {
    return myJqlQueryParser;
  }

  public SearchService getSearchService() {
    return mySearchService;
  }

  public MessageSet validateQuery(User user, Query query) {
    return mySearchService.validateQuery(UserCompat.from(user), query);
  }

  public SessionSearchObjectManagerFactory getSessionSearchObjectManagerFactory() {
    return mySessionSearchObjectManagerFactory;
  }

  public JqlOperandResolver getJqlOperandResolver() {
    return myJqlOperandResolver;
  }

  public SearchRequestManager getSearchRequestManager() {
    return mySearchRequestManager;
  }

  public GlobalPermissionManager getGlobalPermissionManager() {
    return myGlobalPermissionManager;
  }

  public TimeTrackingConfiguration getTimeTrackingConfiguration() {
    return myTimeTrackingConfiguration;
  }

  public UserPreferencesManager getUserPreferencesManager() {
    return myUserPreferencesManager;
  }

  @Nullable
  public BoardIssueLinkActionOption getBoardIssueLinkActionSystemPropertyValue() {
    return myBoardIssueLinkActionSystemPropertyValue;
  }

  /**
   * With the ignore-workflow property set, editability is permission 12 on the issue; otherwise it
   * is left to IssueManager.isEditable for the converted user.
   */
  public boolean isIssueEditable(Issue issue, User user) {
    if(myIgnoreWorkflowToDetermineEditPermission) {
      return hasPermission(12, issue, user);
    } else {
      return myIssueManager.isEditable(issue, UserCompat.from(user));
    }
  }

  @SuppressWarnings("unchecked")
  public boolean hasPermission(int permissionsId, User user) {
    ApplicationUser applicationUser = ApplicationUsers.from(user);
    return myPermissionManager.hasPermission(permissionsId, applicationUser);
  }

  /**
   * Unlike the other overloads, runtime exceptions from the permission manager are logged and
   * treated as no permission, so issue checks in getIssueError and isIssueEditable report denial
   * instead of failing.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  public boolean hasPermission(int permissionsId, Issue issue, User user) {
    ApplicationUser applicationUser = ApplicationUsers.from(user);
    try {
      return myPermissionManager.hasPermission(permissionsId, issue, applicationUser);
    } catch (RuntimeException e) {
      logger.error("JIRA threw an error in hasPermission(" +
        permissionsId + "," + issue + "," + applicationUser + "): " + e);
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  public boolean hasPermission(int permissionsId, Project project, User user) {
    // No exception handling here, so errors from the permission manager reach the caller.
    ApplicationUser applicationUser = ApplicationUsers.from(user);
    return myPermissionManager.hasPermission(permissionsId, project, applicationUser);
  }


}
