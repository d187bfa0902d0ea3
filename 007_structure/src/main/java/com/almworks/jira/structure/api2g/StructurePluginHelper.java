package com.almworks.jira.structure.api2g;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.session.SessionSearchObjectManagerFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.query.Query;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The 2G plugin's services for its components and REST resources: the current user and their rights, the host's
 * managers, issue searches, web resources. Its members are what its implementation
 * ({@code services.StructurePluginHelperInternal}) offers and callers use.
 */
public interface StructurePluginHelper {
  // issues

  @Nullable
  MutableIssue getIssue(long issueId);

  /**
   * @return the reason why the current user cannot see (or, with {@code checkEdit}, edit) the issue, or null if they can
   */
  StructureError getIssueError(Long issue, boolean checkEdit);

  /**
   * Takes the issue itself rather than its ID.
   */
  StructureError getIssueError(Issue issue, boolean checkEdit);

  StructureError getIssueError2(Issue issue, boolean checkEdit);

  boolean isIssueEditable(Issue issue, User user);

  // access

  boolean isProjectStructuredForCurrentUser(Project project);

  boolean isStructureAvailableToCurrentUser();

  boolean isStructureAvailableToUser(ApplicationUser user);

  boolean isCreateStructureAllowed(ApplicationUser user);

  boolean isCreateStructureAllowed(User user);

  boolean isSynchronizationAllowed(User user);

  boolean isSynchronizationAllowed(ApplicationUser user);

  boolean isAutomationAccessAllowed(ApplicationUser user);

  /**
   * The User forms of view creation and sharing are deprecated; the ApplicationUser forms below
   * sit beside them.
   */
  @Deprecated
  Boolean isViewCreationAllowed(User user);

  @Deprecated
  Boolean isViewSharingAllowed(User user);

  Boolean isViewCreationAllowed(ApplicationUser user);

  Boolean isViewSharingAllowed(ApplicationUser user);

  boolean hasPermission(int permissionsId, User user);

  boolean hasPermission(int permissionsId, Issue issue, User user);

  boolean hasPermission(int permissionsId, Project project, User user);

  boolean isStructureLocked();

  // the current user

  ApplicationUser getApplicationUser();

  /**
   * Deprecated; getApplicationUser() gives the current user as ApplicationUser.
   */
  @Deprecated
  User getUser();

  boolean isAuthenticated();

  boolean isAdmin();

  /**
   * Deprecated; the ApplicationUser form follows.
   */
  @Deprecated
  boolean isAdmin(User user);

  boolean isAdmin(ApplicationUser user);

  List<Group> getAvailableGroups(User user);

  List<Group> getAvailableGroupsForCurrentUser();

  List<ProjectRole> getAvailableRoles();

  List<Project> getStructureProjectsForCurrentUser();

  void filterInvisibleProjects(LongSizedIterable projects, ApplicationUser user, boolean overrideSecurity, LongCollector invisibleCollector);

  // web resources

  void requireResource(String resourceKey);

  void requireWidgetResource();

  void requireQuickEditResources();

  // searches

  LongArray searchAndSortQuery(Query query) throws SearchException;

  LongArray searchAndSortQuery(Query query, int limit) throws SearchException;

  void matchIssues(LongList issues, Query query, boolean collectMatching, LongCollector collector) throws SearchException;

  /**
   * issuesSorted and query may be null here, while matchIssues takes neither as nullable.
   */
  void matchIssuesSorted(@Nullable LongList issuesSorted, User user, @Nullable Query query, boolean collectMatching,
    boolean overrideSecurity, LongCollector collector) throws SearchException;

  /**
   * Here the ApplicationUser form is the deprecated one, unlike the other pairs of User and
   * ApplicationUser forms in this interface.
   */
  @Deprecated
  void matchIssuesSorted(@Nullable LongList issuesSorted, ApplicationUser user, @Nullable Query query, boolean collectMatching,
    boolean overrideSecurity, LongCollector collector) throws SearchException;

  /**
   * This form takes no user; issuesSorted and query may be null.
   */
  void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, LongCollector collector)
    throws SearchException;

  MessageSet validateQuery(User user, Query query);

  Query getConfigurationScopeQuery();

  // configuration, language, caches

  StructureConfiguration getConfiguration();

  Comparator<Structure> getStructureComparator(ApplicationUser user);

  /**
   * Collators are given for either user type, and the user may be null.
   */
  Collator getCollator(@Nullable User user);

  Collator getCollator(@Nullable ApplicationUser user);

  /**
   * Deprecated; getI18n() returns the same type.
   */
  @Deprecated
  I18nHelper getI18nHelper();

  I18nHelper getI18n();

  /**
   * The user may be null.
   */
  I18nHelper getI18n(@Nullable User user);

  Locale getLocale();

  <T> T instantiate(Class<T> clazz);

  void clearAllCachesOnAllNodes();

  void clearCurrentUserCaches();

  // host services

  WebResourceManager getWebResourceManager();

  JiraAuthenticationContext getAuthenticationContext();

  IssueManager getIssueManager();

  PermissionManager getPermissionManager();

  PluginAccessor getPluginAccessor();

  PluginEventManager getEventManager();

  ProjectManager getProjectManager();

  ProjectRoleManager getProjectRoleManager();

  UserManager getUserManager();

  JqlStringSupport getJqlStringSupport();

  JqlQueryParser getJqlQueryParser();

  SearchService getSearchService();

  SessionSearchObjectManagerFactory getSessionSearchObjectManagerFactory();

  JqlOperandResolver getJqlOperandResolver();

  SearchRequestManager getSearchRequestManager();

  GlobalPermissionManager getGlobalPermissionManager();

  TimeTrackingConfiguration getTimeTrackingConfiguration();

  UserPreferencesManager getUserPreferencesManager();

  CustomFieldManager getCustomFieldManager();
}
