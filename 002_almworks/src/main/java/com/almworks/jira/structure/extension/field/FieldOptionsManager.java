/*
 * Supplies the selectable values of Jira fields for a filter UI and turns the values a user picked
 * into a JQL Query. Each supported field maps to a FieldOptionsSource: system fields come from a
 * fixed map keyed by field id, and custom fields are matched by their custom field type through an
 * ordered list of factories, including optional ones backed by the Portfolio, GreenHopper and
 * Tempo integrations. Most option lists are built by suppliers scoped to the enabled projects the
 * current user may browse and are sorted with that user's collator. The public methods resolve a
 * field through FieldManager, pick its source, and fall back to a source that yields nothing.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.almworks.structure.commons.util.ConstantsSequenceComparator;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.SearchContextFactory;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.extension.field.QueryBuilderUtil.cf;
import static com.almworks.jira.structure.util.Util.getIssueTypesForProjects;
import static com.almworks.jira.structure.util.Util.highlightHtml;
import static com.almworks.jira.structure.util.Util.userLabel;
import static java.util.Comparator.comparing;

public class FieldOptionsManager {
  /**
   * Id of the pseudo-option meaning "field has no value"; it is kept out of real option lookups
   * and instead adds the field's is-empty clause or the source's empty option.
   */
  public static final String EMPTY_ID = "special:EMPTY";
  /**
   * Shared test for the EMPTY_ID pseudo-option; a null value simply fails it, because equals is
   * called on the constant.
   */
  public static final Predicate<String> empty = value -> EMPTY_ID.equals(value);
  private static final Logger log = LoggerFactory.getLogger(FieldOptionsManager.class);
  /**
   * Fallback source for fields with no source: no options, no empty option and a null query, so
   * the public methods can use orElse(EMPTY) instead of null checks.
   */
  private static final FieldOptionsSource EMPTY = new FieldOptionsSource() {
    @Override
    @NotNull
    public FieldOptions[] search(@NotNull String query, @Nullable Integer limit) {
      return FieldOptions.EMPTY;
    }

    @Override
    @NotNull
    public List<FieldOption> get(String... ids) {
      return Collections.emptyList();
    }

    @Override
    public Query buildQuery(Collection<String> optionIds) {
      return null;
    }

    @Override
    @Nullable
    public FieldOption getEmpty() {
      return null;
    }
  };

  /**
   * System field id to source; getSource consults this map before trying the custom field
   * factories.
   */
  private final Map<String, FieldOptionsSource> myFields;
  /**
   * Returns the source from the first factory that accepts a custom field, or null when none does.
   */
  private final CustomFieldOptionsSourceFactory myCompositeSourceFactory;
  private final FieldManager myFieldManager;
  /**
   * Recomputed on every get: the currently enabled projects, filtered down to those the current
   * user has BROWSE_PROJECTS permission on.
   */
  private final Supplier<List<Project>> myProjectsSupplier;
  private final SearchContextFactory mySearchContextFactory;
  /**
   * Comparators are wrapped in suppliers so that the collator is fetched for the user of the
   * current call, not the user at construction time.
   */
  private final Supplier<Comparator<String>> myAscendingByString;
  private final Supplier<Comparator<FieldOption>> myAscendingByLabel;
  /**
   * Options without a parent sort before options with one; when both have a parent, or both lack
   * one, the first comparator yields 0 and the value decides, so in group "Europe" the top-level
   * "Europe" precedes its children "France" and "Italy".
   */
  private final Supplier<Comparator<Option>> myAscendingByParentThenByValue;

  public FieldOptionsManager(StructurePluginHelper helper,
      IssueTypeSchemeManager issueTypeSchemeManager,
      ConstantsManager constManager,
      VersionManager versionManager,
      UserManager userManager,
      FieldManager fieldManager,
      LabelManager labelManager,
      OptionsManager optionsManager,
      ProjectComponentManager projectComponentManager,
      PortfolioIntegration portfolioIntegration,
      GreenHopperIntegration greenHopperIntegration,
      TempoIntegration tempoIntegration,
      WorkflowSchemeManager workflowSchemeManager,
      WorkflowManager workflowManager,
      PrioritySchemeManager prioritySchemeManager,
      PriorityManager priorityManager,
      CustomFieldManager customFieldManager,
      SearchContextFactory searchContextFactory,
      UserSearchService userSearchService) {
    myFieldManager = fieldManager;
    // Collator comparison makes ordering follow the current user's locale rules rather than raw
    // char codes.
    myAscendingByString = () -> {
      Collator collator = helper.getCollator(StructureAuth.getUser());
      return collator::compare;
    };
    myAscendingByLabel = () -> comparing(f -> f.label, myAscendingByString.get());
    myAscendingByParentThenByValue = () -> comparing(Option::getParentOption, (o1, o2) -> o1 == null ? (o2 == null ? 0 : -1) : (o2 == null ? 1 : 0)).thenComparing(Option::getValue, myAscendingByString.get());
    mySearchContextFactory = searchContextFactory;
    myProjectsSupplier = () -> helper.getConfiguration().getCurrentlyEnabledProjects().stream().filter(p -> helper.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, helper.getUser())).collect(Collectors.toList());

    Supplier<List<FieldOption>> projectFieldOptionsSupplier = () -> {
      // Project options use the project key as id and the name as label, plus a small avatar URL
      // built from the numeric project id.
      return myProjectsSupplier.get().stream().map(p -> new FieldOption(p.getKey(), p.getName(), "/secure/projectavatar?pid=" + p.getId() + "&size=small")).collect(Collectors.toList());
    };

    Supplier<List<FieldOption>> versionFieldOptionsSupplier = () -> {
      // Archived versions are dropped, then duplicates and ordering follow NamedFieldOption's own
      // equality and natural order.
      return versionManager.getAllVersionsForProjects(myProjectsSupplier.get(), false).stream()
        .filter(v -> !v.isArchived())
        .map(NamedFieldOption::new)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
    };

    // Issue types available in the visible projects' issue type schemes; reused by both the issue
    // type and status suppliers.
    Supplier<List<IssueType>> issueTypesSupplier = () -> getIssueTypesForProjects(myProjectsSupplier.get(), issueTypeSchemeManager);

    Supplier<List<FieldOptions>> issueTypeFieldOptionsSupplier = () -> {
      // Splits issue types into standard and sub-task groups, each becoming a FieldOptions with a
      // localized group label; groupingBy creates only the groups that have members, so projects
      // without sub-task types yield one group.
      return issueTypesSupplier.get().stream()
        .sorted((it1, it2) -> (it1.isSubTask() && it2.isSubTask()) || (!it1.isSubTask() && !it2.isSubTask()) ? 0 : (it1.isSubTask() ? 1 : -1))
        .collect(Collectors.groupingBy(IssueType::isSubTask)).entrySet().stream()
        .map(e -> FieldOptions.values(e.getValue().stream().map(FieldOption::new).collect(Collectors.toList()),
          helper.getI18n().getText(e.getKey() ? "sw.ext.gen.filter.by-field.group.subtask-issue-types" : "sw.ext.gen.filter.by-field.group.standard-issue-types"))
        )
        .collect(Collectors.toList());
    };

    Supplier<List<FieldOption>> statusFieldOptionsSupplier = () -> {
      // Statuses are gathered from the workflows used by the visible projects and their issue
      // types, deduplicated, ordered by constant sequence, and carry JSON extra data holding the
      // status category colour name (null when the status has no category).
      return Util.getWorkflows(myProjectsSupplier.get(), issueTypesSupplier.get(), workflowSchemeManager, workflowManager).stream()
        .map(JiraWorkflow::getLinkedStatusObjects)
        .flatMap(Collection::stream)
        .distinct()
        .sorted(ConstantsSequenceComparator.COMPARATOR)
        .map(status -> new FieldOption(status.getId(), status.getName(),
          null, null, StructureUtil.toJson(Collections.singletonMap("color",
        applyOrNull(status.getStatusCategory(), StatusCategory::getColorName)))))
        .collect(Collectors.toList());
    };

    Supplier<List<FieldOption>> priorityFieldOptionsSupplier = () -> {
      // Each visible project's priority scheme gives its default field config; its option ids are
      // resolved to priorities, deduplicated across projects and ordered by constant sequence.
      return myProjectsSupplier.get().stream().map(p -> prioritySchemeManager.getFieldConfigForDefaultMapping(prioritySchemeManager.getScheme(p)))
        .map(prioritySchemeManager::getOptions).flatMap(Collection::stream).map(priorityManager::getPriority)
        .distinct()
        .sorted(ConstantsSequenceComparator.COMPARATOR)
        .map(FieldOption::new)
        .collect(Collectors.toList());
    };

    // Components of all visible projects, deduplicated via NamedFieldOption and sorted by label
    // with the user's collator.
    Supplier<List<FieldOption>> componentFieldOptionsSupplier = () -> myProjectsSupplier.get().stream()
      .map(Project::getProjectComponents)
      .flatMap(Collection::stream)
      .map(NamedFieldOption::new)
      .distinct()
      .sorted(myAscendingByLabel.get())
      .collect(Collectors.toList());

    // Shared "no version" empty option for affected versions, fix versions and version custom
    // fields.
    Supplier<FieldOption> noVersionSupplier = () -> new FieldOption(EMPTY_ID, helper.getI18n().getText("common.filters.noversion"));

    // Each system field pairs a value provider with a query builder made from three parts: the
    // clause for chosen ids, the clause for "is empty", and an id-to-name function (for example a
    // status id to the status name) or null; reporter and assignee resolve ids through getUsers,
    // and labels search through a pre-filtered lookup.
    myFields = ImmutableMap.<String, FieldOptionsSource>builder()
      .put("project", FieldOptionsSource.build(projectFieldOptionsSupplier, QueryBuilderUtil.queryBuilder(
        JqlClauseBuilder::project,
        where -> where.project().isEmpty(),
        null)))
      .put("status", FieldOptionsSource.build(statusFieldOptionsSupplier, QueryBuilderUtil.queryBuilder(
        JqlClauseBuilder::status,
        where -> where.status().isEmpty(),
        id -> applyOrNull(constManager.getStatus(id), IssueConstant::getName))))
      .put("issuetype", FieldOptionsSource.buildGroups(issueTypeFieldOptionsSupplier, QueryBuilderUtil.queryBuilder(
        JqlClauseBuilder::issueType,
        where -> where.issueType().isEmpty(),
        null)))
      .put("versions", FieldOptionsSource.build(versionFieldOptionsSupplier,
        versionQueryBuilder(versionManager, JqlClauseBuilder::affectedVersion, JqlClauseBuilder::affectedVersionIsEmpty),
        noVersionSupplier))
      .put("fixVersions", FieldOptionsSource.build(versionFieldOptionsSupplier,
        versionQueryBuilder(versionManager, JqlClauseBuilder::fixVersion, JqlClauseBuilder::fixVersionIsEmpty),
        noVersionSupplier))
      .put("priority", FieldOptionsSource.build(priorityFieldOptionsSupplier, QueryBuilderUtil.queryBuilder(
        JqlClauseBuilder::priority,
        where -> where.priority().isEmpty(),
        null)))
      .put("reporter", FieldOptionsSource.build(userOrGroupQueryBuilder(userManager,
          (where, ids) -> where.reporter().in(ids),
          JqlClauseBuilder::reporterInGroup,
          JqlClauseBuilder::reporterIsEmpty),
        getUsers(userManager, helper, userSearchService),
        null,
        () -> new FieldOption(EMPTY_ID, helper.getI18n().getText("reporter.types.noreporter"))))
      .put("creator", createGenericUserGroupSourceBuilder(helper, userManager, userSearchService, false).apply("creator"))
      .put("assignee", FieldOptionsSource.build(userOrGroupQueryBuilder(userManager,
          (where, ids) -> where.assignee().in(ids),
          JqlClauseBuilder::assigneeInGroup,
          JqlClauseBuilder::assigneeIsEmpty),
        getUsers(userManager, helper, userSearchService),
        null,
        () -> new FieldOption(EMPTY_ID, helper.getI18n().getText("assignee.types.unassigned"))))
      .put("labels", FieldOptionsSource.build(QueryBuilderUtil.queryBuilder(
        (where, ids) -> where.labels().in(ids), JqlClauseBuilder::labelsIsEmpty,
        null),
        null,
        createPreFilteredLookup(query -> labelManager.getSuggestedLabels(StructureAuth.getUser(), null, query).stream()
          .map(FieldOption::new).sorted().collect(Collectors.toList()))))
      .put("components", FieldOptionsSource.build(componentFieldOptionsSupplier,
        componentQueryBuilder(projectComponentManager, (where, ids) -> where.component().in(ids),
          JqlClauseBuilder::componentIsEmpty),
        () -> new FieldOption(EMPTY_ID, helper.getI18n().getText("common.filters.nocomponent"))))
      .put("resolution", FieldOptionsSource.build(
        () -> constManager.getResolutions().stream().map(FieldOption::new).collect(Collectors.toList()),
        QueryBuilderUtil.queryBuilder(JqlClauseBuilder::resolution, where -> where.resolution().isEmpty(),
          id -> applyOrNull(constManager.getResolution(id), IssueConstant::getName)),
        () -> new FieldOption(EMPTY_ID, helper.getI18n().getText("common.resolution.unresolved"))))
      .build();
    // Select and multi-select fields: chosen ids go into an IN condition on the custom field
    // clause, and ids resolve to option values via OptionsManager.
    Function<String, FieldOptionsSource> genericOptionsSource = createGenericOptionsSourceBuilder(customFieldManager, optionsManager, fieldId -> optionsQueryBuilder(optionsManager, (where, ids) -> where.addStringCondition(cf(fieldId), Operator.IN, ids), QueryBuilderUtil.genericEmptyClause(fieldId)));
    // Cascading fields use ids shaped like the ones createGenericOptionsSourceBuilder emits:
    // "parentId:childId" for a child, plain "optionId" for a top-level option; each becomes a
    // cascadeOption() function condition taking the parent value, plus the child value when
    // present.
    Function<String, FieldOptionsSource> cascadeOptionsSource = createGenericOptionsSourceBuilder(customFieldManager, optionsManager, fieldId -> cascadeOptionsQueryBuilder((where, ids) -> {
      for (String id : ids) {
        if (id.contains(":")) {
          // A part that is not a number makes Long.parseLong throw NumberFormatException.
          String[] ocIds = id.split(":");
          Option c1 = optionsManager.findByOptionId(Long.parseLong(ocIds[0]));
          Option c2 = optionsManager.findByOptionId(Long.parseLong(ocIds[1]));
          // If either option id no longer resolves, the pair adds no condition and is skipped
          // without error.
          if (c1 != null && c2 != null) {
            where.addFunctionCondition(cf(fieldId),
              Operator.IN,
              "cascadeOption",
              c1.getValue(), c2.getValue());
          }
        } else {
          Option option = optionsManager.findByOptionId(Long.parseLong(id));
          if (option != null) {
            where.addFunctionCondition(cf(fieldId),
              Operator.IN,
              "cascadeOption",
              option.getValue());
          }
        }
      }
      // Conditions were added to the builder passed in, so the same builder is returned for the
      // query builder to finish.
      return where;
    }, QueryBuilderUtil.genericEmptyClause(fieldId)));

    // Order matters: the composite factory takes the first non-null result, and fieldTypeOf checks
    // isInstance, so a custom field type that is an instance of several listed classes is handled
    // by the earliest entry.
    CustomFieldOptionsSourceFactory[] buildInFactories = new CustomFieldOptionsSourceFactory[]{
      field -> fieldTypeOf(field, MultiUserCFType.class, createGenericUserGroupSourceBuilder(helper, userManager, userSearchService, false)),
      field -> fieldTypeOf(field, UserCFType.class, createGenericUserGroupSourceBuilder(helper, userManager, userSearchService, false)),
      // groups of a multi-group picker are matched by exact value instead of membersOf
      field -> fieldTypeOf(field, MultiGroupCFType.class, createGenericUserGroupSourceBuilder(helper, userManager, userSearchService, true)),
      field -> fieldTypeOf(field, VersionCFType.class, fieldId -> FieldOptionsSource.build(versionFieldOptionsSupplier,
        versionQueryBuilder(versionManager, (where, ids) -> where.addStringCondition(cf(fieldId), Operator.IN, ids),
          QueryBuilderUtil.genericEmptyClause(fieldId)),
        noVersionSupplier)),
      field -> fieldTypeOf(field, LabelsCFType.class, fieldId -> FieldOptionsSource.build(QueryBuilderUtil.queryBuilder(
        (where, ids) -> where.addStringCondition(cf(fieldId), Operator.IN, ids),
        QueryBuilderUtil.genericEmptyClause(fieldId),
        null),
        null,
        createPreFilteredLookup(query -> labelManager.getSuggestedLabels(StructureAuth.getUser(), null, field.getIdAsLong(), query).stream()
          .map(FieldOption::new).sorted().collect(Collectors.toList())))),
      field -> fieldTypeOf(field, MultiSelectCFType.class, genericOptionsSource),
      field -> fieldTypeOf(field, SelectCFType.class, genericOptionsSource),
      field -> fieldTypeOf(field, CascadingSelectCFType.class, cascadeOptionsSource),
      field -> fieldTypeOf(field, ProjectCFType.class,
        fieldId -> FieldOptionsSource.build(projectFieldOptionsSupplier, QueryBuilderUtil.queryBuilder(
        (where, ids) -> where.addStringCondition(cf(fieldId), Operator.IN, ids),
        QueryBuilderUtil.genericEmptyClause(fieldId),
        null)))
    };

    // Built-in factories are tried before the integration-backed ones.
    ImmutableList<CustomFieldOptionsSourceFactory> factories = ImmutableList.<CustomFieldOptionsSourceFactory>builder()
      .addAll(ImmutableList.copyOf(buildInFactories))
      .addAll(getOptionalCustomFieldOptionsSourceFactories(portfolioIntegration, greenHopperIntegration, tempoIntegration))
      .build();
    // The stream is lazy, so factories after the first match are not called; a null result means
    // the custom field is not supported.
    myCompositeSourceFactory = field -> factories.stream()
      .map(factory -> factory.getSource(field))
      .filter(Objects::nonNull)
      .findFirst().orElse(null);
  }

  @NotNull
  private static FieldOptionsSource.Lookup createPreFilteredLookup(
    Function<String, List<FieldOption>> getAllValues) {
    // getAllValues already filters by the query; the reported total is the full match count while
    // the page is cut to the limit, so 30 matching labels with limit 10 give a total of 30 and 10
    // values, and a null limit returns all 30.
    return (query, limit) -> {
      List<FieldOption> allValues = getAllValues.apply(query);
      List<FieldOption> page = limit == null ? allValues : allValues.stream().limit(limit).collect(Collectors.toList());
      return FieldOptions.values(allValues.size(), page);
    };
  }

  @NotNull
  private List<CustomFieldOptionsSourceFactory> getOptionalCustomFieldOptionsSourceFactories(
    PortfolioIntegration portfolioIntegration,
    GreenHopperIntegration greenHopperIntegration,
    TempoIntegration tempoIntegration) {
    // Integration factories return null when their integration is unavailable or the field's type
    // does not match, letting the composite factory move on.
    List<CustomFieldOptionsSourceFactory> result = new ArrayList<>();
    // Team ids are parsed to Long for a numeric IN condition, so a non-numeric id throws
    // NumberFormatException.
    Function<String, FieldOptionsSource> rmTeamsOptionsSource = fieldId -> FieldOptionsSource.build(() ->
        portfolioIntegration.getAllTeams().stream().map(FieldOption::new).collect(Collectors.toList()),
      QueryBuilderUtil.queryBuilder((where, ids) -> where.addNumberCondition(cf(fieldId), Operator.IN, Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList())),
        QueryBuilderUtil.genericEmptyClause(fieldId), null));
    // Applies only when Portfolio teams are available and the field's type is the team custom
    // field type.
    CustomFieldOptionsSourceFactory portfolioTeamsFactory = field -> portfolioIntegration.isPortfolioTeamsAvailable() && PortfolioIntegration.isTeamCustomField(field.getCustomFieldType()) ?
      rmTeamsOptionsSource.apply(field.getId()) : null;
    result.add(portfolioTeamsFactory);
    // The sprint source gets a label comparator built from the collator of the user at the time
    // the source is created.
    Function<String, FieldOptionsSource> sprintOptionsSource = fieldId -> new SprintOptionsSource(fieldId, greenHopperIntegration, myAscendingByLabel.get());
    // A field counts as a sprint field when its type equals the type of the GreenHopper sprint
    // field; with no sprint field, applyOrNull yields null and the factory declines.
    CustomFieldOptionsSourceFactory sprintFactory = field -> applyOrNull(
      greenHopperIntegration.getSprintCustomField(), f -> f.getCustomFieldType().equals(field.getCustomFieldType()) ? sprintOptionsSource.apply(field.getId()) : null);
    result.add(sprintFactory);
    // Only Tempo teams visible to the current user are offered.
    Function<String, FieldOptionsSource> teamsOptionsSource = fieldId -> FieldOptionsSource.build(() ->
        tempoIntegration.getTeamsUserCanSee(StructureAuth.getUser()).stream().map(FieldOption::new).collect(Collectors.toList()),
      QueryBuilderUtil.queryBuilder((where, ids) -> where.addNumberCondition(cf(fieldId), Operator.IN, Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList())),
        QueryBuilderUtil.genericEmptyClause(fieldId), null));
    CustomFieldOptionsSourceFactory tempoTeamsFactory = field -> tempoIntegration.isTeamsPluginAvailable() && TempoIntegration.isTeamCustomField(field.getCustomFieldType()) ?
      teamsOptionsSource.apply(field.getId()) : null;
    result.add(tempoTeamsFactory);
    return result;
  }

  @NotNull
  private static Function<String, FieldOptionsSource> createGenericUserGroupSourceBuilder(StructurePluginHelper helper, UserManager userManager,
    UserSearchService userSearchService, boolean matchGroupsExact) {
    // User ids go into an IN condition; group ids either match the stored group name exactly or
    // expand to membersOf("name") with the name wrapped in double quotes; EMPTY_ID adds an empty
    // condition.
    return fieldId -> FieldOptionsSource.build(userOrGroupQueryBuilder(userManager,
        (where, ids) -> where.addStringCondition(cf(fieldId), Operator.IN, ids),
        (where, id) -> matchGroupsExact ? where.addStringCondition(cf(fieldId), Operator.EQUALS, id) : where.addFunctionCondition(cf(fieldId), Operator.IN, "membersOf", "\"" + id + "\""),
        where -> where.addEmptyCondition(cf(fieldId))),
        getUsers(userManager, helper, userSearchService),
        null,
        () -> new FieldOption(EMPTY_ID, helper.getI18n().getText("userpicker.empty")));
  }

  @NotNull
  private Function<String, FieldOptionsSource> createGenericOptionsSourceBuilder(CustomFieldManager customFieldManager, OptionsManager optionsManager, Function<String, Function<Collection<String>, Query>> queryBuilderSupplier) {
    return fieldId -> FieldOptionsSource.build(() -> {
      // Options are looked up lazily, so a custom field id that does not resolve yields an empty
      // list.
      CustomField cf = customFieldManager.getCustomFieldObject(fieldId);
      if (cf == null) {
        return Collections.emptyList();
      }
      List<Long> projectIds = myProjectsSupplier.get().stream().map(Project::getId).collect(Collectors.toList());
      // A search context over the visible projects with null issue types; each issue context's
      // relevant field config is collected, with nulls and duplicates removed.
      SearchContext searchContext = mySearchContextFactory.create(null, projectIds, null);
      Stream<FieldConfig> configs = searchContext.getAsIssueContexts().stream()
        .map(cf::getRelevantConfig).filter(Objects::nonNull).distinct();
      // Flattens every config's options so each top-level option is followed by its child options.
      Stream<Option> options = configs.flatMap(config -> optionsManager.getOptions(config).stream()).flatMap(opt -> opt.getChildOptions().isEmpty() ? Stream.of(opt) : Stream.concat(Stream.of(opt), opt.getChildOptions().stream()));
      // Options are keyed by parent value (a top-level option by its own value), then by option
      // value, so equal text from different configs collapses into one entry.
      Map<String, Map<String, Option>> valueOptions = new HashMap<>();
      options.forEach(o -> {
        String childValue = o.getValue();
        // A top-level option shares its group with its children: "Europe" and its child "France"
        // both sit under key "Europe".
        String parentValue = o.getParentOption() != null ? o.getParentOption().getValue() : o.getValue();
        if (!valueOptions.containsKey(parentValue)) {
          Map<String, Option> childOptions = new HashMap<>();
          childOptions.put(childValue, o);
          valueOptions.put(parentValue, childOptions);
        } else if (!valueOptions.get(parentValue).containsKey(childValue)) {
          valueOptions.get(parentValue).put(childValue, o);
        } else {
          // Duplicate text: the option with the smaller id wins, so the choice does not depend on
          // config order; the asserts only run when assertions are enabled.
          Long oldId = valueOptions.get(parentValue).get(childValue).getOptionId();
          assert oldId != null;
          Long newId = o.getOptionId();
          assert newId != null;
          if (newId < oldId) {
            valueOptions.get(parentValue).put(childValue, o);
          }
        }
      });
      // Groups sort by parent value, entries within a group by parent-then-value; a child with id
      // 11 under parent 10 becomes id "10:11" and label "Europe - France", and a top-level option
      // keeps its plain id and value.
      return valueOptions.entrySet().stream().sorted(Map.Entry.comparingByKey(myAscendingByString.get())).flatMap(g -> g.getValue().values().stream().sorted(myAscendingByParentThenByValue.get())).map(
        option -> {
          String id = option.getParentOption() != null ? option.getParentOption().getOptionId() + ":" + option.getOptionId() : String.valueOf(option.getOptionId());
          String value = option.getParentOption() != null ? option.getParentOption().getValue() + " - " + option.getValue() : option.getValue();
          return new FieldOption(id, value);
        }).collect(Collectors.toList());
    }, queryBuilderSupplier.apply(fieldId));
  }

  @Nullable
  private static FieldOptionsSource fieldTypeOf(CustomField field, Class<?> fieldType,
    Function<String, FieldOptionsSource> supplier) {
    // Returns null unless the field's custom field type is an instance of fieldType, which is how
    // each built-in factory declines a field.
    return fieldType.isInstance(field.getCustomFieldType()) ? supplier.apply(field.getId()) : null;
  }

  private static Function<Collection<String>, Query> versionQueryBuilder(VersionManager versionManager,
    BiFunction<JqlClauseBuilder, String[], JqlClauseBuilder> addClause,
    Function<JqlClauseBuilder, JqlClauseBuilder> addNonEmpty) {
    // Version ids resolve to version names; an unknown id gives null and a non-numeric one throws
    // NumberFormatException.
    return QueryBuilderUtil.queryBuilder(addClause, addNonEmpty, id -> applyOrNull(versionManager.getVersion(Long.parseLong(id)), Version::getName));
  }

  private static Function<Collection<String>, Query> optionsQueryBuilder(OptionsManager optionsManager,
    BiFunction<JqlClauseBuilder, String[], JqlClauseBuilder> addClause,
    Function<JqlClauseBuilder, JqlClauseBuilder> addNonEmpty) {
    return QueryBuilderUtil.queryBuilder(addClause, addNonEmpty, id -> applyOrNull(optionsManager.findByOptionId(Long.parseLong(id)), Option::getValue));
  }

  private static Function<Collection<String>, Query> cascadeOptionsQueryBuilder(BiFunction<JqlClauseBuilder, String[], JqlClauseBuilder> addClause,
    Function<JqlClauseBuilder, JqlClauseBuilder> addNonEmpty) {
    // No id-to-name function, since the cascade clause builder already reads option values itself.
    return QueryBuilderUtil.queryBuilder(addClause, addNonEmpty, null);
  }

  private static Function<Collection<String>, Query> componentQueryBuilder(ProjectComponentManager projectComponentManager,
    BiFunction<JqlClauseBuilder, String[], JqlClauseBuilder> addClause,
    Function<JqlClauseBuilder, JqlClauseBuilder> addNonEmpty) {
    return QueryBuilderUtil.queryBuilder(addClause, addNonEmpty,
      id -> {
        // A missing component is reported by exception; it is swallowed so the id resolves to null
        // like other unknown ids.
        try {
          return applyOrNull(projectComponentManager.find(Long.parseLong(id)), ProjectComponent::getName);
        } catch (EntityNotFoundException ignore) {
        }
        return null;
      });
  }

  private static Function<Collection<String>, Query> userOrGroupQueryBuilder(
    UserManager userManager,
    BiFunction<JqlClauseBuilder, String[], JqlClauseBuilder> addUserClause,
    BiFunction<JqlClauseBuilder, String, JqlClauseBuilder> addGroupClause,
    Function<JqlClauseBuilder, JqlClauseBuilder> addEmptyClause) {
    return ids -> {
      // defaultOr joins every added clause with OR: ids "author:k1", "group:devs" and EMPTY_ID
      // give "user k1 OR member of devs OR empty".
      JqlClauseBuilder where = JqlQueryBuilder.newBuilder().where().defaultOr();

      // Ids prefixed "author:" carry a user key; keys are resolved to usernames for JQL, and
      // unknown keys are dropped.
      List<String> users = ids.stream().filter(Objects::nonNull).filter(id -> id.startsWith("author:")).map(key -> key.substring("author:".length())).map(userManager::getUserByKey).filter(Objects::nonNull).map(ApplicationUser::getName).collect(Collectors.toList());
      // No user clause is added when no key resolves, so an empty IN list is never built.
      if (!users.isEmpty()) {
        addUserClause.apply(where, users.toArray(new String[0]));
      }
      ids.stream().filter(Objects::nonNull).filter(id -> id.startsWith("group:")).map(id -> id.substring("group:".length())).forEach(id -> {
        JqlClauseBuilder builder = addGroupClause.apply(where, id); // adds the clause to the shared builder; the result is not used
      });

      if (ids.stream().anyMatch(empty)) {
        addEmptyClause.apply(where);
      }

      return where.endWhere().buildQuery();
    };
  }

  private static Function<String[], List<FieldOption>> getUsers(UserManager userManager, StructurePluginHelper helper, UserSearchService userSearchService) {
    return ids -> {
      // Resolves ids to display options in input order; unknown prefixes, unresolved users and
      // groups outside the current user's available groups all vanish from the result.
      Set<String> groups = helper.getAvailableGroupsForCurrentUser().stream().map(Group::getName).collect(Collectors.toSet());
      JiraServiceContext jiraContext = new JiraServiceContextImpl(helper.getUser());
      boolean canShowEmails = userSearchService.canShowEmailAddresses(jiraContext);
      // When the user may not run user searches, every "author:" id resolves to nothing; email
      // addresses appear in the label only if they may be shown.
      boolean canSeeUsers = userSearchService.canPerformAjaxSearch(jiraContext);
      return Arrays.stream(ids).map(id -> {
        if (id.startsWith("author:")) {
          if (!canSeeUsers) {
            return null;
          }
          ApplicationUser user = userManager.getUserByKey(id.substring("author:".length()));
          return user == null ? null : new FieldOption(id, user.getDisplayName(), null, highlightHtml(userLabel(user, canShowEmails), null), null);
        } else if (id.startsWith("group:")) {
          String group = id.substring("group:".length());
          return groups.contains(group) ? new FieldOption(id, group, null) : null;
        }
        return null;
      }).filter(Objects::nonNull).collect(Collectors.toList());
    };
  }

  /**
   * Null-safe apply, used wherever a lookup can return null.
   */
  private static <T, V> V applyOrNull(T obj, Function<T, V> func) {
    return obj == null ? null : func.apply(obj);
  }


  /**
   * System fields are matched by id first; only a custom field with no map entry goes to the
   * type-based factories, and a null field yields an empty Optional.
   */
  private Optional<FieldOptionsSource> getSource(@Nullable Field field) {
    FieldOptionsSource source = field == null ? null : myFields.get(field.getId());
    return Optional.ofNullable(source != null ? source :
      field instanceof CustomField ? myCompositeSourceFactory.getSource((CustomField) field) : null);
  }

  /**
   * A field is usable only if it has a source; a non-global custom field must also be associated
   * with at least one project the user can see.
   */
  private boolean isFieldAccessible(@Nullable Field field) {
    if (field == null) {
      return false;
    }
    FieldOptionsSource source = getSource(field).orElse(null);
    if (source == null) {
      return false;
    }
    if (field instanceof CustomField) {
      CustomField customField = (CustomField) field;
      if (customField.isGlobal()) {
        return true;
      }
      List<Project> associatedProjects = ((CustomField) field).getAssociatedProjectObjects();
      return myProjectsSupplier.get().stream().anyMatch(associatedProjects::contains);
    }
    return true;
  }


  public FieldOptions[] getFieldValues(@NotNull String fieldId, @NotNull String query, @Nullable Integer pageSize) {
    // Unknown or unsupported fields fall back to EMPTY, which yields no option groups.
    FieldOptionsSource source = getSource(myFieldManager.getField(fieldId)).orElse(EMPTY);
    FieldOptions[] options = source.search(query, pageSize);
    return Arrays.stream(options).map(opts -> {
      String groupLabel = opts.getLabel();
      FieldOption empty = source.getEmpty();
      // The empty option is prepended to a group whose label matches the query case-insensitively,
      // so an empty query always shows it; the total count stays the source's and does not include
      // it.
      if (empty != null && empty.label.toLowerCase().contains(query.toLowerCase())) {
        List<FieldOption> values = new ArrayList<>(opts.getValues());
        values.add(0, empty);
        return FieldOptions.values(opts.getTotalCount(), values, groupLabel);
      }
      return opts;
    }).toArray(FieldOptions[]::new);

  }

  public List<FieldOption> getFieldValues(String fieldId, List<String> optionIds) {
    FieldOptionsSource source = getSource(myFieldManager.getField(fieldId)).orElse(EMPTY);
    // Resolved options are keyed by id so the result can follow the caller's order; a repeated id
    // keeps the last option.
    Map<String, FieldOption> options = new HashMap<>();
    source.get(optionIds.toArray(new String[0])).forEach(option -> options.put(option.id, option));

    // EMPTY_ID is skipped here; ids the source cannot resolve get a placeholder label, so "42"
    // becomes "option_42".
    List<FieldOption> fieldOptions = optionIds.stream().filter(id -> !FieldOptionsManager.empty.test(id)).map(id -> {
      FieldOption option = options.get(id);
      return option != null ? option : new FieldOption(id, "option_" + id);
    }).collect(Collectors.toList());

    FieldOption emptyOption = source.getEmpty();
    // The empty option goes last, and only when it was requested and the source defines one.
    if (optionIds.stream().anyMatch(FieldOptionsManager.empty) && emptyOption != null) {
      fieldOptions.add(emptyOption);
    }
    return fieldOptions;
  }

  public Query buildQuery(String fieldId, List<String> optionIds) {
    // Unsupported fields reach EMPTY, whose query is null.
    return getSource(myFieldManager.getField(fieldId)).orElse(EMPTY).buildQuery(optionIds);
  }

  @Nullable
  public Field getSupportedField(@Nullable String fieldId) {
    Field field = myFieldManager.getField(fieldId);
    return isFieldAccessible(field) ? field : null;
  }

  @NotNull
  public List<Field> getSupportedFields() {
    try {
      // Only navigable fields available to the current user that pass isFieldAccessible are
      // returned; a FieldException is logged and yields an empty list.
      return myFieldManager.getAvailableNavigableFields(StructureAuth.getUser()).stream().filter((this::isFieldAccessible)).collect(Collectors.toList());
    } catch (FieldException e) {
      log.error("Error obtaining NavigableFields for the current user", e);
    }
    return Collections.emptyList();
  }


}
