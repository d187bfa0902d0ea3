/*
 * Links a Jira add-on to the JPO, teams and roadmaps plugins without depending on their classes at
 * compile time: it checks plugin state through PluginAccessor, reaches into the JPO or teams
 * bundle's Spring context through OsgiHacks, and calls their services by reflection using class
 * and bean names held as strings. Parent lookups read the jpo-issue-properties issue property:
 * getChildren searches the Lucene index and keeps only links the JPO hierarchy accepts, while
 * getParent reads the property through IssuePropertyService. Setting a parent takes two calls:
 * validateSetParent returns a SetParentResult, and setParent accepts that result, checks again,
 * and writes the Parent Link custom field through IssueService. Failures are logged and turned
 * into localized error messages or into empty, zero, false or null results instead of being
 * thrown.
 */
package com.almworks.structure.commons.portfolio;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lucene.LuceneUtil;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.Function2E;
import com.almworks.structure.commons.util.IntegrationUtils;
import com.almworks.structure.commons.util.OsgiHacks;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.query.IssuePropertyClauseQueryFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.query.clause.Property;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operator.Operator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/*
 * This is an extra helper class for add-ons that need to link to Portfolio.
 */
public class PortfolioIntegration {

  private static final Logger logger = LoggerFactory.getLogger(PortfolioIntegration.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private static final String JPO_PLUGIN_KEY = "com.atlassian.jpo";
  private static final String PTM_PLUGIN_KEY = "com.atlassian.teams";
  private static final String RM_PLUGIN_KEY = "com.radiantminds.roadmaps-jira";
  /**
   * Custom field type keys are built as plugin key plus module key; isTargetDateField compares a
   * field's type key against both of them.
   */
  private static final String CUSTOM_FIELD_TARGET_START_KEY = JPO_PLUGIN_KEY + ":jpo-custom-field-baseline-start";
  private static final String CUSTOM_FIELD_TARGET_END_KEY = JPO_PLUGIN_KEY + ":jpo-custom-field-baseline-end";

  private static final String ISSUE_PROPERTY = "issue.property";

  private static final String JPO_ISSUE_PROPERTIES = "jpo-issue-properties";
  private static final String PARENT_ID = "parent_id";

  /**
   * Names the issue property key and the JSON field inside it that hold a child's parent id;
   * getParent reads the same key and field directly from the property service.
   */
  private static final Property PARENT_ID_PROPERTY = new Property(
    ImmutableList.of(JPO_ISSUE_PROPERTIES),
    ImmutableList.of(PARENT_ID));

  /**
   * Jira derives the index field name for that property path; getChildren uses it both to request
   * values and as the key when reading them back.
   */
  private static final String PARENT_ID_LUCENE_FIELD =
    IssuePropertyClauseQueryFactory.getLuceneFieldName(PARENT_ID_PROPERTY);

  /**
   * Candidate bean names, tried in order by getBean; the first one that exists in the context is
   * used.
   */
  private static final String[] PARENT_CUSTOM_FIELD_HELPER = {
          "com.atlassian.rm.jpo.customfields.parent.ParentCustomFieldHelper",
          "com.atlassian.rm.jpo.plugin.customfields.parent.ParentCustomFieldHelper"
  };
  private static final String HIERARCHY_SERVICE =
    "com.atlassian.rm.jpo.core.hierarchy.HierarchyService";
  /**
   * Kept as an array so getBean can try more than one name.
   */
  private static final String[] TEAMS_SERVICE_BEANS = {
    "com.atlassian.rm.teams.core.team.DefaultFullTeamService"
  };

  private static final String PARENT_CUSTOM_FIELD_SERVICE =
          "com.atlassian.rm.jpo.customfields.parent.DefaultParentCustomFieldService";
  /**
   * Compared against the runtime class name in isTeamCustomField, so the check works without
   * loading that class here.
   */
  private static final String TEAM_FIELD_TYPE = "com.atlassian.rm.teams.customfields.team.TeamCustomFieldType";
  public static final String TEAM_FIELD_TYPE_KEY = "com.atlassian.teams:rm-teams-custom-field-team";

  private final IssueService myIssueService;
  private final PluginAccessor myPluginAccessor;
  private final IssuePropertyService myIssuePropertyService;
  private final StructurePluginHelper myPluginHelper;
  private final StructureLuceneHelper myLuceneHelper;
  /**
   * Handed to OsgiHacks to reach the application contexts of other plugin bundles.
   */
  private final BundleContext myBundleContext;

  public PortfolioIntegration(IssueService issueService, PluginAccessor pluginAccessor,
                              IssuePropertyService issuePropertyService, StructurePluginHelper pluginHelper,
                              StructureLuceneHelper luceneHelper, BundleContext bundleContext)
  {
    myIssueService = issueService;
    myPluginAccessor = pluginAccessor;
    myIssuePropertyService = issuePropertyService;
    myPluginHelper = pluginHelper;
    myBundleContext = bundleContext;
    myLuceneHelper = luceneHelper;
  }

  /**
   * Only an enabled plugin counts; a plugin that is installed but disabled gives false.
   */
  public boolean isRoadmapsAvailable() {
    Plugin rmPlugin = myPluginAccessor.getPlugin(RM_PLUGIN_KEY);
    return (rmPlugin != null) && (rmPlugin.getPluginState() == PluginState.ENABLED);
  }

  public boolean isPortfolioAvailable() {
    Plugin jpoPlugin = getJpoPlugin();
    return (jpoPlugin != null) && (jpoPlugin.getPluginState() == PluginState.ENABLED);
  }

  @Nullable
  public String getJpoVersion() {
    // Passes the plugin, which may be null, to IntegrationUtils, so the result can be null.
    return IntegrationUtils.getVersion(getJpoPlugin());
  }

  /**
   * Used as a suffix in warnings, so logs show which JPO version produced an error.
   */
  public String versionMsg() {
    return "JPO version: " + getJpoVersion();
  }

  @Nullable
  private Plugin getJpoPlugin() {
    return myPluginAccessor.getPlugin(JPO_PLUGIN_KEY);
  }

  @Nullable
  private Plugin getPTMPlugin() {
    return myPluginAccessor.getPlugin(PTM_PLUGIN_KEY);
  }

  /**
   * Returns null when team management is disabled or the bean lookup fails; the callers check team
   * management first and catch any exception thrown by the reflective calls they make on this
   * result.
   */
  private Object getTeamService() {
    if (isPortfolioTeamManagementAvailable()) {
      try {
        return OsgiHacks.withApplicationContext(myBundleContext, PTM_PLUGIN_KEY, (applicationContext, bundle) -> {
          return getBean(applicationContext, TEAMS_SERVICE_BEANS);
        });
      } catch (Exception | LinkageError e) {
        considerateLogger.warn("jpo-error", "Error loading team service, " + versionMsg(), e);
        return null;
      }
    }
    return null;
  }

  /**
   * Listing all teams also needs the roadmaps plugin, while shareable teams and lookup by id need
   * only team management.
   */
  public boolean isPortfolioTeamsAvailable() {
    return isPortfolioTeamManagementAvailable() && isRoadmapsAvailable();
  }

  private boolean isPortfolioTeamManagementAvailable() {
    Plugin ptmPlugin = getPTMPlugin();
    return (ptmPlugin != null) && (ptmPlugin.getPluginState() == PluginState.ENABLED);
  }

  /**
   * Compares class names instead of using instanceof, so the team field type class never has to be
   * loadable from this plugin.
   */
  public static boolean isTeamCustomField(@NotNull CustomFieldType<?, ?> cft) {
    return TEAM_FIELD_TYPE.equals(cft.getClass().getName());
  }

  public static boolean isTargetDateField(CustomField field) {
    if (field == null) return false;
    String typeKey = field.getCustomFieldType().getKey();
    return CUSTOM_FIELD_TARGET_END_KEY.equals(typeKey) || CUSTOM_FIELD_TARGET_START_KEY.equals(typeKey);
  }

  /**
   * Turns the installed JPO version into a signature; a signature of 0 means the version could not
   * be resolved.
   */
  public static boolean isTargetFieldUTCShiftRequired() {
    String version = CommonUtil.getPluginVersion(PortfolioIntegration.JPO_PLUGIN_KEY);
    int signature = CommonUtil.getVersionSignature(version);
    if (signature == 0) {
      // if version cannot be resolved, we assume the shift is NOT required (shift == correct values)
      return false;
    }
    // version ranges alternate between requiring and not requiring the UTC shift
    if (signature < 90_421) return true;
    // Traced: 90_420 gives true, 90_421 to 90_499 give false, 90_500 to 91_207 give true, and
    // 91_208 or higher gives false.
    if (signature < 90_500) return false;
    if (signature < 91_208) return true;
    return false;
  }

  /**
   * Plain holder for team data read by reflection; equality and hashing use only the id, so two
   * Team objects with the same id but different titles are equal.
   */
  public static class Team {

    private final Long id;
    private final String title;

    public Team(Long id, String title) {
      this.id = id;
      this.title = title;
    }

    @NotNull
    public Long getId() {
      return id;
    }

    @NotNull
    public String getTitle() {
      return title;
    }

    @Nullable
    public static Team fromPortfolioTeam(Object /*PortfolioTeam*/ x) {
      try {
        Long id = (Long) CommonHacks.callMethod(x, "getId");
        Object titleDescription = CommonHacks.callMethod(x, "getDescription");
        String title = (String) CommonHacks.callMethod(titleDescription, "getTitle");
        return new Team(id, title);
      } catch (Exception e) {
        considerateLogger.warn("jpo-error", "Can't read Team data from POJO's", e);
        return null;
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Team team = (Team) o;
      return id.equals(team.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id);
    }
  }

  /**
   * Takes the child's and the parent's issue type ids, in that order, and answers whether the JPO
   * hierarchy allows that link.
   */
  @FunctionalInterface
  interface ParentRelationshipValidator {
    boolean isValid(String childIssueTypeId, String parentIssueTypeId);
  }

  /**
   * The team service returns a map, and only its values are turned into Teams; if the service is
   * unavailable or any call fails, the result is an empty list and never null.
   */
  @NotNull
  public List<Team> getShareableTeams() {
    if (isPortfolioTeamManagementAvailable()) {
      try {
        Map<?, ?> teams = (Map<?, ?>) CommonHacks.callMethod(getTeamService(), "getAllShareableTeams");
        return teams.values().stream().map(Team::fromPortfolioTeam).filter(Objects::nonNull).collect(Collectors.toList());
      } catch (Exception e) {
        considerateLogger.warn("jpo-error", "Error loading shareable teams", e);
      }
    }
    return Collections.emptyList();
  }

  @NotNull
  public List<Team> getAllTeams() {
    if (isPortfolioTeamsAvailable()) {
      try {
        // The reflective call passes the two int arguments 1 and 10000 and casts the result to a
        // Collection; any failure is logged and gives an empty list.
        Collection<?> teams = (Collection<?>) CommonHacks.callMethod(getTeamService(),
          "getTeams", int.class, 1, int.class, 10000);
        return teams.stream().map(Team::fromPortfolioTeam).filter(Objects::nonNull).collect(Collectors.toList());
      } catch (Exception e) {
        considerateLogger.warn("jpo-error", "Error loading teams", e);
      }
    }
    return Collections.emptyList();
  }

  @Nullable
  public Team getTeamById(Long id) {
    if (isPortfolioTeamManagementAvailable()) {
      try {
        Object optionalTeam;
        try {
          // Tries the one-argument getTeam first; the result is an optional-like wrapper, not a
          // team object.
          optionalTeam = CommonHacks.callMethod(getTeamService(), "getTeam", long.class, id);
        } catch (NoSuchMethodException e) {
          // fall back to the two-argument signature
          optionalTeam = CommonHacks.callMethod(getTeamService(), "getTeam", long.class, id, boolean.class, false);
        }
        // OptionalDelegate unwraps the wrapper, giving null when no team exists for that id, so a
        // missing team returns null without a warning.
        Object team = new OptionalDelegate(optionalTeam).getOrNull();
        return (team != null) ? Team.fromPortfolioTeam(team) : null;
      } catch (Exception e) {
        considerateLogger.warn("jpo-error", "Error loading team with ID=" + id, e);
        return null;
      }
    }
    return null;
  }

  // Returns children according to JPO parent relationships, excluding invalid parent relationships, i.e. those that
  // are forbidden in Portfolio hierarchy.
  @NotNull
  public LongArray getChildren(long parentId) {
    // Wraps the single id in the multi-parent query and keeps only the child ids, in the map's key
    // order, dropping the parent values.
    LongLongMap childParent = getChildren(LongArray.create(parentId));
    return LongArray.copy(childParent.keysIterator());
  }

  @NotNull
  public LongLongMap getChildren(LongIterable parentIds) {
    LongLongHppcOpenHashMap childParent = new LongLongHppcOpenHashMap();
    try {

      ParentRelationshipValidator validator = getParentRelationshipValidator();

      LongObjMap<String> parentIssueTypes = getIssueTypes(parentIds);

      myLuceneHelper.readIssueFields(parentIds, Arrays.asList(PARENT_ID_LUCENE_FIELD, "type"),
        (chunk, builder) -> {
          // Each chunk of parent ids becomes one IN clause on the issue.property field, filtered
          // by the parent_id property path.
          builder.addClause(LuceneUtil.createTerminalClause(ISSUE_PROPERTY, Operator.IN, new MultiValueOperand(chunk), PARENT_ID_PROPERTY));
        },
        (child, values) -> {
          String parent = values.get(PARENT_ID_LUCENE_FIELD);
          if( parent == null) {
            // well, this actually points at inconsistencies between the property index and the lucene index
            considerateLogger.warn("jpo-index-inconsistent", "Lucene index is inconsistent with property service. Parent for child " + child + " is null.");
            return;
          }
          // The parent id from the child's indexed property is also the key into the parent-type
          // map built above.
          long parentId = Long.parseLong(parent);
          String childType = values.get("type");
          String parentType = parentIssueTypes.get(parentId);

          // A child is skipped when its own type or its parent's type is missing from the index,
          // so no relationship is ever checked with a null type.
          if (isMissingIssueType(childType, child) || isMissingIssueType(parentType, parentId)) {
            return;
          }

          if (validator.isValid(childType, parentType)) {
            childParent.put(child, parentId);
          } else {
            logger.debug("Invalid parent relationship, parent type: {}, child types: {}", parentType, childType);
          }

        }
      );
    } catch (Exception e) {
      logger.debug("Error searching for children of {}", parentIds, e);
    }
    return childParent;
  }

  /**
   * Logs a warning and returns true for a null type, which tells the caller to skip that entry.
   */
  private boolean isMissingIssueType(@Nullable String issueType, long issueId) {
    if (issueType == null) {
      logger.warn("Can't read issue type from index for an issue {}", issueId);
      return true;
    }
    return false;
  }

  private LongObjMap<String> getIssueTypes(LongIterable issueIds)
    throws SearchException
  {
    LongObjHppcOpenHashMap<String> issueToType = new LongObjHppcOpenHashMap<>();
    // Reads the indexed type of each given issue and stores it in the map through the put
    // callback.
    myLuceneHelper.readIssueField(issueIds, null, "type", issueToType::put);
    return issueToType;
  }

  /**
   * Returns 0 to mean no parent in every failure case: invalid result, no property, empty value,
   * no parent_id key, empty parent_id, or any exception such as a bad number. For example, a
   * property value of {"parent_id":"10001"} returns 10001.
   */
  public long getParent(long childId) {
    try {
      // Reads the property as the current Structure user.
      EntityPropertyService.PropertyResult result =
        myIssuePropertyService.getProperty(StructureAuth.getUser(), childId, JPO_ISSUE_PROPERTIES);

      if (!result.isValid())
        return 0;

      EntityProperty property = result.getEntityProperty().getOrNull();

      if (property == null)
        return 0;

      String value = property.getValue();

      // The double negation is true for both null and empty strings.
      if( !StringUtils.isNotEmpty(value))
        return 0;

      JSONObject json = new JSONObject(value);

      if( !json.has(PARENT_ID))
        return 0;

      String parent = json.getString(PARENT_ID);

      if(!StringUtils.isNotEmpty(parent)) {
        return 0;
      }

      return Long.parseLong(parent);
    } catch (Exception | LinkageError e) {
      logger.debug("Error getting parent id of {}", childId, e);
      return 0;
    }
  }


  /**
   * The basic checks run first, and the checks that need JPO's own context run only when the basic
   * checks found nothing. The returned result carries both issues, so setParent can be called with
   * it later.
   */
  @NotNull
  public SetParentResult validateSetParent(@Nullable Issue parent, @Nullable Issue child) {
    ErrorCollection errors = new SimpleErrorCollection();
    validateSetParent0(parent, child, errors);
    if (!errors.hasAnyErrors()) {
      // validateSetParent0 always adds an error for a null child, so the child is non-null
      // whenever this branch runs.
      assert child != null;
      jpoValidateSetParent(parent, child, errors);
    }
    return new SetParentResult(parent, child, errors);
  }

  /**
   * Errors add up instead of stopping at the first one, so a disabled JPO plugin and a subtask
   * child both show. A null parent is accepted and means the parent is removed. A child without an
   * id passes, and its edit-permission check is skipped, but a child id of 0 or less is rejected.
   */
  protected void validateSetParent0(@Nullable Issue parent, @Nullable Issue child, @NotNull ErrorCollection errors) {
    if (!isPortfolioAvailable()) {
      // check 0 - portfolio must be enabled
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-portfolio"));
    }
    // The && binds tighter than ||, so this means child is null, or child has an id that is 0 or
    // less.
    if (child == null || child.getId() != null && child.getId() <= 0) {
      // check 0 - child issue must be provided
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-child"));
    } else if (child.isSubTask()) {
      // check 1 - child can't be subtask
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.child-is-subtask"));
    } else if (child.getId() != null && !myPluginHelper.isIssueEditable(child, StructureAuth.getUser())) {
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-edit-perm"));
    }
    if (parent != null) {
      if (parent.getId() == null || parent.getId() <= 0) {
        // check 0 - parent issue must be persistent
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.no-parent"));
      } else if (parent.isSubTask()) {
        // check 1 - parent can't be subtask
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.parent-is-subtask"));
      }
    }
  }

  /**
   * Runs code inside the JPO bundle's Spring context. If the bundle or the context is missing, it
   * logs a warning, passes a localized error to errorConsumer and returns null without running the
   * code. Exceptions thrown by the code reach the caller.
   */
  private <R, E extends Exception> R withJpoPluginApplicationContext(
    @NotNull Function2E<? super ApplicationContext, ? super Bundle, ? extends R, E> code,
    @NotNull Consumer<String> errorConsumer) throws Exception
  {
    return OsgiHacks.withApplicationContext(myBundleContext, JPO_PLUGIN_KEY, (applicationContext, bundle) -> {
      if (bundle == null) {
        considerateLogger.warn("jpo-no-bundle", "Cannot obtain JPO Bundle, " + versionMsg());
        errorConsumer.accept(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
        return null;
      }
      if (applicationContext == null) {
        considerateLogger.warn("jpo-no-app-context", "Cannot obtain JPO ApplicationContext, " + versionMsg());
        errorConsumer.accept(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
        return null;
      }
      return code.apply(applicationContext, bundle);
    });
  }

  /**
   * JPO checks add their messages to the same collection as the basic checks; an exception or
   * linkage error is reduced to a single generic JPO error message.
   */
  protected void jpoValidateSetParent(@Nullable Issue parent, @NotNull Issue child, @NotNull ErrorCollection errors) {
    try {
      withJpoPluginApplicationContext((applicationContext, bundle) -> {
        return jpoValidateSetParent0(applicationContext, bundle, parent, child, errors);
      }, errors::addErrorMessage);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("jpo-error", "Error validating parent issue update, " + versionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
    }
  }

  /**
   * Checks run in this order: helper lookup, child editability, relationship validity (only when
   * there is a parent), and existence of the Parent Link field. The first three each stop after
   * adding one error; the last adds its error and returns as well. It always returns null so it
   * can serve as a Function2E.
   */
  protected Void jpoValidateSetParent0(@NotNull ApplicationContext applicationContext, @NotNull Bundle bundle,
                                       @Nullable Issue parent, @NotNull Issue child, @NotNull ErrorCollection errors)
    throws Exception
  {
    Object pcfh = getParentCustomFieldHelper(applicationContext);
    if (pcfh == null) {
      considerateLogger.warn("jpo-no-pcfh", "Cannot obtain JPO ParentCustomFieldHelper, " + versionMsg());
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }
    // Compared with Boolean.TRUE, so a null or non-boolean result counts as not editable.
    Object editable = CommonHacks.callMethod(pcfh, "isParentEditable", Issue.class, child);
    if (!Boolean.TRUE.equals(editable)) {
      // check 2 - child issue must be editable (has Parent Link selector)
      Object message = CommonHacks.callMethod(pcfh, "getParentNotEditableErrorMessage", Issue.class, child);
      // JPO's own message is used when it is a non-empty string; otherwise the local message below
      // is added.
      if (message instanceof String && StringUtils.isNotEmpty((String)message)) {
        errors.addErrorMessage((String)message);
      } else {
        // no message from JPO, so let's add own error message
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.parent-not-editable"));
      }
      return null;
    }
    if (parent != null) {
      // check 3 - parent relation must be valid
      ParentRelationshipValidator validator = getParentRelationshipValidator0(applicationContext, bundle, errors::addErrorMessage);
      if (validator == null) {
        return null;
      }
      // Passes the child's type first and the parent's second, matching the validator's parameter
      // order.
      if (!validator.isValid(child.getIssueTypeId(), parent.getIssueTypeId())) {
        errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.invalid-relationship"));
        return null;
      }
    }
    // finally, Parent Link field must exist
    CustomField parentCF = getParentCustomField(applicationContext);
    if (parentCF == null) {
      considerateLogger.warn("jpo-no-cf", "Cannot obtain JPO Parent Link custom field");
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
    }
    return null;
  }

  /**
   * Used for index searches, so error messages go to a consumer that drops them. If an exception
   * occurs, the returned validator rejects every pair, and getChildren then finds no children.
   */
  private ParentRelationshipValidator getParentRelationshipValidator() {
    try {
      Consumer<String> ignoreConsumer = error -> {};
      return withJpoPluginApplicationContext((applicationContext, bundle) -> {
        return getParentRelationshipValidator0(applicationContext, bundle, ignoreConsumer);
      }, ignoreConsumer);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("jpo-error", "Error getting parent relationship validator, " + versionMsg(), e);
      return (childIssueTypeId, parentIssueTypeId) -> false;
    }
  }

  /**
   * Loads the HierarchyService class through the JPO bundle, because the bean is looked up by that
   * type. The returned lambda keeps both the class and the bean, and any error in a later call
   * gives false.
   */
  private ParentRelationshipValidator getParentRelationshipValidator0(@NotNull ApplicationContext applicationContext, @NotNull Bundle bundle, @NotNull Consumer<String> errorConsumer) {
    Class<?> HS = loadHierarchyServiceClass(bundle);
    if (HS == null) {
      considerateLogger.warn("jpo-no-hs", "Cannot load JPO HierarchyService class, " + versionMsg());
      errorConsumer.accept(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }
    Object/*HierarchyService*/ hs = applicationContext.getBean(HS);
    if (hs == null) {
      considerateLogger.warn("jpo-no-dhs", "Cannot obtain JPO DefaultHierarchyService, " + versionMsg());
      errorConsumer.accept(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
      return null;
    }
    return (childIssueTypeId, parentIssueTypeId) -> {
      try {
        // Passes the loaded class as well as the bean, together with the argument types and
        // values, and gives false for both boolean flags.
        Object valid = CommonHacks.callMethod(HS, hs, "isValidParentRelationship",
          String.class, childIssueTypeId,
          boolean.class, Boolean.FALSE,
          String.class, parentIssueTypeId,
          boolean.class, Boolean.FALSE
        );
        return Boolean.TRUE.equals(valid);
      } catch (Exception e) {
        considerateLogger.warn("jpo-parent-validation-error", "Error validating parent issue update", e);
        return false;
      }
    };
  }

  private Object /*ParentCustomFieldHelper*/ getParentCustomFieldHelper(@NotNull ApplicationContext applicationContext) {
    return getBean(applicationContext, PARENT_CUSTOM_FIELD_HELPER);
  }

  /**
   * A class that cannot be found gives null, which the caller logs and reports.
   */
  private Class<?> loadHierarchyServiceClass(@NotNull Bundle bundle) {
    Class<?> HS;
    try {
      HS = bundle.loadClass(HIERARCHY_SERVICE);
    } catch (ClassNotFoundException e) {
      HS = null;
    }
    return HS;
  }

  /**
   * An invalid validation result is returned unchanged and nothing is updated. Otherwise all
   * checks run again with a fresh error collection, so the write does not rely on the earlier
   * result.
   */
  @NotNull
  public SetParentResult setParent(@NotNull SetParentResult validationResult) {
    if (!validationResult.isValid()) {
      return validationResult;
    }
    Issue parent = validationResult.myParentIssue;
    Issue child = validationResult.myChildIssue;

    ErrorCollection errors = new SimpleErrorCollection();
    validateSetParent0(parent, child, errors);
    if (!errors.hasAnyErrors()) {
      assert child != null;
      jpoSetParent(parent, child, errors);
    }
    return new SetParentResult(parent, child, errors);
  }

  protected void jpoSetParent(@Nullable Issue parent, @NotNull Issue child, @NotNull ErrorCollection errors) {
    try {
      withJpoPluginApplicationContext((applicationContext, bundle) -> {
        // The write happens only if these repeated checks added no errors.
        jpoValidateSetParent0(applicationContext, bundle, parent, child, errors); // yes, this is needed here as well
        if (!errors.hasAnyErrors()) {
          try {
            ServiceResult result = setParentWithIssueInputParams(applicationContext, parent, child);
            // When the update fails, its errors are merged into the caller's collection, and the
            // warning names the child key and the parent key, or "none" when there is no parent.
            if (!result.isValid()) {
              errors.addErrorCollection(result.getErrorCollection());
              considerateLogger.warn("jpo-error", "Error setting link between child " + child.getKey() +
                " and parent " + Optional.fromNullable(parent).transform(Issue::getKey).or("none"));
            }
          } catch (Exception e) {
            considerateLogger.warn("jpo-error", "Error validating parent issue update, " + versionMsg(), e);
            errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
          }
        }
        return null;
      }, errors::addErrorMessage);
    } catch (Exception | LinkageError e) {
      considerateLogger.warn("jpo-error", "Error validating parent issue update, " + versionMsg(), e);
      errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.jpo-error"));
    }
  }

  /**
   * A missing Parent Link field throws here, and jpoSetParent's inner catch turns that into the
   * generic JPO error message.
   */
  private ServiceResult setParentWithIssueInputParams(@NotNull ApplicationContext applicationContext, @Nullable Issue parent, @NotNull Issue child) throws Exception {
    CustomField parentCustomField = getParentCustomField(applicationContext);
    if (parentCustomField == null)
      throw new Exception("Parent Link custom field not found");

    // When there is no parent, the field value is a one-element array holding null.
    IssueInputParameters inputParameters = createInputParameters(parentCustomField, parent);

    return setParentUpdateIssue(child.getId(), inputParameters);
  }

  @Nullable
  private CustomField getParentCustomField(ApplicationContext applicationContext) throws Exception {
    // The service returns an optional-like wrapper, which OptionalDelegate unwraps so that an
    // absent field gives null.
    Object parentCustomFieldService = getBean(applicationContext, PARENT_CUSTOM_FIELD_SERVICE);
    Object optionalCustomField = CommonHacks.callMethod(parentCustomFieldService, "getParentCustomField");
    return (CustomField)new OptionalDelegate(optionalCustomField).getOrNull();
  }

  /**
   * Validates and then updates as the current user; a failed validation result is returned as it
   * is, because it is itself a ServiceResult carrying the errors.
   */
  private ServiceResult setParentUpdateIssue(Long id, IssueInputParameters params) {
    ApplicationUser user = StructureAuth.getUser();
    IssueService.UpdateValidationResult result = myIssueService.validateUpdate(user,
      id, params);
    return result.isValid() ? myIssueService.update(user, result) : result;
  }

  /**
   * Builds parameters that map only the Parent Link field id to a one-element value array.
   */
  private IssueInputParameters createInputParameters(CustomField parentLinkField, @Nullable Issue parent) {
    String parentKey = parent == null ? null : parent.getKey();
    String[] fieldValue = {parentKey};
    IssueInputParameters params =
      myIssueService.newIssueInputParameters(Collections.singletonMap(parentLinkField.getId(), fieldValue));
    // Keeps existing values of fields that are not provided and skips the screen check, so only
    // the Parent Link field is set and the update does not depend on that field being on a screen.
    params.setRetainExistingValuesWhenParameterNotProvided(true, true);
    params.setSkipScreenCheck(true);
    return params;
  }

  /**
   * Tries each name in order, moving on when the bean is null or not defined, and returns null
   * when none match; other exceptions from the context reach the caller.
   */
  @Nullable
  private Object getBean(@NotNull ApplicationContext applicationContext, String... namesToTry) {
    for (String name : namesToTry) {
      try {
        Object bean = applicationContext.getBean(name);
        if (bean == null) continue;
        return bean;
      } catch (NoSuchBeanDefinitionException e) {
        // next name
      }
    }
    return null;
  }

  /**
   * Validity comes from the ServiceResultImpl error collection; the stored issues let setParent
   * act on exactly what was validated. The constructor is private, so only this class creates
   * results.
   */
  public static class SetParentResult extends ServiceResultImpl {
    private final Issue myParentIssue;
    private final Issue myChildIssue;

    private SetParentResult(Issue parentIssue, Issue childIssue, ErrorCollection errors) {
      super(errors);
      this.myParentIssue = parentIssue;
      this.myChildIssue = childIssue;
    }
  }
}
