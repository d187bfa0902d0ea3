/*
 * Connects to the JPO plugin: it reports whether that plugin is enabled and which version it is,
 * finds an issue's children with an issue-property search, reads the parent id stored in an
 * issue's jpo-issue-properties JSON, and checks or changes that parent. Changing a parent takes
 * two steps: validateSetParent returns a SetParentResult, and setParent takes that result, repeats
 * every check and only then writes. Checks run in two layers: local checks on the issues first,
 * then reflective calls to JPO's own beans, found through its Spring context inside its OSGi
 * bundle. Problems are collected as messages in an ErrorCollection carried by the result, and
 * JPO-side exceptions and linkage errors are turned into a generic error message.
 */
package com.almworks.jira.structure.portfolio;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.compatibility.EntityPropertyAccessor;
import com.almworks.structure.commons.lucene.CommonsLuceneBridge;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.IntegrationUtils;
import com.almworks.structure.commons.util.OsgiHacks;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Property;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public class PortfolioIntegration {
  private static final Logger logger = LoggerFactory.getLogger(PortfolioIntegration.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private static final String JPO_PLUGIN_KEY = "com.atlassian.jpo";
  private static final String ISSUE_PROPERTY = "issue.property";
  private static final String JPO_ISSUE_PROPERTIES = "jpo-issue-properties";
  private static final String PARENT_ID = "parent_id";
  /**
   * Addresses the parent_id key inside the jpo-issue-properties issue property; getChildren
   * searches on it, and getParent reads the same key from the property's JSON.
   */
  private static final Property PARENT_ID_PROPERTY = new Property(ImmutableList.of(JPO_ISSUE_PROPERTIES), ImmutableList.of(PARENT_ID));

  /**
   * Alternative fully qualified names for the same JPO piece, tried in array order by getBean or
   * loadClass; the first one that resolves is used. The two arrays below work the same way.
   */
  private static final String[] PARENT_CUSTOM_FIELD_HELPER =
    new String[] {"com.atlassian.rm.jpo.customfields.parent.ParentCustomFieldHelper",
      "com.atlassian.rm.jpo.plugin.customfields.parent.ParentCustomFieldHelper"};
  private static final String[] HIERARCHY_SERVICE =
    new String[] {"com.atlassian.rm.jpo.core.hierarchy.HierarchyService",
      "com.atlassian.jpo.hierarchy.HierarchyService"};
  private static final String[] ISSUE_PARENT_SERVICE =
    new String[] {"com.atlassian.rm.jpo.customfields.parent.issue.DefaultIssueParentService",
      "com.atlassian.rm.jpo.customfields.parent.issue.IssueParentService",
      "com.atlassian.rm.jpo.plugin.customfields.parent.issue.IssueParentService"};

  private final PluginAccessor myPluginAccessor;
  private final IssuePropertyService myIssuePropertyService;
  private final StructurePluginHelper myPluginHelper;
  private final BundleContext myBundleContext;

  public PortfolioIntegration(PluginAccessor pluginAccessor, IssuePropertyService issuePropertyService,
    StructurePluginHelper pluginHelper, BundleContext bundleContext)
  {
    myPluginAccessor = pluginAccessor;
    myIssuePropertyService = issuePropertyService;
    myPluginHelper = pluginHelper;
    myBundleContext = bundleContext;
  }

  /**
   * An installed but disabled plugin counts as unavailable, as does a missing one.
   */
  public boolean isPortfolioAvailable() {
    Plugin jpo = getJpoPlugin();
    return jpo != null && jpo.getPluginState() == PluginState.ENABLED;
  }

  @Nullable
  public String getJpoVersion() {
    return IntegrationUtils.getVersion(getJpoPlugin());
  }

  public String versionMsg() {
    // If getJpoVersion returns null, string concatenation prints "null"; the text is only appended
    // to warning messages.
    return "JPO version: " + getJpoVersion();
  }

  @Nullable
  private Plugin getJpoPlugin() {
    return myPluginAccessor.getPlugin(JPO_PLUGIN_KEY);
  }

  /**
   * Builds the clause issue.property[jpo-issue-properties].parent_id = id. With inScope set and
   * the configuration not enabled for all projects, the configured project scope is added through
   * a JqlQueryBuilder. Any search exception is logged at debug level and yields an empty array, so
   * a failed search looks the same as an issue with no children.
   */
  @NotNull
  public LongArray getChildren(long id, boolean inScope) {
    Query query = new QueryImpl(CommonsLuceneBridge.createTerminalClause(ISSUE_PROPERTY,
      Operator.EQUALS, new SingleValueOperand(id), PARENT_ID_PROPERTY));
    if (inScope) {
      StructureConfiguration config = myPluginHelper.getConfiguration();
      if (!config.isEnabledForAllProjects()) {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(query);
        config.addConfigurationScopeClause(builder.where());
        query = builder.buildQuery();
      }
    }
    try {
      return myPluginHelper.searchQuery(query);
    } catch (Exception e) {
      logger.debug("Error searching for children of " + id, e);
      return new LongArray();
    }
  }

  /**
   * Returns 0 when there is no parent and for every failure: an invalid property result, a missing
   * property, an empty value, a missing key, an empty parent string, bad JSON or a non-numeric id.
   * Example: the value {"parent_id":"10200"} gives 10200.
   */
  public long getParent(long issueId) {
    try {
      EntityPropertyService.PropertyResult result = myIssuePropertyService.getProperty(StructureAuth.getUser(), issueId, JPO_ISSUE_PROPERTIES);
      if (!result.isValid()) {
        return 0;
      }
      EntityProperty property = new EntityPropertyAccessor(result).getProperty();
      if (property == null) {
        return 0;
      }
      String value = property.getValue();
      // The negated isNotEmpty is true for a null or empty value.
      if (!StringUtils.isNotEmpty(value)) {
        return 0;
      }
      JSONObject data = new JSONObject(value);
      if (!data.has(PARENT_ID)) {
        return 0;
      }
      String parent = data.getString(PARENT_ID);
      if (!StringUtils.isNotEmpty(parent)) {
        return 0;
      }
      return Long.parseLong(parent);
    } catch (Exception | LinkageError e) {
      logger.debug("Error getting parent id of " + issueId, e);
      return 0;
    }
  }

  /**
   * The JPO checks run only after the local checks pass, because they need a non-null child, and a
   * null child always fails the local checks. The returned result keeps both issues so that
   * setParent can reuse the same pair.
   */
  @NotNull
  public SetParentResult validateSetParent(@Nullable Issue parentIssue, @Nullable Issue childIssue) {
    ErrorCollection errors = new SimpleErrorCollection();

    validateSetParent0(parentIssue, childIssue, errors);
    if (!errors.hasAnyErrors()) {
      assert childIssue != null;
      jpoValidateSetParent(parentIssue, childIssue, errors);
    }

    return new SetParentResult(parentIssue, childIssue, errors);
  }

  /**
   * Adds every applicable message rather than stopping at the first. A null parent is accepted and
   * skips the parent checks. A child must be non-null and not a subtask. A child with a null id
   * passes and skips the edit permission check, while a parent with a null id is rejected.
   */
  protected void validateSetParent0(@Nullable Issue parentIssue, @Nullable Issue childIssue, @NotNull ErrorCollection errors) {
    if (!isPortfolioAvailable()) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-portfolio"));
    }
    if (childIssue == null || (childIssue.getId() != null && childIssue.getId() <= 0)) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-child"));
    } else {
      if (childIssue.isSubTask()) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.child-is-subtask"));
      } else if (childIssue.getId() != null && !myPluginHelper.isIssueEditable(childIssue, StructureAuth.getUser())) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-edit-perm"));
      }
    }
    if (parentIssue != null) {
      if (parentIssue.getId() == null || parentIssue.getId() <= 0) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-parent"));
      } else {
        if (parentIssue.isSubTask()) {
          errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.parent-is-subtask"));
        }
      }
    }
  }

  protected void jpoValidateSetParent(@Nullable Issue parentIssue, @NotNull Issue childIssue, @NotNull ErrorCollection errors) {
    try {
      // The JPO checks run as a callback that receives JPO's application context and bundle.
      OsgiHacks.withApplicationContext(myBundleContext, JPO_PLUGIN_KEY, (appContext, jpoBundle) ->
        jpoValidateSetParent0(appContext, jpoBundle, parentIssue, childIssue, errors));
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("jpo-error", "Error validating parent issue update, " + versionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
    }
  }

  /**
   * Always returns null; the Void type only lets it serve as the callback result. Checks run in
   * order: bundle, context, parent-field helper, whether the child's parent is editable, the
   * hierarchy service, and finally the relationship between the two issue types. The first failure
   * adds one message and stops. Missing JPO pieces get a separate log key each but share the
   * generic jpo-error text.
   */
  protected Void jpoValidateSetParent0(@Nullable ApplicationContext appContext, @Nullable Bundle jpoBundle,
    @Nullable Issue parentIssue, @NotNull Issue childIssue, @NotNull ErrorCollection errors)
    throws Exception
  {
    if (jpoBundle == null) {
      considerateLogger.warn("jpo-no-bundle", "Cannot obtain JPO Bundle, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }
    if (appContext == null) {
      considerateLogger.warn("jpo-no-app-context", "Cannot obtain JPO ApplicationContext, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }

    Object parentCustomFieldHelper = getParentCustomFieldHelper(appContext);
    if (parentCustomFieldHelper == null) {
      considerateLogger.warn("jpo-no-pcfh", "Cannot obtain JPO ParentCustomFieldHelper, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }
    Object isParentEditable = CommonHacks.callMethod(parentCustomFieldHelper, "isParentEditable", Issue.class, childIssue);
    // Anything other than Boolean.TRUE, including null, counts as not editable.
    if (!Boolean.TRUE.equals(isParentEditable)) {
      Object message = CommonHacks.callMethod(parentCustomFieldHelper, "getParentNotEditableErrorMessage", Issue.class, childIssue);
      // JPO's own message is used when it is a non-empty String; otherwise the local text is
      // added.
      if (message instanceof String && StringUtils.isNotEmpty((String) message)) {
        errors.addErrorMessage((String) message);
      } else {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.parent-not-editable"));
      }
      return null;
    }

    // The service class is loaded from JPO's bundle, so the bean lookup by type and the reflective
    // call below resolve against JPO's classes; the class is passed explicitly to callMethod.
    Class<?> HS = loadHierarchyServiceClass(jpoBundle);
    if (HS == null) {
      considerateLogger.warn("jpo-no-hs", "Cannot load JPO HierarchyService class, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }
    // Spring's getBean by type throws when no such bean exists; that exception reaches the catch
    // in the calling method and becomes the generic error.
    Object hierarchyService = appContext.getBean(HS);
    if (hierarchyService == null) {
      considerateLogger.warn("jpo-no-dhs", "Cannot obtain JPO DefaultHierarchyService, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }

    if (parentIssue != null) {
      // Arguments go as type/value pairs: the child's issue type id, false, the parent's issue
      // type id, false.
      Object rel = CommonHacks.callMethod(HS, hierarchyService, "isValidParentRelationship", String.class, childIssue.getIssueTypeId(),
        boolean.class, false, String.class, parentIssue.getIssueTypeId(), boolean.class, false);
      if (!Boolean.TRUE.equals(rel)) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.invalid-relationship"));
        return null;
      }
    }

    return null;
  }

  private Object getParentCustomFieldHelper(@NotNull ApplicationContext appContext) {
    return getBean(appContext, PARENT_CUSTOM_FIELD_HELPER);
  }

  private Class<?> loadHierarchyServiceClass(@NotNull Bundle jpoBundle) {
    return loadClass(jpoBundle, HIERARCHY_SERVICE);
  }

  @NotNull
  public SetParentResult setParent(@NotNull SetParentResult result) {
    if (!result.isValid()) {
      return result;
    }

    Issue parentIssue = result.myParentIssue;
    Issue childIssue = result.myChildIssue;
    ErrorCollection errors = new SimpleErrorCollection();

    validateSetParent0(parentIssue, childIssue, errors);
    if (!errors.hasAnyErrors()) {
      assert childIssue != null;
      jpoSetParent(parentIssue, childIssue, errors);
    }

    return new SetParentResult(parentIssue, childIssue, errors);
  }

  protected void jpoSetParent(@Nullable Issue parentIssue, @NotNull Issue childIssue, @NotNull ErrorCollection errors) {
    try {
      // Validation and the write share one context and bundle within a single callback.
      OsgiHacks.withApplicationContext(myBundleContext, JPO_PLUGIN_KEY, (appContext, jpoBundle) -> {
        jpoValidateSetParent0(appContext, jpoBundle, parentIssue, childIssue, errors);
        if (!errors.hasAnyErrors()) {
          // This assertion holds because jpoValidateSetParent0 adds an error whenever the bundle
          // or the context is null.
          assert appContext != null && jpoBundle != null;
          jpoSetParent0(appContext, jpoBundle, parentIssue, childIssue, errors);
        }
        return null;
      });
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("jpo-error", "Error validating parent issue update, " + versionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
    }
  }

  protected void jpoSetParent0(@NotNull ApplicationContext appContext, @NotNull Bundle jpoBundle,
    @Nullable Issue parentIssue, @NotNull Issue childIssue, @NotNull ErrorCollection errors) throws Exception
  {
    Object parentService = getIssueParentService(appContext);
    if (parentService == null) {
      considerateLogger.warn("jpo-no-ips", "Cannot obtain JPO IssueParentService, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return;
    }

    // Calls setParentId with the child's id and a Guava Optional that is absent when the parent's
    // id comes back null. The return value is ignored, so failures from JPO show up only as
    // exceptions caught in jpoSetParent.
    CommonHacks.callMethod(parentService, "setParentId", long.class, childIssue.getId(), Optional.class,
      Optional.fromNullable(JiraFunc.ISSUE_ID.la(parentIssue)));
  }

  private Object getIssueParentService(@NotNull ApplicationContext appContext) {
    return getBean(appContext, ISSUE_PARENT_SERVICE);
  }

  @Nullable
  private Object getBean(@NotNull ApplicationContext appContext, String... names) {
    for (String name : names) {
      try {
        Object bean = appContext.getBean(name);
        if (bean == null) {
          continue;
        }
        return bean;
      } catch (NoSuchBeanDefinitionException e) {
        // can't find bean - try next
      }
    }
    return null;
  }

  @Nullable
  private Class<?> loadClass(@NotNull Bundle bundle, String... names) {
    for (String name : names) {
      try {
        Class<?> clazz = bundle.loadClass(name);
        if (clazz == null) {
          continue;
        }
        return clazz;
      } catch (ClassNotFoundException e) {
        // can't load class
      }
    }
    return null;
  }

  /**
   * The constructor is private, so only PortfolioIntegration creates results, and its validity
   * comes from the error collection passed to ServiceResultImpl. The outer class reads the two
   * issue fields directly in setParent.
   */
  public static class SetParentResult extends ServiceResultImpl {
    private final Issue myParentIssue;
    private final Issue myChildIssue;

    private SetParentResult(Issue parentIssue, Issue childIssue, ErrorCollection errors) {
      super(errors);
      myParentIssue = parentIssue;
      myChildIssue = childIssue;
    }
  }

}
