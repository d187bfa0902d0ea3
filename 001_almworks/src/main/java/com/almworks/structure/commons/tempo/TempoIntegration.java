/*
 * Reaches Tempo's accounts, teams, timesheets and planning plugins from Structure through
 * reflection, so none of Tempo's classes are needed when this code is compiled. Each public
 * operation runs a callback inside OsgiHacks.withApplicationContext for one plugin key, which
 * supplies that plugin's Spring ApplicationContext and OSGi Bundle. getTempoBean loads a Tempo
 * class by name from the bundle and fetches its bean, CommonHacks.callMethod invokes methods by
 * name, and the *ToLocal helpers copy the results into the local TempoAccount, TempoTeam and
 * TempoTeamRole types. Failures are caught, logged with the plugin's version, and turned into a
 * fallback value (TempoAccount.NULL, null, an empty list or result) or into messages in an
 * ErrorCollection. Apart from the injected collaborators and one flag read at construction,
 * instances hold no state.
 */
package com.almworks.structure.commons.tempo;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.IntegrationUtils;
import com.almworks.structure.commons.util.OsgiHacks;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.query.operator.Operator;

import java.lang.reflect.Method;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * This class supports different versions of Tempo plugin,<br>
 * accessing its services via reflection.
 */
public class TempoIntegration {
  public static final Logger logger = LoggerFactory.getLogger(TempoIntegration.class);
  /**
   * Every warning below goes through this wrapper and passes a key first, such as "tempo-error" or
   * "class:" plus a class name, so that different problems are reported under different keys.
   */
  public static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Plugin keys are passed to PluginAccessor.getPlugin for availability checks and to
   * OsgiHacks.withApplicationContext to pick which plugin's bundle and context a callback gets.
   */
  public static final String TEMPO_ACCOUNTS_PLUGIN_KEY = "com.tempoplugin.tempo-accounts";
  public static final String TEMPO_TEAMS_PLUGIN_KEY = "com.tempoplugin.tempo-teams";
  /**
   * Fully qualified names of Tempo types, loaded at run time from the matching plugin bundle by
   * getTempoBean or Bundle.loadClass.
   */
  public static final String ACCOUNT_SERVICE_CLASS = "com.tempoplugin.accounts.account.api.AccountService";
  public static final String ACCOUNT_LINKS_SERVICE_CLASS = "com.tempoplugin.accounts.link.api.AccountLinkService";
  /**
   * A nested enum has to be named in binary form, with '$' between outer and inner class, for
   * Bundle.loadClass to find it; getProjectLinks reads its PROJECT constant.
   */
  public static final String ACCOUNT_LINKS_SCOPE_CLASS = "com.tempoplugin.accounts.link.api.AccountLink$ScopeType";
  public static final String ACCOUNT_CUSTOMFIELD_SERVICE_CLASS = "com.tempoplugin.accounts.customfield.api.AccountsCustomFieldService";
  public static final String TEAM_SERVICE_CLASS = "com.tempoplugin.team.api.TeamService";
  public static final String TEAM_MANAGER_CLASS = "com.tempoplugin.team.api.TeamManager";
  /**
   * Custom field type keys compared against CustomFieldType.getKey(); isTeamCustomField uses the
   * team key.
   */
  public static final String ACCOUNT_FIELD_TYPE_KEY = "com.tempoplugin.tempo-accounts:accounts.customfield";
  public static final String TEAM_FIELD_TYPE_KEY = "com.tempoplugin.tempo-teams:team.customfield";
  public static final String TEAM_ROLE_FIELD_TYPE_KEY = "com.tempoplugin.tempo-teams:team.role.customfield";
  public static final String TEMPO_USER_CLASS = "com.tempoplugin.platform.api.user.TempoUser";
  public static final String JIRA_TEMPO_USER_CLASS = "com.tempoplugin.platform.jira.user.JiraTempoUser";
  public static final String TEAM_VISIBILITY_SERVICE_CLASS = "com.tempoplugin.team.service.visibility.TeamVisibilityService";
  public static final String TEMPO_TIMESHEETS_PLUGIN_KEY = "is.origo.jira.tempo-plugin";
  public static final String TEMPO_PLANNING_API_PLUGIN_KEY = "com.tempoplugin.tempo-plan-core";
  public static final String TEMPO_ACCOUNT_WORK_ATTRIBUTE_ID = "ACCOUNT";
  /**
   * Event class names for callers that receive Tempo events as plain Objects; getWorkAttributeId
   * asserts that its argument is of the first one.
   */
  public static final String WORK_ATTRIBUTE_DELETED_EVENT_CLASS = "com.tempoplugin.workattribute.api.event.WorkAttributeDeletedEvent";
  public static final String PERMISSION_GROUP_CHANGED_EVENT_CLASS = "com.tempoplugin.pgp.event.PermissionGroupChanged";
  public static final String ALLOCATION_EVENT_CLASS = "com.tempoplugin.planner.api.event.AllocationEvent";
  public static final String MEMBERSHIP_UPDATE_EVENT_CLASS ="com.tempoplugin.team.api.event.MembershipUpdateEvent";

  public static final String ANY_TEMPO_TEAM_PERMISSION_ID = "*";
  /**
   * Private class names for the worklog, billable-seconds, access, plan search and team search
   * services and their parameter beans, all resolved inside the bundle of the plugin a method
   * works with.
   */
  private static final String WORKLOGSEARCHSERVICE_CLASS = "com.tempoplugin.worklog.v4.services.search.WorklogSearchService";
  private static final String SEARCHPARAMSMAPPER_CLASS = "com.tempoplugin.worklog.v4.rest.SearchParamsMapper";
  private static final String SEARCHPARAMSBEAN_CLASS = "com.tempoplugin.worklog.v4.rest.SearchParamsBean";
  private static final String BILLABLESECONDSSERVICE_CLASS = "com.tempoplugin.worklog.v4.services.billable.BillableSecondsService";
  private static final String TEMPOWORKLOG_CLASS = "com.tempoplugin.worklog.v4.model.TempoWorklog";
  private static final String TEMPOACCESSSERVICE_CLASS = "com.tempoplugin.core.permission.api.TempoAccessService";
  private static final String PLANSEARCHBEAN_CLASS = "com.tempoplugin.jira.plan.core.rest.api.PlanSearchBean";
  private static final String PLANSEARCHPARAMSMAPPER_CLASS = "com.tempoplugin.jira.plan.core.rest.mapper.PlanSearchParamsMapper";
  private static final String PLANSEARCHSERVICE_CLASS = "com.tempoplugin.jira.plan.core.search.api.PlanSearchService";
  private static final String TEAMSEARCHSERVICE_CLASS = "com.tempoplugin.team.api.search.TeamSearchService";
  private static final String TEAMSEARCHPARAMS_CLASS = "com.tempoplugin.team.search.model.TeamSearchParams";

  /**
   * Read once per instance from a dark feature that defaults to false, so archived accounts are
   * left out of searchAccounts unless the feature is switched on.
   */
  private final boolean SKIP_ARCHIVED_ACCOUNTS = !DarkFeatures.getBoolean("structure.tempo.showArchivedAccounts", false);

  private final PluginAccessor myPluginAccessor;
  private final StructurePluginHelper myPluginHelper;
  private final BundleContext myBundleContext;
  private final ApplicationProperties myApplicationProperties;

  /**
   * Only stores collaborators; no Tempo class or bean is looked up until a method is called.
   */
  public TempoIntegration(PluginAccessor pluginAccessor, StructurePluginHelper pluginHelper, BundleContext bundleContext,
      ApplicationProperties applicationProperties) {
    myPluginAccessor = pluginAccessor;
    myPluginHelper = pluginHelper;
    myBundleContext = bundleContext;
    myApplicationProperties = applicationProperties;
  }

  /**
   * Available means installed (getPlugin returned a plugin) and in the ENABLED state; a disabled
   * or missing plugin yields false.
   */
  public boolean isAccountsPluginAvailable() {
    Plugin tempoAccounts = getTempoAccountsPlugin();
    return tempoAccounts != null && tempoAccounts.getPluginState() == PluginState.ENABLED;
  }

  public boolean isTeamsPluginAvailable() {
    Plugin tempoTeamsPlugin = getTempoTeamsPlugin();
    return tempoTeamsPlugin != null && tempoTeamsPlugin.getPluginState() == PluginState.ENABLED;
  }

  /**
   * Besides the plugin state this asks Tempo whether the current user has timesheets access, so it
   * makes a reflective call and can log a warning; any failure in that check counts as no access.
   */
  public boolean isTimesheetsPluginAvailable() {
    Plugin tempoTimesheetPlugin = getTempoTimesheetsPlugin();
    return tempoTimesheetPlugin != null && tempoTimesheetPlugin.getPluginState() == PluginState.ENABLED && loggedUserHasTimesheetsAccess();
  }

  public boolean isPlanningAPIPluginAvailable() {
    Plugin tempoPlanningAPIPlugin = getTempoPlanningAPIPlugin();
    return tempoPlanningAPIPlugin != null && tempoPlanningAPIPlugin.getPluginState() == PluginState.ENABLED && loggedUserHasPlannerAccess();
  }

  /**
   * Asks Tempo Timesheets' access service via its no-argument hasTimesheetsAccess method; the
   * message supplier runs only if the check fails.
   */
  private boolean loggedUserHasTimesheetsAccess() {
    return loggedUserHasPluginAccess(TEMPO_TIMESHEETS_PLUGIN_KEY, "hasTimesheetsAccess", () -> "Error getting timesheets access rights, " + timesheetsVersionMsg());
  }

  /**
   * Same check against the planning plugin through hasPlannerAccess.
   */
  private boolean loggedUserHasPlannerAccess() {
    return loggedUserHasPluginAccess(TEMPO_PLANNING_API_PLUGIN_KEY, "hasPlannerAccess", () -> "Error getting planner access rights, " + planningAPIVersionMsg());
  }

  /**
   * Looks up TempoAccessService in the given plugin's context and calls the named no-argument
   * method on it, casting the result to Boolean. Unboxing happens inside the try, so a null
   * result, a missing bean or any reflective error all end in a warning and false. The Supplier
   * keeps the version lookup for the message off the normal path.
   */
  private boolean loggedUserHasPluginAccess(
          @NotNull String pluginKey,
          @NotNull String methodName,
          @NotNull Supplier<String> errorMsg
  ) {
    try {
      return OsgiHacks.withApplicationContext(myBundleContext, pluginKey, (applicationContext, bundle) -> {
        Object tempoAccessServiceBean = getTempoBean(applicationContext, bundle, null, TEMPOACCESSSERVICE_CLASS, this::accountsVersionMsg);
        return (Boolean) CommonHacks.callMethod(tempoAccessServiceBean, methodName);
      });
    } catch (Exception e){
      considerateLogger.warn("tempo-error", errorMsg.get(), e);
      return false;
    }
  }

  /**
   * Each getter returns null when the plugin with that key is not installed; the version messages
   * below pass that possibly null plugin straight to IntegrationUtils.getVersion.
   */
  @Nullable
  private Plugin getTempoAccountsPlugin() {
    return myPluginAccessor.getPlugin(TEMPO_ACCOUNTS_PLUGIN_KEY);
  }

  @Nullable
  private Plugin getTempoTeamsPlugin() {
    return myPluginAccessor.getPlugin(TEMPO_TEAMS_PLUGIN_KEY);
  }

  @Nullable
  private Plugin getTempoTimesheetsPlugin() {
    return myPluginAccessor.getPlugin(TEMPO_TIMESHEETS_PLUGIN_KEY);
  }

  @Nullable
  private Plugin getTempoPlanningAPIPlugin() {
    return myPluginAccessor.getPlugin(TEMPO_PLANNING_API_PLUGIN_KEY);
  }

  /**
   * Version strings are appended to every warning so that logs show which Tempo build the
   * reflective calls failed against.
   */
  private String accountsVersionMsg() {
    return "Tempo Accounts version: " + IntegrationUtils.getVersion(getTempoAccountsPlugin());
  }

  private String teamsVersionMsg() {
    return "Tempo Teams version: " + IntegrationUtils.getVersion(getTempoTeamsPlugin());
  }

  private String timesheetsVersionMsg() {
    return "Tempo Timesheets version: " + IntegrationUtils.getVersion(getTempoTimesheetsPlugin());
  }

  private String planningAPIVersionMsg() {
    return "Tempo Plannning API version: " + IntegrationUtils.getVersion(getTempoPlanningAPIPlugin());
  }

  /**
   * Never returns null: a null account from Tempo and any failure both become TempoAccount.NULL.
   * LinkageError is caught too, because classes loaded from another bundle can differ from the
   * expected shape and fail with errors such as NoSuchMethodError rather than exceptions.
   */
  @NotNull
  public TempoAccount getAccountByIssueId(long issueId) {
    try {
      TempoAccount account = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY, (applicationContext, bundle) -> {
        return getAccountByIssueId0(applicationContext, bundle, issueId);
      });
      return account == null ? TempoAccount.NULL : account;
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Account by issue, " + accountsVersionMsg());
      return TempoAccount.NULL;
    }
  }

  /**
   * Returns null when the team is not found, when no team bean can be obtained, or when the Tempo
   * call fails.
   */
  @Nullable
  public TempoTeam getTeamById(int teamId) {
    try {
      return OsgiHacks.withApplicationContext(myBundleContext, TEMPO_TEAMS_PLUGIN_KEY, (applicationContext, bundle) -> {
        return getTeamById0(applicationContext, bundle, teamId);
      });
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Team by id, " + teamsVersionMsg());
      return null;
    }
  }

  /**
   * Matches only the team field type key, not the team role field type.
   */
  public static boolean isTeamCustomField(@NotNull CustomFieldType<?, ?> cft) {
    return TEAM_FIELD_TYPE_KEY.equals(cft.getKey());
  }

  /**
   * Gives an empty list when the user is null, when Tempo cannot be reached, or when any call
   * fails.
   */
  @NotNull
  public List<TempoTeam> getTeamsUserCanSee(@Nullable ApplicationUser applicationUser) {
    try {
      return OsgiHacks.withApplicationContext(myBundleContext, TEMPO_TEAMS_PLUGIN_KEY, (applicationContext, bundle) -> getTeamsUserCanSee0(applicationContext, bundle, applicationUser));
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Team by id, " + teamsVersionMsg());
      return Collections.emptyList();
    }
  }

  /**
   * Checks bundle, context and user in that order and returns an empty list at the first missing
   * one. The Jira user is wrapped in Tempo's JiraTempoUser, and the TempoUser interface loaded
   * from the same bundle is given as the parameter type so that getTeamsUserCanSee is found by its
   * declared signature.
   */
  @NotNull
  private List<TempoTeam> getTeamsUserCanSee0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, @Nullable ApplicationUser applicationUser) throws Exception {
    if (bundle == null) {
      considerateLogger.warn("tempo-no-bundle", "Cannot obtain Tempo Bundle, " + teamsVersionMsg());
      return Collections.emptyList();
    }
    if (applicationContext == null) {
      considerateLogger.warn("tempo-no-app-context", "Cannot obtain Tempo Teams ApplicationContext, " + teamsVersionMsg());
      return Collections.emptyList();
    }
    if (applicationUser == null) {
      considerateLogger.warn("tempo-error", "Tempo User can't be null" + teamsVersionMsg());
      return Collections.emptyList();
    }
    Class<?> tempoUser = bundle.loadClass(TEMPO_USER_CLASS);
    // Resolves TeamVisibilityService from the teams plugin context; a null bean leads to the empty
    // list at the end.
    Object teamServiceBean = getTempoBean(applicationContext, bundle, null, TEAM_VISIBILITY_SERVICE_CLASS, this::accountsVersionMsg);

    if (teamServiceBean != null) {
      // Arguments are passed as type and value pairs, as elsewhere in this class; cast only checks
      // that the JiraTempoUser instance really implements TempoUser from this bundle, and a null
      // from toTempoUser passes through.
      Collection<?> teams = (Collection<?>) CommonHacks.callMethod(teamServiceBean, "getTeamsUserCanSee", tempoUser, tempoUser.cast(toTempoUser(bundle, applicationUser)));
      // Each team is converted on its own, so one team that cannot be read is logged and dropped
      // by the null filter while the others are still returned.
      return teams.stream()
          .map(team -> {
            try {
              return teamToLocal(team);
            } catch (Exception e) {
              considerateLogger.warn("tempo-error", "Can't convert Tempo Team to Local Tempo Team " + teamsVersionMsg(), e);
              return null;
            }
          })
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * Builds Tempo's user object through its public constructor taking an ApplicationUser; any
   * reflective failure is logged and gives null.
   */
  @Nullable
  private Object toTempoUser(@NotNull Bundle bundle, @NotNull ApplicationUser applicationUser) {
    try {
      Class<?> jiraTempoUser = bundle.loadClass(JIRA_TEMPO_USER_CLASS);
      return jiraTempoUser.getConstructor(ApplicationUser.class).newInstance(applicationUser);
    } catch (Exception e) {
      considerateLogger.warn("tempo-error", "Error converting a Jira user to Tempo user " + teamsVersionMsg(), e);
      return null;
    }
  }

  /**
   * A String value is read as a team id, for example "42" leads to getTeamById(42); when ivn gives
   * null for the string, the result is null. Any other value is treated as a Tempo team object and
   * read through getId and getName, and a null value gives null.
   */
  @Nullable
  public TempoTeam getTeamFromCustomFieldValue(Object value) {
    if (value instanceof String) {
      Integer teamId = StructureUtil.ivn((String) value);
      return teamId == null ? null : getTeamById(teamId);
    }

    try {
      return teamToLocal(value);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting id and name from Tempo Team, " + teamsVersionMsg());
      return null;
    }
  }

  /**
   * Returns null when the role is missing, when TeamService cannot be obtained, or on any failure.
   */
  public TempoTeamRole getTeamRoleById(int roleId) {
    try {
      return OsgiHacks.withApplicationContext(myBundleContext, TEMPO_TEAMS_PLUGIN_KEY, (applicationContext, bundle) -> {
        return getTeamRoleById0(applicationContext, bundle, roleId);
      });
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Team by id, " + teamsVersionMsg());
      return null;
    }
  }

  /**
   * TeamService wraps its answer in a ServiceOutcome; validate unwraps it and teamRoleToLocal
   * turns a null value into a null role.
   */
  private TempoTeamRole getTeamRoleById0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, int roleId) throws Exception {
    Object teamServiceBean = getTempoBean(applicationContext, bundle, null, TEAM_SERVICE_CLASS, this::accountsVersionMsg);
    if (teamServiceBean == null) {
      return null;
    }
    return teamRoleToLocal(validate((ServiceOutcome) CommonHacks.callMethod(teamServiceBean, "getTeamRole", int.class, roleId)));
  }

  /**
   * Reads id and name reflectively from Tempo's role object; a null input gives null rather than
   * an error.
   */
  private TempoTeamRole teamRoleToLocal(Object tempoTeamRole) throws Exception {
    if (tempoTeamRole == null) {
      return null;
    }
    Integer id = (Integer) CommonHacks.callMethod(tempoTeamRole, "getId");
    String name = (String) CommonHacks.callMethod(tempoTeamRole, "getName");
    return new TempoTeamRole(id, name);
  }

  /**
   * Copies every element of an Iterable of Tempo roles; a null argument gives an empty collection,
   * and elements are converted one by one with teamRoleToLocal.
   */
  @NotNull
  private Collection<TempoTeamRole> teamRolesToLocal(@Nullable Object tempoTeamRoles) throws Exception {
    if (tempoTeamRoles == null) {
      return Collections.emptyList();
    }
    ArrayList<TempoTeamRole> localTempoTeamRoles = new ArrayList<>();
    for (Object tempoTeamRole : (Iterable<?>) tempoTeamRoles) {
      localTempoTeamRoles.add(teamRoleToLocal(tempoTeamRole));
    }

    return localTempoTeamRoles;
  }

  /**
   * Tries TeamManager first, whose getTeam returns the team directly, and falls back to
   * TeamService, whose getTeam returns a ServiceOutcome. When TeamManager's class or bean cannot
   * be obtained, getTempoBean logs a warning before the fallback runs; if Spring throws while
   * looking the bean up, the exception skips the fallback and reaches the caller's catch.
   */
  private TempoTeam getTeamById0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, int teamId) throws Exception {
    Object teamManagerBean = getTempoBean(applicationContext, bundle, null, TEAM_MANAGER_CLASS, this::accountsVersionMsg);
    if (teamManagerBean != null) {
      return teamToLocal(CommonHacks.callMethod(teamManagerBean, "getTeam", int.class, teamId));
    }
    Object teamServiceBean = getTempoBean(applicationContext, bundle, null, TEAM_SERVICE_CLASS, this::accountsVersionMsg);
    if (teamServiceBean != null) {
      return teamToLocal(validate((ServiceOutcome) CommonHacks.callMethod(teamServiceBean, "getTeam", int.class, teamId)));
    }
    return null;
  }

  /**
   * A null team gives null; otherwise id and name are read through getId and getName.
   */
  private TempoTeam teamToLocal(Object tempoTeam) throws Exception {
    if (tempoTeam == null) {
      return null;
    }
    Integer id = (Integer) CommonHacks.callMethod(tempoTeam, "getId");
    String name = (String) CommonHacks.callMethod(tempoTeam, "getName");
    return new TempoTeam(id, name);
  }

  /**
   * Asks AccountService for the account currently set on the issue; an outcome without a value
   * becomes TempoAccount.NULL in accountToLocal.
   */
  private TempoAccount getAccountByIssueId0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, long issueId) throws Exception {
    Object accountServiceBean = getTempoBean(applicationContext, bundle, null, ACCOUNT_SERVICE_CLASS, this::accountsVersionMsg);
    if (accountServiceBean == null) {
      return TempoAccount.NULL;
    }
    return accountToLocal(validate((ServiceOutcome) CommonHacks.callMethod(accountServiceBean, "getCurrentAccountForIssue", long.class, issueId)));
  }

  /**
   * The lambda returns Tempo's raw account object, and conversion happens outside it but still
   * inside the try, so a failed conversion also yields TempoAccount.NULL.
   */
  @NotNull
  public TempoAccount getAccount(int accountId) {
    try {
      Object account = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY, (applicationContext, bundle) -> {
        return getAccount(applicationContext, bundle, accountId);
      });
      return accountToLocal(account);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Account, " + accountsVersionMsg());
      return TempoAccount.NULL;
    }
  }

  /**
   * Builds the account filter with Jira's JQL builder and renders it to a string that is sent to
   * Tempo as its query language. With archived accounts skipped and ids {"5", "7"} the clause
   * reads roughly status in (OPEN, CLOSED) AND id in (5, 7); with no ids only the status condition
   * is kept. The free-text query and the limit go to Tempo unchanged, and the total comes from
   * Tempo's getTotalRecords, so it can be larger than the list returned.
   */
  @NotNull
  public TempoSearchResult<TempoAccount> searchAccounts(@Nullable String query, @Nullable Integer limit, @NotNull String[] ids) {
    try {
      JqlClauseBuilder tqlQuery = JqlQueryBuilder.newBuilder().where();
      String[] statuses = SKIP_ARCHIVED_ACCOUNTS ?
          new String[]{TempoAccount.Status.OPEN.name(), TempoAccount.Status.CLOSED.name()} :
          new String[]{TempoAccount.Status.OPEN.name(), TempoAccount.Status.CLOSED.name(), TempoAccount.Status.ARCHIVED.name()};
      tqlQuery.addStringCondition("status", Operator.IN, statuses);
      if (ids.length > 0) {
        tqlQuery.and().addStringCondition("id", Operator.IN, ids);
      }

      String tqlQueryStr = myPluginHelper.getJqlStringSupport().generateJqlString(tqlQuery.endWhere().buildQuery().getWhereClause());
      Object accountSearchModel = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY, (context, bundle) -> {
        return searchAccounts(context, bundle, tqlQueryStr, query, limit);
      });
      Collection<TempoAccount> accounts = accountsToLocal(CommonHacks.callMethod(accountSearchModel, "getAccounts"));
      int total = (Integer) CommonHacks.callMethod(accountSearchModel, "getTotalRecords");
      return new TempoSearchResult<>(new ArrayList<>(accounts), total);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Account, " + accountsVersionMsg());
      return new TempoSearchResult<>(Collections.emptyList(), 0);
    }
  }

  /**
   * Null or zero means no limit from the caller and uses Jira's jira.search.stable.max.results; a
   * larger value is capped to that property. If the property is 1000, limit 50 gives 50, limit
   * 5000 gives 1000, and null gives 1000. A non-numeric property makes parseInt throw, which the
   * calling search catches.
   */
  private int getSearchLimit(@Nullable Integer limit) {
    int searchLimit = limit != null ? limit : 0;
    int defaultMaxResults = Integer.parseInt(myApplicationProperties.getDefaultBackedString("jira.search.stable.max.results"));
    if (searchLimit == 0 || searchLimit > defaultMaxResults) {
      searchLimit = defaultMaxResults;
    }
    return searchLimit;
  }

  /**
   * Tempo applies the text query; id filtering and the limit are applied locally on the converted
   * teams. The total is counted after the id filter but before the limit, so 30 matching teams
   * with limit 10 give 10 teams and a total of 30. A non-numeric id makes Integer.valueOf throw,
   * which is caught and gives an empty result.
   */
  @NotNull
  public TempoSearchResult<TempoTeam> searchTeams(@Nullable String query, @NotNull String[] ids, @Nullable Integer limit) {
    try {
      Object teams = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_TEAMS_PLUGIN_KEY, (context, bundle) -> {
        return searchTeams(context, bundle, query);
      });
      Collection<TempoTeam> localTeams = teamsToLocal(teams);
      if (localTeams.isEmpty()) {
        return new TempoSearchResult<>(Collections.emptyList(), 0);
      }

      if (ids.length > 0) {
        Set<Integer> idsList = Arrays.stream(ids).map(Integer::valueOf)
                .collect(Collectors.toSet());
        localTeams  = localTeams.stream().filter(t -> idsList.contains(t.getId()))
                .collect(Collectors.toList());
      }

      int total = localTeams.size();
      int searchLimit = getSearchLimit(limit);
      if (total > searchLimit) {
        localTeams = localTeams.stream().limit(searchLimit).collect(Collectors.toList());
      }

      return new TempoSearchResult<>(localTeams, total);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Team, " + teamsVersionMsg());
      return new TempoSearchResult<>(Collections.emptyList(), 0);
    }
  }

  /**
   * Tempo returns every role; the id filter, the text match and the limit are all applied here.
   * The text match is a case-insensitive substring test on the trimmed query, so " Dev " matches a
   * role named "Developer", and a blank query keeps every role. As with teams, the total counts
   * the filtered roles before the limit.
   */
  @NotNull
  public TempoSearchResult<TempoTeamRole> searchRoles(@Nullable String query, @NotNull String[] ids, @Nullable Integer limit) {
    try {
      // searchRoles matches the callback shape (context, bundle) directly, so a method reference
      // is enough.
      Object tempoTeamRoles = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_TEAMS_PLUGIN_KEY, this::searchRoles);
      Collection<TempoTeamRole> localTeamRoles = teamRolesToLocal(tempoTeamRoles);
      if (localTeamRoles.isEmpty()) {
        return new TempoSearchResult<>(Collections.emptyList(), 0);
      }

      Stream<TempoTeamRole> localTeamRolesStream = teamRolesToLocal(tempoTeamRoles).stream();
      if (ids.length > 0) {
        Set<Integer> idsList = Arrays.stream(ids).map(Integer::valueOf).collect(Collectors.toSet());
        localTeamRolesStream = localTeamRolesStream.filter(teamRole -> idsList.contains(teamRole.getId()));
      }

      if (!StringUtils.isBlank(query)) {
        String normalizedQuery = query.trim().toLowerCase();
        localTeamRolesStream = localTeamRolesStream.filter(teamRole -> teamRole.getName().toLowerCase().contains(normalizedQuery));
      }

      Collection<TempoTeamRole> filteredLocalTeamRoles = localTeamRolesStream.collect(Collectors.toList());
      int total = filteredLocalTeamRoles.size();
      int searchLimit = getSearchLimit(limit);
      if (total > searchLimit) {
        filteredLocalTeamRoles = filteredLocalTeamRoles.stream().limit(searchLimit).collect(Collectors.toList());
      }

      return new TempoSearchResult<>(filteredLocalTeamRoles, total);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Team Role, " + teamsVersionMsg());
      return new TempoSearchResult<>(Collections.emptyList(), 0);
    }
  }

  /**
   * Sums logged seconds per issue id over the date range, optionally restricted to accounts,
   * worker keys and issues. It returns null when Timesheets is unavailable to the current user,
   * when either date is not ISO year-month-day, or on any failure, so callers must tell null apart
   * from an empty map. Issues with no matching worklogs have no entry.
   */
  @Nullable
  public Map<Long, Long> getWorkLoggedSeconds(
      @NotNull String from,
      @NotNull String to,
      @NotNull Collection<Integer> accounts,
      @NotNull Collection<String> workers,
      boolean billable,
      @NotNull Collection<Long> issues
  ) {
    if (!isTimesheetsPluginAvailable()) {
      return null;
    }

    // Dates are checked before entering Tempo so that a malformed value returns null without any
    // reflective calls.
    if (!isValidDate(from) || !isValidDate(to)) {
      return null;
    }

    try {
      return OsgiHacks.withApplicationContext(myBundleContext, TEMPO_TIMESHEETS_PLUGIN_KEY, (applicationContext, bundle) -> {
        // Fills Tempo's REST parameter bean and converts it through Tempo's own
        // SearchParamsMapper, so the search gets the same parameter object Tempo builds from a
        // REST request.
        Object searchParamsBean = CommonHacks.instantiate(bundle.loadClass(SEARCHPARAMSBEAN_CLASS));
        CommonHacks.callMethod(searchParamsBean, "setFrom", String.class, from);
        CommonHacks.callMethod(searchParamsBean, "setTo", String.class, to);
        CommonHacks.callMethod(searchParamsBean, "setIssueIds", Long[].class, issues.toArray(new Long[0]));
        CommonHacks.callMethod(searchParamsBean, "setAccountIds", Integer[].class, accounts.toArray(new Integer[0]));
        CommonHacks.callMethod(searchParamsBean, "setWorkerKeys", String[].class, workers.toArray(new String[0]));

        Object searchParamsMapper = getTempoBean(applicationContext, bundle, null, SEARCHPARAMSMAPPER_CLASS, this::timesheetsVersionMsg);
        // The runtime class of the bean is given as the parameter type, which only resolves if
        // toWorklogParams is declared with exactly that class.
        Object worklogSearchParams = CommonHacks.callMethod(searchParamsMapper, "toWorklogParams", searchParamsBean.getClass(), searchParamsBean);

        Object worklogSearchService = getTempoBean(applicationContext, bundle, null, WORKLOGSEARCHSERVICE_CLASS, this::timesheetsVersionMsg);
        Object worklogs = CommonHacks.callMethod(worklogSearchService, "findWorklogs", worklogSearchParams.getClass(), worklogSearchParams);

        GetWorklogSecondsFunction getWorklogSeconds;
        // For billable time the Method is looked up once, with TempoWorklog loaded from the same
        // bundle as its parameter type, and reused for every worklog; otherwise each worklog's own
        // getTimeSpentSeconds is read.
        if (billable) {
          Object billableSecondsService = getTempoBean(applicationContext, bundle, null, BILLABLESECONDSSERVICE_CLASS, this::timesheetsVersionMsg);
          Method getBillableSeconds = CommonHacks.getMethod(billableSecondsService, "getBillableSeconds",  bundle.loadClass(TEMPOWORKLOG_CLASS));
          getWorklogSeconds = tempoWorklog -> (Long) getBillableSeconds.invoke(billableSecondsService, tempoWorklog);
        } else {
          getWorklogSeconds = tempoWorklog -> (Long) CommonHacks.callMethod(tempoWorklog, "getTimeSpentSeconds");
        }


        Map<Long, Long> issueWorkloggedMap = new HashMap<>();
        // The search result must be an ArrayList; any other type fails the cast, which is caught
        // and makes the method return null.
        for (Object worklog : (ArrayList<?>) worklogs) {
          Long seconds = getWorklogSeconds.getSeconds(worklog);
          Long issue = (Long) CommonHacks.callMethod(worklog, "getIssueId");
          // Adds seconds per issue, so two worklogs on issue 10 with 3600 and 1800 seconds give 10
          // mapped to 5400.
          issueWorkloggedMap.compute(issue, (k, v) -> v == null? seconds: (v + seconds));
        }
        return issueWorkloggedMap;
      });
    } catch (Exception e) {
      considerateLogger.warn("tempo-error", "Error getting worklogged hours, " + timesheetsVersionMsg(), e);
      return null;
    }
  }

  /**
   * Walks event.getWorkAttribute().getType().getValue() and returns the enum constant's name(),
   * using plain reflection on each object's runtime class. The assert runs only when assertions
   * are enabled; any failure along the chain is logged and gives null.
   */
  public String getWorkAttributeId(Object event) {
    assert WORK_ATTRIBUTE_DELETED_EVENT_CLASS.equals(event.getClass().getName());
    try {
      Object workAttribute = event.getClass().getMethod("getWorkAttribute").invoke(event);
      Object workAttributeTypeDto = workAttribute.getClass().getMethod("getType").invoke(workAttribute);
      Object workAttributeType = workAttributeTypeDto.getClass().getMethod("getValue").invoke(workAttributeTypeDto);
      return (String) workAttributeType.getClass().getMethod("name").invoke(workAttributeType);
    } catch (Exception e) {
      considerateLogger.warn("tempo-error", "Cannot obtain work attribute", e);
      return null;
    }
  }

  /**
   * Works like getWorkLoggedSeconds against the planning plugin: fills PlanSearchBean, converts it
   * with PlanSearchParamsMapper and calls findPlanLogs. Planned seconds are doubles keyed by each
   * plan log's getPlanItemId and are summed before being cut to whole seconds, so 1800.6 plus
   * 1800.6 gives 3601.2 and then 3601. It returns null when the planner is unavailable, a date is
   * invalid, or any step fails.
   */
  @Nullable
  public Map<Long, Long> getTimePlannedSeconds(
      @NotNull String from,
      @NotNull String to,
      @NotNull Collection<String> workers,
      @NotNull Collection<Integer> teams,
      @NotNull Collection<Integer> roles,
      @NotNull Collection<Long> issues
  ) {
    if (!isPlanningAPIPluginAvailable()) {
      return null;
    }

    if (!isValidDate(from) || !isValidDate(to)) {
      return null;
    }

    try {
      return OsgiHacks.withApplicationContext(myBundleContext, TEMPO_PLANNING_API_PLUGIN_KEY, (applicationContext, bundle) -> {
        Object planSearchBean = CommonHacks.instantiate(bundle.loadClass(PLANSEARCHBEAN_CLASS));
        CommonHacks.callMethod(planSearchBean, "setFrom", String.class, from);
        CommonHacks.callMethod(planSearchBean, "setTo", String.class, to);
        CommonHacks.callMethod(planSearchBean, "setWorkerKeys", String[].class, workers.toArray(new String[0]));
        CommonHacks.callMethod(planSearchBean, "setTeamIds", Integer[].class, teams.toArray(new Integer[0]));
        CommonHacks.callMethod(planSearchBean, "setRoleIds", Integer[].class, roles.toArray(new Integer[0]));
        CommonHacks.callMethod(planSearchBean, "setIssueIds", Long[].class, issues.toArray(new Long[0]));

        Object planSearchParamsMapper = getTempoBean(applicationContext, bundle, null, PLANSEARCHPARAMSMAPPER_CLASS, this::planningAPIVersionMsg);
        Object planSearchParams = CommonHacks.callMethod(planSearchParamsMapper, "convert", planSearchBean.getClass(), planSearchBean);

        Object planSearchService = getTempoBean(applicationContext, bundle, null, PLANSEARCHSERVICE_CLASS, this::planningAPIVersionMsg);
        Object planLogs = CommonHacks.callMethod(planSearchService, "findPlanLogs", planSearchParams.getClass(), planSearchParams);

        Map<Long, Double> issueTimePlannedMap = new HashMap<>();
        // As with worklogs, the plan logs must arrive as an ArrayList for the cast to succeed.
        for (Object planLog : (ArrayList<?>) planLogs) {
          double seconds = (Double) CommonHacks.callMethod(planLog, "getTimePlannedSeconds");
          long issue = (Long) CommonHacks.callMethod(planLog, "getPlanItemId");
          issueTimePlannedMap.compute(issue, (k, v) -> v == null? seconds: (v + seconds));
        }
        // truncate to whole seconds
        return issueTimePlannedMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().longValue()));
      });
    } catch (Exception e) {
      considerateLogger.warn("tempo-error", "Error getting time planned seconds, " + planningAPIVersionMsg(), e);
      return null;
    }
  }

  /**
   * Returns the plan item id only when the allocation's plan item type value is exactly "issue";
   * other types give null, and a missing value or any reflective failure is logged and also gives
   * null.
   */
  @Nullable
  public Long getIssueIdFromAllocationEvent(@NotNull Object allocationEvent) {
    try {
      Object allocationDto = CommonHacks.callMethod(allocationEvent, "getAllocation");
      Object planItemType = CommonHacks.callMethod(allocationDto, "getPlanItemType");
      String planItemTypeValue = (String) CommonHacks.callMethod(planItemType, "getValue");
      if (!planItemTypeValue.equals("issue")) return null;
      return (Long) CommonHacks.callMethod(allocationDto, "getPlanItemId");
    } catch (Exception e) {
      considerateLogger.warn("tempo-error", "Error getting allocation data, " + planningAPIVersionMsg(),  e);
      return null;
    }
  }

  /**
   * Returns Tempo's raw account object, not a TempoAccount, because toTempo and isProjectLinked
   * need the Tempo object itself; a missing service gives null.
   */
  private Object getAccount(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, int accountId) throws Exception {

    Object accountServiceBean = getTempoBean(applicationContext, bundle, null, ACCOUNT_SERVICE_CLASS, this::accountsVersionMsg);
    if (accountServiceBean == null) {
      considerateLogger.warn("tempo-no-ac", "Cannot obtain AccountService " + accountsVersionMsg());
      return null;
    }
    return validate((ServiceOutcome) CommonHacks.callMethod(accountServiceBean, "getAccountById", int.class, accountId));
  }

  /**
   * Calls AccountService.searchAccounts with the rendered query, the text query, the limit and an
   * offset of 0. Parameter types are given explicitly because query and limit may be null, and a
   * null value has no runtime type from which the method could be found.
   */
  @Nullable
  private Object searchAccounts(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, @NotNull String tqlQuery, @Nullable String query, @Nullable Integer limit) throws Exception {
    Object accountServiceBean = getTempoBean(applicationContext, bundle, null, ACCOUNT_SERVICE_CLASS, this::accountsVersionMsg);
    if (accountServiceBean == null) {
      considerateLogger.warn("tempo-no-ac", "Cannot obtain AccountService " + accountsVersionMsg());
      return null;
    }
    return validate((ServiceOutcome) CommonHacks.callMethod(accountServiceBean, "searchAccounts", String.class, tqlQuery,
        String.class, query, Integer.class, limit,
        Integer.class, 0));
  }

  /**
   * Creates a TeamSearchParams instance, passes the text query through withTeamsSearchString, and
   * runs TeamSearchService.searchTeams with it. Each missing piece is logged under its own key and
   * gives null, which teamsToLocal turns into an empty collection.
   */
  @Nullable
  private Object searchTeams(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, @Nullable String query) throws Exception {
    if (bundle == null) {
      considerateLogger.warn("tempo-no-bundle", "Cannot obtain Tempo Bundle, " + teamsVersionMsg());
      return null;
    }
    Object planSearchBean = CommonHacks.instantiate(bundle.loadClass(TEAMSEARCHPARAMS_CLASS));
    if (planSearchBean == null) {
        considerateLogger.warn("tempo-no-team-search-params", "Cannot obtain TeamSearchParams, " + teamsVersionMsg());
        return null;
    }
    CommonHacks.callMethod(planSearchBean, "withTeamsSearchString", String.class, query);
    Object teamSearchServiceBean = getTempoBean(applicationContext, bundle, null, TEAMSEARCHSERVICE_CLASS, this::teamsVersionMsg);
    if (teamSearchServiceBean == null) {
      considerateLogger.warn("tempo-no-team-search-service", "Cannot obtain TeamSearchService " + teamsVersionMsg());
      return null;
    }
    return CommonHacks.callMethod(teamSearchServiceBean, "searchTeams", planSearchBean.getClass(), planSearchBean);
  }

  /**
   * Fetches all team roles from TeamService with no filtering; a missing bundle or service gives
   * null, which becomes an empty result.
   */
  @Nullable
  private Object searchRoles(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle) throws Exception {
    if (bundle == null) {
      considerateLogger.warn("tempo-no-bundle", "Cannot obtain Tempo Bundle, " + teamsVersionMsg());
      return null;
    }
    Object teamServiceBean = getTempoBean(applicationContext, bundle, null, TEAM_SERVICE_CLASS, this::teamsVersionMsg);
    if (teamServiceBean == null) {
      considerateLogger.warn("tempo-no-team-service", "Cannot obtain TeamService " + teamsVersionMsg());
      return null;
    }
    return validate((ServiceOutcome) CommonHacks.callMethod(teamServiceBean, "getTeamRoles"));
  }

  /**
   * Turns a local account back into Tempo's object by fetching it again by id; TempoAccount.NULL
   * maps to null, so setAccount with it sets the account field value to null.
   */
  private Object toTempo(ApplicationContext applicationContext, Bundle bundle, TempoAccount account) throws Exception {
    return account.isNull() ? null : getAccount(applicationContext, bundle, account.getId());
  }

  /**
   * Never throws for an invalid outcome: the errors are logged only at debug level and whatever
   * outcome.get() holds is returned, which callers treat as not found when it is null.
   */
  private Object validate(ServiceOutcome outcome) {
    if (!outcome.isValid() && logger.isDebugEnabled()) {
      logger.debug("tempo-service-error Failed to process tempo service response, " + accountsVersionMsg() + ". Reason " + CommonUtil.asErrorMessage(outcome.getErrorCollection()));
    }
    return outcome.get();
  }

  /**
   * Copies an invalid outcome's errors into the caller's collection and still returns the value,
   * leaving the caller to check errors.hasAnyErrors().
   */
  private Object validate(ServiceOutcome outcome, ErrorCollection errors) throws Exception {
    if (!outcome.isValid()) errors.addErrorCollection(outcome.getErrorCollection());
    return outcome.get();
  }

  /**
   * A null Tempo account becomes TempoAccount.NULL; otherwise id, key, name and status are read
   * reflectively.
   */
  private TempoAccount accountToLocal(Object tempoAccount) throws Exception {
    if (tempoAccount == null) {
      return TempoAccount.NULL;
    }
    Integer id = (Integer) CommonHacks.callMethod(tempoAccount, "getId");
    String key = (String) CommonHacks.callMethod(tempoAccount, "getKey");
    String name = (String) CommonHacks.callMethod(tempoAccount, "getName");
    TempoAccount.Status status = getStatus(tempoAccount);
    return new TempoAccount(id, key, name, status);
  }

  /**
   * A null argument gives an empty collection; otherwise each element of the Iterable is converted
   * with accountToLocal, in order.
   */
  @NotNull
  private Collection<TempoAccount> accountsToLocal(@Nullable Object tempoAccounts) throws Exception {
    if (tempoAccounts == null) {
      return Collections.emptyList();
    }
    ArrayList<TempoAccount> localTempoAccounts = new ArrayList<>();
    for (Object account : (Iterable<?>) tempoAccounts) {
      localTempoAccounts.add(accountToLocal(account));
    }

    return localTempoAccounts;
  }

  /**
   * Same pattern for teams; each element goes through teamToLocal.
   */
  @NotNull
  private Collection<TempoTeam> teamsToLocal(@Nullable Object tempoTeams) throws Exception {
    if (tempoTeams == null) {
      return Collections.emptyList();
    }
    ArrayList<TempoTeam> localTempoTeams = new ArrayList<>();
    for (Object team : (Iterable<?>) tempoTeams) {
      localTempoTeams.add(teamToLocal(team));
    }

    return localTempoTeams;
  }

  /**
   * Maps Tempo's status enum to the local one by constant name. A Tempo status with no local
   * constant of the same name makes valueOf throw IllegalArgumentException, which ends in the
   * calling public method's fallback, such as TempoAccount.NULL from getAccount.
   */
  private TempoAccount.Status getStatus(Object tempoAccount) throws Exception {
    Enum status = (Enum) CommonHacks.callMethod(tempoAccount, "getStatus");
    return TempoAccount.Status.valueOf(status.name());
  }

  /**
   * Checks run in order and stop at the first failure, so the result holds at most one of these
   * messages (plus a Tempo error added inside isProjectLinked). An issue with a null id passes
   * both issue checks and skips the edit permission check, while an id of zero or less is
   * rejected. For example, a closed target account reports to-closed without the link service
   * being called. Both accounts must be non-null; TempoAccount.NULL stands for no account.
   */
  public ServiceResult validateAccountAction(TempoAccount from, TempoAccount to, @Nullable Issue issue) {
    ErrorCollection errors = new SimpleErrorCollection();
    if (!isAccountsPluginAvailable()) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.no-tempo"));
    } else if (issue == null || (issue.getId() != null && issue.getId() <= 0)) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.no-issue"));
    } else if (issue.getId() != null && !myPluginHelper.isIssueEditable(issue, StructureAuth.getUser())) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.no-edit-perm"));
    } else if (!from.isNull() && from.isArchived()) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.from-archived"));
    } else if (!to.isNull() && !to.isOpen()) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.to-closed"));
    } else if (!to.isNull() && !isProjectLinked(to.getId(), issue.getProjectId(), true, errors)) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.no-account-to-project-link"));
    }

    return new ServiceResultImpl(errors);
  }

  /**
   * A null project id is never linked. The account counts as linked if any project-scope link for
   * the project carries its id; otherwise, when withGlobal is set, Tempo's isGlobal flag on the
   * account decides. A missing link service gives false, and a failure adds a Tempo error message
   * to the caller's collection as well as returning false.
   */
  private boolean isProjectLinked(int accountId, Long projectId, boolean withGlobal, ErrorCollection errors) {
    if (projectId == null)
      return false;
    try {
      return OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY, (applicationContext, bundle) -> {
        Object accountLinksService = getTempoBean(applicationContext, bundle, null, ACCOUNT_LINKS_SERVICE_CLASS, this::accountsVersionMsg);
        if (accountLinksService == null)
          return false;
        for (Object link : getProjectLinks(bundle, accountLinksService, projectId)) {
          // The Integer is unboxed against the int accountId, so the comparison is by value, not
          // by reference.
          if ((Integer) CommonHacks.callMethod(link, "getAccountId") == accountId)
            return true;
        }
        if (!withGlobal)
          return false;
        Object account = getAccount(applicationContext, bundle, accountId);
        return (account != null && (Boolean) CommonHacks.callMethod(account, "isGlobal"));
      });
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error validating Account, " + accountsVersionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return false;
    }
  }

  /**
   * The ScopeType enum is known only at run time, so raw Class and Collection types are used to
   * obtain its PROJECT constant through Enum.valueOf and to call getLinksToScope(long, ScopeType).
   * A null value from the outcome gives an empty set.
   */
  private Collection getProjectLinks(Bundle bundle, Object accountLinksService, long projectId) throws Exception {
    Class scopeClass = bundle.loadClass(ACCOUNT_LINKS_SCOPE_CLASS);
    Object projectScope = Enum.valueOf(scopeClass, "PROJECT");
    Object links = validate((ServiceOutcome) CommonHacks.callMethod(accountLinksService, "getLinksToScope",
      long.class, projectId,
      scopeClass, projectScope));
    return links == null ? Collections.emptySet() : (Collection) links;
  }

  /**
   * Writes the account to the issue's Tempo account field and saves the issue. No permission or
   * status checks happen here; those are in validateAccountAction. Problems are reported through
   * the returned ServiceResult, never thrown.
   */
  public ServiceResult setAccount(@NotNull TempoAccount account, @NotNull MutableIssue issue) {
    ErrorCollection errors = new SimpleErrorCollection();
    try {
      OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY, (applicationContext, bundle) -> {
        return setAccount0(applicationContext, bundle, account, issue, errors);
      });
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error setting Account, " + accountsVersionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
    }
    return new ServiceResultImpl(errors);
  }

  /**
   * The order matters: the account custom field is obtained from AccountsCustomFieldService, the
   * value is set on the MutableIssue, and only then is the issue saved through the IssueManager as
   * the current user. The hasAnyErrors test also stops on errors added earlier by getTempoBean
   * into the same collection. The Void return only exists because the callback must return a
   * value.
   */
  private Void setAccount0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, @Nullable TempoAccount account, @NotNull MutableIssue issue, @NotNull ErrorCollection errors) throws Exception {
    Object customFieldService = getTempoBean(applicationContext, bundle, errors, ACCOUNT_CUSTOMFIELD_SERVICE_CLASS, this::accountsVersionMsg);
    if (customFieldService == null) {
      return null;
    }
    CustomField customField = (CustomField) validate((ServiceOutcome) CommonHacks.callMethod(customFieldService, "getAccountCustomField"), errors);
    if (customField == null || errors.hasAnyErrors()) {
      considerateLogger.warn("tempo-no-customfield", "Cannot obtain Tempo Account custom field, " + accountsVersionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return null;
    }
    issue.setCustomFieldValue(customField, toTempo(applicationContext, bundle, account));
    ApplicationUser user = StructureAuth.getUser();
    myPluginHelper.getIssueManager().updateIssue(user, issue, UpdateIssueRequest.builder().build());
    return null;
  }

  /**
   * Each failure step, a missing bundle, a missing context, a class not found, or a null bean,
   * logs a warning under its own key and, when a collection is given, adds a localized Tempo error
   * before returning null. When Spring finds no single bean of the class, getBean throws, and that
   * exception reaches the caller's catch block rather than returning null here.
   */
  private Object getTempoBean(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, @Nullable ErrorCollection errors, String serviceClassName, @NotNull Supplier<String> errorMessage) {
    if (bundle == null) {
      considerateLogger.warn("tempo-no-bundle", "Cannot obtain Tempo Bundle, " + errorMessage.get());
      if (errors != null) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      }
      return null;
    }
    if (applicationContext == null) {
      considerateLogger.warn("tempo-no-app-context", "Cannot obtain Tempo Accounts ApplicationContext, " + errorMessage.get());
      if (errors != null) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      }
      return null;
    }
    Class<?> serviceClass;
    try {
      serviceClass = bundle.loadClass(serviceClassName);
    } catch (ClassNotFoundException x) {
      considerateLogger.warn("class:" + serviceClassName, "Cannot obtain Tempo service class " + serviceClassName + ", " + errorMessage.get());
      if (errors != null) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      }
      return null;
    }
    Object service = applicationContext.getBean(serviceClass);
    if (service == null) {
      considerateLogger.warn("bean:" + serviceClassName, "Cannot obtain Tempo service bean " + serviceClassName + "," + errorMessage.get());
      if (errors != null) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      }
      return null;
    }
    return service;
  }

  /**
   * A local functional type is needed because the billable branch calls Method.invoke, whose
   * checked exceptions the java.util.function interfaces cannot throw.
   */
  private interface GetWorklogSecondsFunction {
    Long getSeconds(Object tempoWorklog) throws Exception;
  }

  /**
   * Accepts only the ISO year-month-day form with two-digit month and day; a value such as "03/01"
   * fails and makes the calling method return null.
   */
  private boolean isValidDate(String date) {
    try {
      DateTimeFormatter.ISO_LOCAL_DATE.parse(date);
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

}
