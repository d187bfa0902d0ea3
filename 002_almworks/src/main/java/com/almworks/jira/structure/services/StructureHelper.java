/*
 * Groups the JIRA services the structure plugin uses and builds permission and visibility checks
 * on them for the logged-in user of the authentication context. Per-issue checks go through
 * getIssueError, which tests browse permission, then whether the issue's project is enabled in
 * StructureConfiguration, then, optionally, edit permission; getIssueFlags reports the same kinds
 * of facts as bits. Forest filtering runs JQL searches over chunks of issue ids, narrowed by the
 * configuration's project scope query, and falls back to per-issue getIssueError when the search
 * fails. Web resources are required together with locale-suffixed variants, and the plugin's
 * component list is built once and cached for lookup and instantiation.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.Forest;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.model2.permissions.PermissionSubject;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.factory.descriptor.ComponentModuleDescriptor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureHelper {
  private static final Logger logger = LoggerFactory.getLogger(StructureHelper.class);
  /**
   * Joins a resource key to locale parts, giving keys such as "key-en" or "key-en-US".
   */
  private static final char LOCALIZED_SUFFIX_SEPARATOR = '-';

  /**
   * Distinct bits, combined with OR: asking for ISSUEFLAG_CANREAD | ISSUEFLAG_RESOLVED passes 1 |
   * 8 = 9.
   */
  public static final int ISSUEFLAG_CANREAD = 1;
  public static final int ISSUEFLAG_CANEDIT = 1 << 1;
  public static final int ISSUEFLAG_PROJECT_AVAILABLE_FOR_STRUCTURE = 1 << 2;
  public static final int ISSUEFLAG_RESOLVED = 1 << 3;

  /**
   * Caps the ids per JQL query: 250 issues are searched as chunks of 100, 100 and 50.
   */
  private static final int BULK_FILTER_CHUNK_SIZE = 100;

  private final IssueManager myIssueManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final PermissionManager myPermissionManager;
  private final WebResourceManager myWebResourceManager;
  private final PluginAccessor myPluginAccessor;
  private final StructureConfiguration myConfiguration;
  private final UserManager myUserManager;
  private final UserUtil myUserUtil;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;

  /**
   * Null until getComponentList first succeeds, then holds an unmodifiable cached list; access is
   * guarded by that method's synchronization.
   */
  private List<Object> myComponentList;

  public StructureHelper(JiraAuthenticationContext authenticationContext, IssueManager issueManager, PermissionManager permissionManager, WebResourceManager webResourceManager, PluginAccessor pluginAccessor, StructureConfiguration configuration, UserManager userManager, UserUtil userUtil, ProjectManager projectManager, ProjectRoleManager projectRoleManager) {
    myAuthenticationContext = authenticationContext;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myWebResourceManager = webResourceManager;
    myPluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myUserManager = userManager;
    myUserUtil = userUtil;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
  }

  /**
   * Returns only the requested bits that hold, and 0 when nothing is asked, the id is null or the
   * issue is not found. For example, checkFlags 9 on a browsable, unresolved issue returns 1.
   * Unlike getIssueError, each bit is tested on its own, so CANEDIT can be set without CANREAD.
   */
  public int getIssueFlags(Long issueId, int checkFlags) {
    if (checkFlags == 0)
      return 0;
    if (issueId == null)
      return 0;
    MutableIssue issue = myIssueManager.getIssueObject(issueId);
    if (issue == null)
      return 0;
    User user = myAuthenticationContext.getLoggedInUser();
    int r = 0;
    if ((checkFlags & ISSUEFLAG_CANREAD) != 0) {
      if (myPermissionManager.hasPermission(Permissions.BROWSE, issue, user))
        r |= ISSUEFLAG_CANREAD;
    }
    if ((checkFlags & ISSUEFLAG_PROJECT_AVAILABLE_FOR_STRUCTURE) != 0) {
      if (myConfiguration.isProjectEnabled(issue.getProjectObject()))
        r |= ISSUEFLAG_PROJECT_AVAILABLE_FOR_STRUCTURE;
    }
    if ((checkFlags & ISSUEFLAG_CANEDIT) != 0) {
      if (myPermissionManager.hasPermission(Permissions.EDIT_ISSUE, issue, user))
        r |= ISSUEFLAG_CANEDIT;
    }
    if ((checkFlags & ISSUEFLAG_RESOLVED) != 0) {
      if (isResolved(issue))
        r |= ISSUEFLAG_RESOLVED;
    }
    return r;
  }

  public boolean isReadOnly(Long issueId) {
    // True for any error, including a null id, no browse permission, a disabled project, no edit
    // permission or a data access failure.
    return getIssueError(issueId, true) != null;
  }

  /**
   * A DataAccessException is logged and reported as not resolved.
   */
  public boolean isResolved(Long issueId) {
    try {
      if (issueId == null) return false;
      MutableIssue issue = myIssueManager.getIssueObject(issueId);
      return isResolved(issue);
    } catch (DataAccessException e) {
      logger.error("cannot inspect issue " + issueId, e);
    }
    return false;
  }

  public static boolean isResolved(Issue issue) {
    if (issue == null)
      return false;
    Resolution resolution = issue.getResolutionObject();
    if (resolution == null)
      return false;
    String resolutionId = resolution.getId();
    // Resolved only when the resolution has an id that is non-null, non-empty and not "0".
    return resolutionId != null && resolutionId.length() != 0 && !"0".equals(resolutionId);
  }

  /**
   * A null id yields the not-exists error, and a DataAccessException yields
   * JIRA_DATA_ACCESS_EXCEPTION; otherwise the loaded issue, possibly null, is checked by the
   * overload below.
   */
  public StructureError getIssueError(Long issue, boolean checkEdit) {
    if (issue == null)
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    try {
      MutableIssue issueObject = myIssueManager.getIssueObject(issue);
      return getIssueError(issueObject, checkEdit);
    } catch (DataAccessException e) {
      logger.error("cannot validate issue " + issue, e);
    }
    return StructureError.JIRA_DATA_ACCESS_EXCEPTION;
  }

  /**
   * Returns null when all checks pass. Browse is tested first, so an issue the user cannot see
   * gets the same error as a missing one before project enablement or edit rights are looked at.
   */
  public StructureError getIssueError(Issue issue, boolean checkEdit) {
    if (issue == null) {
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    }
    User user = myAuthenticationContext.getLoggedInUser();
    boolean perm = myPermissionManager.hasPermission(Permissions.BROWSE, issue, user);
    if (!perm)
      return StructureError.ISSUE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
    if (!myConfiguration.isProjectEnabled(issue.getProjectObject()))
      return StructureError.PROJECT_NOT_ENABLED_FOR_STRUCTURE;
    if (checkEdit) {
      perm = myPermissionManager.hasPermission(Permissions.EDIT_ISSUE, issue, user);
      if (!perm)
        return StructureError.ISSUE_NOT_EDITABLE;
    }
    return null;
  }

  /**
   * On search failure each issue is checked one by one instead, so callers still see only issues
   * they can browse.
   */
  public Forest filterForestForCurrentUser(Forest f) {
    if (f == null) return null;
    try {
      // When nothing is hidden, the same forest instance is returned unfiltered.
      final Set<Long> invisibleIssues = getIssueSetNotVisibleForCurrentUser(f.getIssues());
      if (invisibleIssues.isEmpty())
        return f;
      return f.filter(new La<Long, Boolean>() {
        @Override
        public Boolean la(Long argument) {
          return !invisibleIssues.contains(argument);
        }
      });
    } catch (SearchException e) {
      logger.warn(this + ": cannot filter forest " + f + " for user " + getUser(), e);
      // The fallback uses getIssueError without the edit check, so it also drops issues from
      // projects not enabled for structure, as the scope clause does in the search path.
      return f.filter(new La<Long, Boolean>() {
        @Override
        public Boolean la(Long argument) {
          return getIssueError(argument, false) == null;
        }
      });
    }
  }


  /**
   * For each chunk it searches "id IN (chunk) AND scope" as the current user; every id the search
   * does not return goes into the result. A null or empty list gives an empty set without any
   * search.
   */
  public Set<Long> getIssueSetNotVisibleForCurrentUser(LongList issues) throws SearchException {
    if (issues == null || issues.isEmpty()) return Collections.emptySet();
    User user = getUser();
    Query scopeQuery = getConfigurationScopeQuery();
    // With no scope query, the search is restricted by id alone.
    Clause scopeClause = scopeQuery == null ? null : scopeQuery.getWhereClause();
    HashSet<Long> r = new HashSet<Long>();
    int issueCount = issues.size();
    for (int i = 0; i < issueCount;) {
      int len = Math.min(BULK_FILTER_CHUNK_SIZE, issueCount - i);
      List<Long> checkedIssues = issues.subList(i, i + len).toList();
      // The merge walk below needs the ids in ascending order to match the search results.
      Collections.sort(checkedIssues);
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder()
        .where().addNumberCondition("id", Operator.IN, checkedIssues);
      if (scopeClause != null)
        cb.and().addClause(scopeClause);
      Query q = cb.buildQuery();
      LongArray passed = Util.searchQuery(q, user);
      // Sorting and removing duplicates makes the search results ascending, as the walk requires.
      passed.sortUnique();
      // -1 here stands for no further passed id.
      long nextPassed = passed.isEmpty() ? -1 : passed.get(0);
      // both lists are sorted, so walk them in parallel
      for (int pi = 1, si = 0; si < len; si++) {
        Long id = checkedIssues.get(si);
        // Example: checked [5, 7, 9], passed [5, 9]. 5 matches and advances to 9, 7 differs and is
        // added, 9 matches and advances to -1, so the chunk adds {7}.
        if (id == null || id != nextPassed) {
          r.add(id);
        }
        else {
          nextPassed = pi < passed.size() ? passed.get(pi++) : -1;
        }
      }
      i += len;
    }
    return r;
  }

  public void requireLocalizedResource(String resourceKey) {
    requireResource(resourceKey);
    requireResourceLocalization(resourceKey);
  }

  public void requireResource(String resourceKey) {
    myWebResourceManager.requireResource(resourceKey);
  }

  /**
   * For locale en_US it tries key-en, key-US and key-en-US, plus key-en-US-variant when a variant
   * exists; each key is required only if present. A null locale requires no localization.
   */
  public void requireResourceLocalization(String resourceKey) {
    Locale locale = myAuthenticationContext.getLocale();
    if (locale != null) {
      char sep = LOCALIZED_SUFFIX_SEPARATOR;
      String l = locale.getLanguage();
      String c = locale.getCountry();
      String v = locale.getVariant();
      if (l.length() != 0) {
        requireResourceIfPresent(resourceKey + sep + l);
      }
      if (c.length() != 0) {
        // Skips the country-only key when it would be the same as the language key already tried.
        if (!c.equals(l)) {
          requireResourceIfPresent(resourceKey + sep + c);
        }
        requireResourceIfPresent(resourceKey + sep + l + sep + c);
      }
      if (v.length() != 0) {
        requireResourceIfPresent(resourceKey + sep + l + sep + c + sep + v);
      }
    }
  }

  /**
   * The two localized resources are always required; the third is required only if its module
   * exists.
   */
  public void requireWidgetResource() {
    requireLocalizedResource("jira.webresources:calendar");
    requireLocalizedResource("com.almworks.jira.structure:widget");
    requireResourceIfPresent("com.almworks.jira.structure:uservoice-link");
  }

  /**
   * Keys with no plugin module are ignored rather than passed to the web resource manager.
   */
  public void requireResourceIfPresent(String key) {
    ModuleDescriptor<?> module = myPluginAccessor.getPluginModule(key);
    if (module != null)
      myWebResourceManager.requireResource(key);
  }

  public boolean isStructureAvailableToCurrentUser() {
    return isStructureAvailableToUser(myAuthenticationContext.getLoggedInUser());
  }

  /**
   * Order of checks: with no enabled projects, even an admin is refused; an admin is then
   * accepted; others must match an enabled permission subject unless structure is enabled for
   * anyone; finally the user must be able to browse some project, or, when only picked projects
   * are enabled, some enabled project.
   */
  public boolean isStructureAvailableToUser(User user) {
    boolean enabledForAllProjects = myConfiguration.isEnabledForAllProjects();
    if (!enabledForAllProjects && myConfiguration.getPickedProjects().isEmpty())
      return false;
    if (isAdmin(user))
      return true;
    boolean enabledForAllUsers = myConfiguration.isEnabledForAnyone();
    if (!enabledForAllUsers) {
      boolean haveAcceptingSubject = false;
      for (PermissionSubject ps : myConfiguration.getEnabledPermissionSubjects()) {
        if (ps.matches(user)) {
          haveAcceptingSubject = true;
          break;
        }
      }
      if (!haveAcceptingSubject)
        return false;
    }
    if (enabledForAllProjects) {
      try {
        return myPermissionManager.hasProjects(Permissions.BROWSE, user);
      } catch (Exception e) {
        logger.error("wtf", e);
        return false;
      }
    }
    else {
      Collection<Project> projects = myPermissionManager.getProjectObjects(Permissions.BROWSE, user);
      if (projects != null && !projects.isEmpty()) {
        for (Project project : projects) {
          if (myConfiguration.isProjectEnabled(project))
            return true;
        }
      }
      return false;
    }
  }

  /**
   * Anonymous users and users without structure access are refused first; then structure creation
   * is allowed for anyone by configuration, for admins, or for users matching a creator permission
   * subject.
   */
  public boolean isCreateStructureAllowed(User user) {
    if (user == null || !isStructureAvailableToUser(user))
      return false;
    if (myConfiguration.isCreateEnabledForAnyone())
      return true;
    if (isAdmin(user))
      return true;
    for (PermissionSubject ps : myConfiguration.getCreatorPermissionSubjects()) {
      if (ps.matches(user))
        return true;
    }
    return false;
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

  public User getUser() {
    return myAuthenticationContext.getLoggedInUser();
  }

  public boolean isAuthenticated() {
    return myAuthenticationContext.getLoggedInUser() != null;
  }

  public boolean isAdmin() {
    return isAdmin(myAuthenticationContext.getLoggedInUser());
  }

  /**
   * A null user is never an admin.
   */
  public boolean isAdmin(User user) {
    return user != null && myPermissionManager.hasPermission(Permissions.ADMINISTER, user);
  }

  public StructureConfiguration getConfiguration() {
    return myConfiguration;
  }

  /**
   * Null means no project restriction, and callers then skip the scope clause. When no projects
   * are enabled, a non-null query is still returned, since null would lift the restriction
   * entirely.
   */
  public Query getConfigurationScopeQuery() {
    if (myConfiguration.isEnabledForAllProjects())
      return null;
    List<Project> projects = myConfiguration.getCurrentlyEnabledProjects();
    if (projects.isEmpty()) {
      // make a query that shows no issues
      return JqlQueryBuilder.newBuilder().where().project((long) Integer.MAX_VALUE).buildQuery();
    }
    // Ids of the currently enabled projects, taken from the configuration.
    Long[] pids = JiraFunc.PROJECT_ID.array(projects);
    return JqlQueryBuilder.newBuilder().where().project(pids).buildQuery();
  }

  /**
   * Membership is read from the groups UserUtil returns for the user's name; a null user or group
   * gives false.
   */
  public boolean isUserInGroup(User user, Group group) {
    if (user == null || group == null)
      return false;
    SortedSet<Group> groups = myUserUtil.getGroupsForUser(user.getName());
    return groups != null && groups.contains(group);
  }

  public <T> T instantiate(Class<T> clazz) {
    // The plugin's cached components are passed to JiraUtils.loadComponent with the class; the
    // cast to T is unchecked.
    return (T) JiraUtils.loadComponent(clazz, getComponentList());
  }

  public synchronized List<Object> getComponentList() {
    if (myComponentList != null) return myComponentList;
    ArrayList<Object> r = new ArrayList<Object>();
    Plugin plugin = ComponentManager.getInstance().getPluginAccessor().getPlugin("com.almworks.jira.structure");
    // The empty result is not cached, so a later call tries the lookup again.
    if (plugin == null)
      return Collections.emptyList();
    for (ModuleDescriptor<?> md : plugin.getModuleDescriptors()) {
      if (md instanceof ComponentModuleDescriptor) {
        try {
          Object component = md.getModule();
          if (component != null)
            r.add(component);
        } catch (Exception e) {
          logger.error("cannot get module from " + md, e);
        }
      }
    }
    myComponentList = Collections.unmodifiableList(r);
    return myComponentList;
  }

  /**
   * Returns the first component, in module descriptor order, that is an instance of the class, or
   * null if none is.
   */
  public <T> T getComponent(Class<T> clazz) {
    List<Object> components = getComponentList();
    for (Object component : components) {
      if (clazz.isInstance(component)) {
        return clazz.cast(component);
      }
    }
    return null;
  }

  /**
   * Admins get every group; other users get only groups they belong to, and a null user gets an
   * empty list. The result is always a new mutable list.
   */
  public List<Group> getAvailableGroups(User user) {
    List<Group> groups = new ArrayList<Group>(myUserManager.getGroups());
    if (!isAdmin(user)) {
      for (Iterator<Group> it = groups.iterator(); it.hasNext(); ) {
        if (!isUserInGroup(user, it.next())) {
          it.remove();
        }
      }
    }
    return groups;
  }

  public List<Group> getAvailableGroups() {
    return getAvailableGroups(getUser());
  }
}
