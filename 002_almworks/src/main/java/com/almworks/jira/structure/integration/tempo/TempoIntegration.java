/*
 * Reaches the Tempo Accounts plugin by reflection. Each public call runs inside the plugin's
 * Spring application context via OsgiHacks.withApplicationContext, looks up a Tempo service bean
 * by a class name loaded from the plugin bundle, and invokes its methods by name through
 * CommonHacks.callMethod. Results arrive as ServiceOutcome objects that validate unwraps, and
 * toLocal turns Tempo account objects into TempoAccount values. Read methods fall back to
 * TempoAccount.NULL on failure, while validateAccountAction and setAccount report problems through
 * an ErrorCollection wrapped in a ServiceResult.
 */
package com.almworks.jira.structure.integration.tempo;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.IntegrationUtils;
import com.almworks.structure.commons.util.OsgiHacks;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class TempoIntegration {
  public static final Logger logger = LoggerFactory.getLogger(TempoIntegration.class);

  public static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Used both to find the plugin for the availability and version checks and to locate its bundle
   * and application context.
   */
  public static final String TEMPO_ACCOUNTS_PLUGIN_KEY = "com.tempoplugin.tempo-accounts";
  /**
   * These Tempo classes are loaded from the Tempo bundle at call time, not linked at compile time;
   * the $ in the scope name selects the ScopeType enum nested in AccountLink.
   */
  public static final String ACCOUNT_SERVICE_CLASS = "com.tempoplugin.accounts.account.api.AccountService";
  public static final String ACCOUNT_LINKS_SERVICE_CLASS = "com.tempoplugin.accounts.link.api.AccountLinkService";
  public static final String ACCOUNT_LINKS_SCOPE_CLASS = "com.tempoplugin.accounts.link.api.AccountLink$ScopeType";
  public static final String ACCOUNT_CUSTOMFIELD_SERVICE_CLASS =
      "com.tempoplugin.accounts.customfield.api.AccountsCustomFieldService";

  private final PluginAccessor myPluginAccessor;
  private final StructurePluginHelper myPluginHelper;
  private final BundleContext myBundleContext;

  public TempoIntegration(
      PluginAccessor pluginAccessor,
      StructurePluginHelper pluginHelper,
      BundleContext bundleContext)
  {
    myPluginAccessor = pluginAccessor;
    myPluginHelper = pluginHelper;
    myBundleContext = bundleContext;
  }

  /**
   * True only when the plugin is installed and ENABLED; a disabled or absent plugin gives false.
   */
  public boolean isAccountsPluginAvailable() {
    Plugin tempoAccounts = getTempoAccountsPlugin();
    return (tempoAccounts != null && tempoAccounts.getPluginState() == PluginState.ENABLED);
  }

  @Nullable
  private Plugin getTempoAccountsPlugin() {
    return myPluginAccessor.getPlugin(TEMPO_ACCOUNTS_PLUGIN_KEY);
  }

  private String versionMsg() {
    // Appended to the log messages so that warnings show which Tempo Accounts version produced
    // them.
    return "Tempo Accounts version: " + IntegrationUtils.getVersion(getTempoAccountsPlugin());
  }

  @NotNull
  public TempoAccount getAccountByIssueId(long issueId) {
    try {
      // The lambda receives the context and the bundle, and either may be null; getTempoService
      // then returns null, which getAccountByIssueId0 turns into TempoAccount.NULL.
      TempoAccount account = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY,
          (applicationContext, bundle) -> getAccountByIssueId0(applicationContext, bundle, issueId));
      return account == null ? TempoAccount.NULL : account;
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Account by issue, " + versionMsg());
      return TempoAccount.NULL;
    }
  }

  private TempoAccount getAccountByIssueId0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle,
                                            long issueId) throws Exception {
    Object accountServiceBean = getTempoService(applicationContext, bundle, null, ACCOUNT_SERVICE_CLASS);
    if (accountServiceBean == null)
      return TempoAccount.NULL;
    // validate only logs an invalid outcome and still returns outcome.get(); a null result becomes
    // TempoAccount.NULL in toLocal.
    return toLocal(validate(
        (ServiceOutcome) CommonHacks.callMethod(accountServiceBean, "getCurrentAccountForIssue", long.class, issueId)));
  }

  @NotNull
  public TempoAccount getAccount(int accountId) {
    try {
      Object account = OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY,
          (applicationContext, bundle) -> getAccount(applicationContext, bundle, accountId));
      // toLocal runs inside the try, so a failure while reading the account's fields is caught
      // here too.
      return toLocal(account);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error getting Tempo Account, " + versionMsg());
      return TempoAccount.NULL;
    }
  }

  private Object getAccount(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle, int accountId)
      throws Exception
  {
    Object accountServiceBean = getTempoService(applicationContext, bundle, null, ACCOUNT_SERVICE_CLASS);
    if (accountServiceBean == null) {
      considerateLogger.warn("tempo-no-ac", "Cannot obtain AccountService " + versionMsg());
      return null;
    }
    // getAccountById takes a primitive int, so the parameter type is passed explicitly to select
    // the method.
    return validate(
        (ServiceOutcome) CommonHacks.callMethod(accountServiceBean, "getAccountById", int.class, accountId));
  }

  private Object toTempo(ApplicationContext applicationContext, Bundle bundle, TempoAccount account) throws Exception {
    // Maps the NULL sentinel to a null Tempo value, which setAccount0 stores to clear the field.
    return account.isNull() ? null : getAccount(applicationContext, bundle, account.getId());
  }

  private Object validate(ServiceOutcome outcome) {
    // Invalid outcomes are only logged, and only at debug level; callers still receive
    // outcome.get().
    if (!outcome.isValid() && logger.isDebugEnabled()) {
      logger.debug("tempo-service-error Failed to process tempo service response, " +
          versionMsg() + ". Reason " + Util.asErrorMessage(outcome.getErrorCollection()));
    }
    return outcome.get();
  }

  private Object validate(ServiceOutcome outcome, ErrorCollection errors) throws Exception {
    // Copies Tempo's errors into the caller's collection instead of logging them, so setAccount0
    // can check errors.hasAnyErrors() afterwards.
    if (!outcome.isValid()) {
      errors.addErrorCollection(outcome.getErrorCollection());
    }
    return outcome.get();
  }

  private TempoAccount toLocal(Object tempoAccount) throws Exception {
    if (tempoAccount == null)
      return TempoAccount.NULL;
    // Fields are read through reflective calls on the Tempo object; getId yields an Integer that
    // is unboxed into the int id.
    Integer id = (Integer) CommonHacks.callMethod(tempoAccount, "getId");
    String key = (String) CommonHacks.callMethod(tempoAccount, "getKey");
    String name = (String) CommonHacks.callMethod(tempoAccount, "getName");
    TempoAccount.Status status = getStatus(tempoAccount);
    return new TempoAccount(id, key, name, status);
  }

  private TempoAccount.Status getStatus(Object tempoAccount) throws Exception {
    Enum status = (Enum) CommonHacks.callMethod(tempoAccount, "getStatus");
    // Converts by constant name, so a Tempo status named ARCHIVED becomes Status.ARCHIVED; a name
    // that Status lacks makes valueOf throw IllegalArgumentException.
    return TempoAccount.Status.valueOf(status.name());
  }

  /**
   * The checks run in order and stop at the first failure, so the result carries at most one
   * message from this chain, plus any Tempo error that isProjectLinked adds. A NULL account on
   * either side skips the checks for that side.
   */
  public ServiceResult validateAccountAction(TempoAccount from, TempoAccount to, @Nullable Issue issue) {
    ErrorCollection errors = new SimpleErrorCollection();
    if (!isAccountsPluginAvailable()) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.no-tempo"));
    } else if (issue == null || issue.getId() != null && issue.getId() <= 0) {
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

  private boolean isProjectLinked(int accountId, Long projectId, boolean withGlobal, ErrorCollection errors) {
    // Returns false without calling Tempo when the issue has no project id.
    if (projectId == null)
      return false;
    try {
      return (boolean) OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY, (applicationContext, bundle) -> {
        Object accountLinksService = getTempoService(applicationContext, bundle, null, ACCOUNT_LINKS_SERVICE_CLASS);
        if (accountLinksService == null)
          return false;
        // A direct project-scoped link for the account is enough; the account's global flag is
        // consulted only when no link matches.
        for (Object link : getProjectLinks(bundle, accountLinksService, projectId)) {
          // getAccountId is unboxed to int, so the comparison is by value and not by Integer
          // identity.
          if ((int) CommonHacks.callMethod(link, "getAccountId") == accountId) {
            return true;
          }
        }
        if (!withGlobal)
          return false;
        Object account = getAccount(applicationContext, bundle, accountId);
        return account != null && (boolean) CommonHacks.callMethod(account, "isGlobal");
      });
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error validating Account, " + versionMsg(), e);
      // The Tempo error lands in the caller's collection, and because this returns false,
      // validateAccountAction then adds its no-link message as well.
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return false;
    }
  }

  private Collection getProjectLinks(Bundle bundle, Object accountLinksService, long projectId) throws Exception {
    // The scope enum lives in the Tempo bundle, so it is loaded from there and its PROJECT
    // constant is fetched by name.
    Class scopeClass = bundle.loadClass(ACCOUNT_LINKS_SCOPE_CLASS);
    Object projectScope = Enum.valueOf(scopeClass, "PROJECT");
    Object links = validate((ServiceOutcome)
        CommonHacks.callMethod(accountLinksService, "getLinksToScope", long.class, projectId, scopeClass, projectScope));
    // A null outcome value is treated as no links.
    return links == null ? Collections.emptySet() : (Collection) links;
  }

  public ServiceResult setAccount(@NotNull TempoAccount account, @NotNull MutableIssue issue) {
    ErrorCollection errors = new SimpleErrorCollection();
    try {
      // setAccount0 writes its own problems into errors; exceptions thrown by it or by the context
      // lookup are caught and add a generic Tempo error.
      OsgiHacks.withApplicationContext(myBundleContext, TEMPO_ACCOUNTS_PLUGIN_KEY,
          (applicationContext, bundle) -> setAccount0(applicationContext, bundle, account, issue, errors));
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("tempo-error", "Error setting Account, " + versionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
    }
    return new ServiceResultImpl(errors);
  }

  private Void setAccount0(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle,
      @Nullable TempoAccount account, @NotNull MutableIssue issue, @NotNull ErrorCollection errors) throws Exception
  {
    // Passing errors means that each lookup failure in getTempoService also records a user-visible
    // message.
    Object customFieldService = getTempoService(applicationContext, bundle, errors, ACCOUNT_CUSTOMFIELD_SERVICE_CLASS);
    if (customFieldService == null)
      return null;
    CustomField customField = (CustomField)
        validate((ServiceOutcome) CommonHacks.callMethod(customFieldService, "getAccountCustomField"), errors);
    // Any error copied from Tempo's outcome stops the update, even when a custom field object was
    // returned.
    if (customField == null || errors.hasAnyErrors()) {
      considerateLogger.warn("tempo-no-customfield", "Cannot obtain Tempo Account custom field, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return null;
    }
    // The stored value is Tempo's own account object, fetched again by id; for the NULL account it
    // is null.
    issue.setCustomFieldValue(customField, toTempo(applicationContext, bundle, account));
    ApplicationUser user = StructureAuth.getUser();
    // Saves the changed custom field as the current user with default update options.
    myPluginHelper.getIssueManager().updateIssue(user, issue, UpdateIssueRequest.builder().build());
    return null;
  }

  private Object getTempoService(@Nullable ApplicationContext applicationContext, @Nullable Bundle bundle,
      @Nullable ErrorCollection errors, String serviceClassName)
  {
    // Each failure below logs a warning and adds the generic Tempo error only when errors is
    // given; callers treat a null return as the service being unavailable.
    if (bundle == null) {
      considerateLogger.warn("tempo-no-bundle", "Cannot obtain Tempo Bundle, " + versionMsg());
      if (errors != null)
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return null;
    }
    if (applicationContext == null) {
      considerateLogger.warn("tempo-no-app-context",
          "Cannot obtain Tempo Accounts ApplicationContext, " + versionMsg());
      if (errors != null)
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return null;
    }
    Class<?> serviceClass;
    try {
      serviceClass = bundle.loadClass(serviceClassName);
    } catch (ClassNotFoundException x) {
      // The log key includes the class name, so a missing class is reported separately for each
      // service.
      considerateLogger.warn("class:" + serviceClassName,
          "Cannot obtain Tempo service class " + serviceClassName + ", " + versionMsg());
      if (errors != null)
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return null;
    }

    // Resolves the bean by type; any exception from the Spring lookup propagates to the caller's
    // catch block.
    Object service = applicationContext.getBean(serviceClass);
    if (service == null) {
      considerateLogger.warn("bean:" + serviceClassName,
          "Cannot obtain Tempo service bean " + serviceClassName + "," + versionMsg());
      if (errors != null)
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.tempo-error"));
      return null;
    }

    return service;
  }
}
