package com.almworks.jira.structure.api;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.structure.Structure;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.query.Query;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the host's services and to checks that the Structure plug-in makes often: the current user,
 * permissions, issue access, searches.
 */
public interface StructurePluginHelper {
  /**
   * Null when no issue is found; the id-taking getIssueError overloads hand that null on as the
   * issue.
   */
  @Nullable
  Issue getIssue(long issueId);

  /**
   * The form every default getIssueError overload below ends in.
   */
  StructureError getIssueError(Issue issue, boolean checkEdit, boolean checkProjectEnabledForStructure, ApplicationUser user);

  boolean isProjectStructuredForCurrentUser(Project project);

  void requireResource(@NotNull String resourceKey);

  void requireWidgetResource();

  void requireIssueShortcuts();

  boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user);

  @NotNull
  JiraAuthenticationContext getAuthenticationContext();

  @NotNull
  IssueManager getIssueManager();

  @NotNull
  PermissionManager getPermissionManager();

  @NotNull
  PluginAccessor getPluginAccessor();

  @NotNull
  ProjectManager getProjectManager();

  @NotNull
  ProjectRoleManager getProjectRoleManager();

  @NotNull
  UserManager getUserManager();

  /**
   * isAuthenticated treats a null result as an anonymous request.
   */
  ApplicationUser getUser();

  boolean isAdmin(ApplicationUser user);

  <T> T instantiate(@NotNull Class<T> clazz);

  @NotNull
  List<ProjectRole> getAvailableRoles();

  @NotNull
  List<Project> getStructureProjectsForCurrentUser();

  /**
   * Every project the current user can browse, whether or not Structure is enabled for it.
   */
  @NotNull
  List<Project> getProjectsForCurrentUser();

  void filterInvisibleProjects(@Nullable LongSizedIterable projects, @Nullable ApplicationUser user, boolean overrideSecurity, @NotNull LongCollector invisibleCollector);

  /**
   * Ids of the issues that the query finds, in no particular order.
   */
  @NotNull
  /** The query of the issues that structures may hold (the projects enabled for structures). */
  Query getConfigurationScopeQuery();

  LongArray searchQuery(@Nullable Query query) throws SearchException;

  @NotNull
  LongArray searchAndSortQuery(@Nullable Query query) throws SearchException;

  @NotNull
  LongArray searchAndSortQuery(@Nullable Query query, int limit) throws SearchException;

  void matchIssues(@Nullable LongList issues, @Nullable Query query, boolean collectMatching, @NotNull LongCollector collector) throws SearchException;

  void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, @NotNull LongCollector collector) throws SearchException;

  void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, @Nullable ApplicationUser user, boolean overrideSecurity, LongCollector collector) throws SearchException;

  /**
   * Structure here is the imported api.structure type, not the Structure of this package.
   */
  @NotNull
  Comparator<Structure> getStructureComparator(ApplicationUser user);

  @NotNull
  Collator getCollator(@Nullable ApplicationUser user);

  @NotNull
  I18nHelper getI18n(@Nullable ApplicationUser user);

  boolean isViewCreationAllowed(ApplicationUser user);

  boolean isViewSharingAllowed(ApplicationUser user);

  @NotNull
  JqlStringSupport getJqlStringSupport();

  @NotNull
  JqlQueryParser getJqlQueryParser();

  @NotNull
  SearchService getSearchService();

  @NotNull
  MessageSet validateQuery(ApplicationUser user, Query query);

  @NotNull
  JqlOperandResolver getJqlOperandResolver();

  @NotNull
  SearchRequestManager getSearchRequestManager();

  @NotNull
  GlobalPermissionManager getGlobalPermissionManager();

  @NotNull
  TimeTrackingConfiguration getTimeTrackingConfiguration();

  @NotNull
  UserPreferencesManager getUserPreferencesManager();

  @NotNull
  CustomFieldManager getCustomFieldManager();

  boolean isIssueEditable(Issue issue, ApplicationUser user);

  boolean hasPermission(@NotNull GlobalPermissionKey permission, ApplicationUser user);

  boolean hasPermission(@NotNull ProjectPermissionKey permission, Issue issue, ApplicationUser user);

  boolean hasPermission(@NotNull ProjectPermissionKey permission, Project project, ApplicationUser user);

  @NotNull
  Locale getLocale();

  boolean isStructureLocked();

  /**
   * Fully qualified because this package has its own StructureConfiguration type, which
   * StructureServices returns.
   */
  @NotNull
  com.almworks.jira.structure.api.settings.StructureConfiguration getConfiguration();

  @NotNull
  com.almworks.jira.structure.api.cache.StructureCacheHelper getCacheHelper();

  /** Groups the user may pick (in permission rules and the like). */
  @NotNull
  List<Group> getAvailableGroups(@Nullable ApplicationUser user);

  // ---- derived from the methods above

  @NotNull
  default List<Group> getAvailableGroupsForCurrentUser() {
    return getAvailableGroups(getUser());
  }

  @NotNull
  default I18nHelper getI18n() {
    return getI18n(getUser());
  }

  default boolean isAuthenticated() {
    // Anonymous requests give no user, so this is false for them.
    return getUser() != null;
  }

  default boolean isAdmin() {
    // The current user may be null, so isAdmin(user) has to answer for an anonymous caller.
    return isAdmin(getUser());
  }

  default boolean isStructureAvailableToCurrentUser() {
    // Each permission check below is isAllowed with a fixed CoreAppPermissions value; a null user
    // is passed to isAllowed as it is.
    return isAllowed(CoreAppPermissions.USE, getUser());
  }

  default boolean isStructureAvailableToUser(@Nullable ApplicationUser user) {
    return isAllowed(CoreAppPermissions.USE, user);
  }

  default boolean isCreateStructureAllowed(@Nullable ApplicationUser user) {
    return isAllowed(CoreAppPermissions.CREATE_STRUCTURE, user);
  }

  default boolean isSynchronizationAllowed(@Nullable ApplicationUser user) {
    return isAllowed(CoreAppPermissions.SYNCHRONIZATION, user);
  }

  default boolean isManageGlobalSavedColumnsAllowed(@Nullable ApplicationUser user) {
    return isAllowed(CoreAppPermissions.MANAGE_GLOBAL_SAVED_COLUMNS, user);
  }

  /**
   * Error for the issue seen by the current user (the user of the Structure auth context: a job runs as its
   * submitter), checking that its project is enabled for Structure.
   */
  @Nullable
  default StructureError getIssueError(@Nullable Issue issue, boolean checkEdit) {
    // StructureAuth here is the imported api.auth class, not the StructureAuth of this package.
    return getIssueError(issue, checkEdit, true, StructureAuth.getUser());
  }

  @Nullable
  default StructureError getIssueError(@Nullable Issue issue, boolean checkEdit, boolean checkProjectEnabledForStructure) {
    return getIssueError(issue, checkEdit, checkProjectEnabledForStructure, StructureAuth.getUser());
  }

  @Nullable
  default StructureError getIssueError(@Nullable Long issueId, boolean checkEdit) {
    // Unlike the Issue forms above, this takes getUser() rather than the Structure auth user, so
    // inside a job the two forms may check different users.
    return getIssueError(issueId, checkEdit, getUser());
  }

  @Nullable
  default StructureError getIssueError(@Nullable Long issueId, boolean checkEdit, @Nullable ApplicationUser user) {
    // A null id and an id with no issue both reach the check as a null issue; this path always
    // checks that the project is enabled for Structure.
    return getIssueError(issueId == null ? null : getIssue(issueId), checkEdit, true, user);
  }
}
