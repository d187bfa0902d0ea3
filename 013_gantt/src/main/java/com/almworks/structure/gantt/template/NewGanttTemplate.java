/*
 * Drives a wizard that turns the user's step-by-step answers into a new structure with a Gantt
 * chart attached. `createStep` maps a lowercase step name to a step object; each step object is
 * rebuilt from the shared `params` map every time it is needed, so the map is the only state
 * passed between steps. `configureNewStructure` then uses those answers in four stages. It fills
 * the structure's forest with generators, creates a Gantt config and a Gantt bound to the
 * structure, creates a default view, and records usage statistics. The stages run in that order
 * and stop at the first failure.
 */
package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.template.StructureTemplateException;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager;
import com.almworks.structure.gantt.calendar.WorkCalendarBean;
import com.almworks.structure.gantt.config.CustomEstimateFormat;
import com.almworks.structure.gantt.config.GanttConfigBeanBuilder;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.almworks.structure.gantt.config.GanttConfigKeys;
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager;
import com.almworks.structure.gantt.config.ServerGanttPermissions;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.gantt.SprintsAndVersionsSettings;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.links.LinkDirection;
import com.almworks.structure.gantt.util.JsonUtil;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.SortOrder;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewGanttTemplate extends NewGanttBasicTemplate {
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final IssueTypeManager myIssueTypeManager;
  private final IssueLinkTypeManager myIssueLinkTypeManager;
  private final FieldManager myFieldManager;
  private final JqlQueryParser myQueryParser;
  private final SearchService mySearchService;
  private final GeneratorManager myGeneratorManager;
  private final ForestService myForestService;
  private final ProjectManager myProjectManager;
  private final FolderManager myFolderManager;
  private final GanttManager myGanttManager;
  private final GanttConfigDefaults myGanttConfigDefaults;
  private final PortfolioIntegration myPortfolioIntegration;
  private final SubTaskManager mySubTaskManager;
  private final DoubleConverter myDoubleConverter;
  private final StructureStatisticsRecorder myStatisticsRecorder;

  public NewGanttTemplate(StructurePluginHelper pluginHelper, GreenHopperIntegration greenHopperIntegration,
    IssueTypeManager issueTypeManager, IssueLinkTypeManager issueLinkTypeManager, FieldManager fieldManager,
    JqlQueryParser queryParser, SearchService searchService, GeneratorManager generatorManager,
    ForestService forestService, ProjectManager projectManager, FolderManager folderManager, JiraGanttServiceProviderManager ganttConfigManager,
    GanttManager ganttManager, GanttConfigDefaults ganttConfigDefaults, PortfolioIntegration portfolioIntegration,
    AOWorkCalendarManager workCalendarManager, StructureViewManager structureViewManager, SubTaskManager subTaskManager,
    DoubleConverter doubleConverter, StructureStatisticsRecorder statisticsRecorder, GanttLicenseManager licenseManager) {
    super(pluginHelper, structureViewManager, workCalendarManager, ganttConfigManager, licenseManager);
    myGreenHopperIntegration = greenHopperIntegration;
    myIssueTypeManager = issueTypeManager;
    myIssueLinkTypeManager = issueLinkTypeManager;
    myFieldManager = fieldManager;
    myQueryParser = queryParser;
    mySearchService = searchService;
    myGeneratorManager = generatorManager;
    myForestService = forestService;
    myProjectManager = projectManager;
    myFolderManager = folderManager;
    myGanttManager = ganttManager;
    myGanttConfigDefaults = ganttConfigDefaults;
    myPortfolioIntegration = portfolioIntegration;
    mySubTaskManager = subTaskManager;
    myDoubleConverter = doubleConverter;
    myStatisticsRecorder = statisticsRecorder;
  }

  /**
   * Offered only when Gantt is licensed and the current user may configure generators, since the
   * template creates generator rows in the forest.
   */
  @Override
  public boolean isEnabled() {
    return myLicenseManager.isLicensed() && myPluginHelper.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, StructureAuth.getUser());
  }

  @NotNull
  @Override
  public String getInitialStep() {
    return Step.SCOPE.toStepName();
  }

  @NotNull
  @Override
  public NewStructureTemplateStep createStep(@NotNull String step, @NotNull Map<String, Object> params,
    NewStructureTemplateContext context) throws StructureTemplateException
  {
    // Any name that does not match an enum constant (case-insensitively) makes `valueOf` throw. It
    // is reported as an unknown step, with the name HTML-encoded because it is echoed back in the
    // page.
    Step stepEnum;
    try {
      stepEnum = Step.fromStepName(step);
    } catch (Exception e) {
      throw new StructureTemplateException(context.getText("s.tpl.error.unknown-step", context.htmlEncode(step)));
    }
    switch (stepEnum) {
    // Every constant has its own case, so `default` here only guards against constants added
    // later, which would fall back to the scope step.
    case OPTIONS: // last step
      return optionsStep(params);
    case RESOURCES:
      // The resources step gets its next-step name from a supplier, decided when the step asks for
      // it. The options step is shown only when a calendar choice is needed (see
      // `shouldShowOptionsStep`); otherwise the wizard ends after resources.
      return new ResourcesStep(params, myFieldManager, () -> shouldShowOptionsStep() ? Step.OPTIONS.toStepName() : "__end");
    case SCHEDULING:
      return schedulingStep(params);
    case DEPENDENCIES:
      return dependenciesStep(params);
    case HIERARCHY:
      return hierarchyStep(params);
    case SCOPE:
    default:
      return scopeStep(params);
    }
  }

  @NotNull
  private HierarchyStep hierarchyStep(Map<String, Object> params) {
    return new HierarchyStep(params, myIssueLinkTypeManager, myPortfolioIntegration, myPluginHelper.getPluginAccessor(), mySubTaskManager);
  }

  @NotNull
  private ScopeStep scopeStep(Map<String, Object> params) {
    return new ScopeStep(params, myPluginHelper, myGreenHopperIntegration, myIssueTypeManager, myQueryParser, mySearchService);
  }

  @NotNull
  private DependenciesStep dependenciesStep(Map<String, Object> params) {
    return new DependenciesStep(params, myIssueLinkTypeManager);
  }

  /**
   * Narrows a scope clause by issue type unless all types were chosen. For example, clause
   * `project = ABC` with types Story and Bug becomes `project = ABC AND issuetype in (Story,
   * Bug)`.
   */
  private Query addTypesClause(ScopeStep scope, Clause clause) {
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    if (scope.isAllTypes()) {
      builder.where().addClause(clause);
    } else {
      Collection<String> selectedTypes = scope.getSelectedTypes();
      builder.where().defaultAnd().addClause(clause).issueType(selectedTypes.toArray(new String[0]));
    }
    return builder.buildQuery();
  }

  /**
   * Receives one scope item. In the calls made by `forEachScopeItem`, exactly one of `jql` and
   * `query` is non-null, and `folderName` is set only in separate-folders mode.
   */
  private interface ScopeConsumer {
    void apply(@Nullable String jql, @Nullable Query query, @Nullable String folderName) throws StructureException;
  }

  /**
   * Splits the chosen scope into items for the consumer. A raw JQL scope gives one item with the
   * text as typed. Separate-folders mode gives one item per project that still exists and one per
   * board that has a saved filter, each named after its project or board. Otherwise all projects
   * and boards are merged into a single query.
   */
  private void forEachScopeItem(ScopeStep scope, ScopeConsumer consumer) throws StructureException {
    if (scope.isJQL()) {
      consumer.apply(scope.getJQL(), null, null);
    } else if (scope.isSeparateFolders()) {
      for (String projectKey : scope.getSelectedProjects()) {
        // Project keys that no longer resolve are skipped without an error, so fewer folders may
        // be created than projects chosen.
        Project project = myProjectManager.getProjectByCurrentKey(projectKey);
        if (project != null) {
          Query query = addTypesClause(scope, JqlQueryBuilder.newClauseBuilder().project(projectKey).buildClause());
          consumer.apply(null, query, project.getName());
        }
      }
      for (Long boardId : scope.getSelectedBoards()) {
        SearchRequest filter = myGreenHopperIntegration.getRapidViewSavedFilter(myPluginHelper.getUser(), boardId);
        if (filter != null) {
          Query query = addTypesClause(scope, JqlQueryBuilder.newClauseBuilder().savedFilter(filter.getName()).buildClause());
          consumer.apply(null, query, myGreenHopperIntegration.getRapidViewName(myPluginHelper.getUser(), boardId));
        }
      }
    } else {
      // Builds `project in (...) OR filter in (...)`, adding each half only when that list is
      // non-empty, then narrows the whole clause by issue type.
      JqlClauseBuilder projectsAndBoardsClause = JqlQueryBuilder.newClauseBuilder();
      Collection<String> selectedProjects = scope.getSelectedProjects();
      if (selectedProjects.size() > 0)
        projectsAndBoardsClause.project().in(selectedProjects.toArray(new String[0]));
      Collection<Long> selectedBoards = scope.getSelectedBoards();
      if (selectedBoards.size() > 0) {
        // The `or()` joiner is needed only when the project half was already added; with boards
        // alone the filter clause stands by itself.
        if (selectedProjects.size() > 0) {
          projectsAndBoardsClause.or();
        }
        // Boards whose saved filter cannot be found are dropped from the list rather than failing
        // the wizard.
        projectsAndBoardsClause.savedFilter(selectedBoards.stream()
          .map(id -> myGreenHopperIntegration.getRapidViewSavedFilter(myPluginHelper.getUser(), id))
          .filter(Objects::nonNull)
          .map(SearchRequest::getName)
          .toArray(String[]::new));
      }
      Query query = addTypesClause(scope, projectsAndBoardsClause.buildClause());
      consumer.apply(null, query, null);
    }
  }

  /**
   * Writes the forest as a sequence of generator rows. For each scope item it optionally opens a
   * folder and adds a JQL filter, duplicate removal, the chosen extenders, a sorter and a JQL
   * inserter. It then steps back out of the folder, so the next item starts again at the top
   * level.
   */
  private void createStructure(Map<String, Object> params, Structure structure) throws StructureException {
    ScopeStep scopeStep = scopeStep(params);
    HierarchyStep hierarchyStep = hierarchyStep(params);
    StructureBuilder builder = new StructureBuilder(myGeneratorManager, myFolderManager);
    forEachScopeItem(scopeStep, (jql, query, folderName) -> {
      if (folderName != null) {
        builder.createFolder(folderName);
      }
      // A prebuilt query is rendered to a JQL string so both kinds of scope item reach the builder
      // as text.
      builder.jqlFilter(query == null ? jql : mySearchService.getJqlString(query));
      builder.removeDuplicatesFilter();
      if (hierarchyStep.isUseLinkType()) {
        Long linkType = hierarchyStep.getSelectedLinkType();
        // A backward hierarchy extends along inward links, otherwise outward.
        builder.linkExtender(linkType, hierarchyStep.isBackward() ? INWARD : OUTWARD);
      }
      if (hierarchyStep.isUseAgile()) {
        builder.agileExtender();
      }
      if (hierarchyStep.isUsePortfolio()) {
        builder.portfolioExtender();
      }
      if (hierarchyStep.isUseSubTasks()) {
        builder.subTaskExtender();
      }
      String inserterJql = jql;
      CustomField rankField = StructureBuilder.getRankField();
      // Rank sorting is used only when a rank field exists and the scope came from built queries.
      // A user's raw JQL gets a manual sorter and is inserted unchanged. For built queries, the
      // inserter's JQL gets `ORDER BY <rank field> ASC` added, so the inserted rows start in rank
      // order.
      if (rankField != null && jql == null) {
        builder.rankSorter(rankField.getIdAsLong());
        if (query != null) {
          Query orderByQuery = JqlQueryBuilder.newBuilder(query).orderBy()
            .addSortForFieldName(rankField.getFieldName(), SortOrder.ASC, false).buildQuery();
          inserterJql = mySearchService.getJqlString(orderByQuery);
        }
      } else {
        builder.manualSorter();
        if (query != null) {
          inserterJql = mySearchService.getJqlString(query);
        }
      }
      builder.jqlInserter(inserterJql);
      if (folderName != null) {
        // Closes the folder opened at the top of this item; it must pair with `createFolder` or
        // later items would nest inside it.
        builder.levelUp();
      }
    });
    // Nothing reaches the structure's forest until this single call, after every scope item has
    // been added to the builder.
    builder.build(myForestService, structure);
  }

  /**
   * Turns an issue field id into an attribute spec in the given value format, then into its REST
   * form serialized as JSON. This is the form the Gantt config stores for date and resource
   * fields.
   */
  static <T> String fieldToJsonSpec(String fieldId, ValueFormat<T> format){
    AttributeSpec<T> spec = AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, format);
    RestAttributeSpec restAttributeSpec = RestAttributeSpec.toRest(spec);
    return JsonUtil.toJson(restAttributeSpec);
  }

  /**
   * True only when calendars exist but none is marked standard. That is exactly when
   * `configureWorkCalendar` needs the user's choice from the options step.
   */
  private boolean shouldShowOptionsStep(){
    Collection<WorkCalendarBean> allBeans = myWorkCalendarManager.getAllBeans();
    return !allBeans.isEmpty() && !myWorkCalendarManager.getStandardCalendarId().isPresent();
  }

  /**
   * With no calendars at all, a new 8-hour calendar is created and used. Otherwise the standard
   * calendar is preferred, and the user's selection from the options step is used only when no
   * standard calendar is set.
   */
  private Long configureWorkCalendar(OptionsStep options) throws GanttException {
    Collection<WorkCalendarBean> allBeans = myWorkCalendarManager.getAllBeans();
    if (allBeans.isEmpty()) {
      // creating New 8 hours calendar
      return myWorkCalendarManager.create8hoursCalendar();
    } else {
      // work calendar exists
      return myWorkCalendarManager.getStandardCalendarId().orElse(options.getCalendarId());
    }
  }

  /**
   * Collects the answers from the scheduling, dependencies, resources and options steps into a
   * flat map of config parameters. It stores the config with defaults applied, then creates a
   * Gantt that points to both the structure and the new config.
   */
  private void createGantt(Map<String, Object> params, Structure structure) throws GanttException {
    SchedulingStep scheduling = schedulingStep(params);
    DependenciesStep dependencies = dependenciesStep(params);
    ResourcesStep resources = resourcesStep(params);
    OptionsStep options = optionsStep(params);

    GanttConfigBeanBuilder builder = new GanttConfigBeanBuilder();
    I18nHelper i18n = myPluginHelper.getI18n();
    builder.setName(i18n.getText("s.gantt.new.config.name", structure.getName()));
    builder.setDescription(i18n.getText("s.gantt.new.config.description", structure.getName()));
    Map<String, Object> configParams = new HashMap<>();

    // The estimate format is always written as story points. `useCustomEstimate` decides whether
    // it takes effect, and the coefficient is stored only when story points drive the duration.
    boolean useStoryPoints = scheduling.getDurationValue() == SchedulingStep.Duration.SP;
    configParams.put("useCustomEstimate", useStoryPoints);
    configParams.put("customEstimateFormat", CustomEstimateFormat.STORY_POINTS.getStringValue());
    if (useStoryPoints) {
      configParams.put("storyPointsCoefficient", scheduling.getRatio().toString());
    }
    boolean manualScheduling = scheduling.isManualScheduling();
    configParams.put("allowManualScheduling", manualScheduling);
    if(manualScheduling){
      String startId = scheduling.getStartField();
      // Start and finish date specs are added only for non-empty field ids, so a blank choice
      // leaves that date spec out of the config.
      if(!startId.isEmpty()){
        configParams.put("startDateSpec", fieldToJsonSpec(startId, ValueFormat.TIME));
      }
      String finishId = scheduling.getFinishField();
      if(!finishId.isEmpty()){
        configParams.put("finishDateSpec", fieldToJsonSpec(finishId, ValueFormat.TIME));
      }
    }

    boolean useDependencies = dependencies.isUseDependencies();
    configParams.put("useDependencies", useDependencies);
    if(useDependencies) {
      // Each dependency type whose link type was chosen gets two keys: the link type id and the
      // direction. For example, if a link type is set for finish-to-start and marked backward,
      // that type's link-type key holds the id and its direction key holds `BACKWARD`. Types with
      // no link type add no keys.
      Stream.of(BarDependency.Type.values()).forEach(type -> {
        Long linkTypeId = dependencies.getId(type.getShortName());
        if (linkTypeId != null) {
          configParams.put(GanttConfigKeys.getLinkTypeKey(type), linkTypeId.toString());
          configParams.put(GanttConfigKeys.getLinkDirectionKey(type), dependencies.isBackward(type.getShortName()) ? LinkDirection.BACKWARD.toString() : LinkDirection.FORWARD.toString());
        }
      });
    }

    // Stores the resources choice in the inherited `myOpenWithResources` field as well as using it
    // to decide whether a resources spec is written.
    myOpenWithResources = resources.isUseResources();
    if(myOpenWithResources){
      String fieldId = resources.getResourcesField();
      if(fieldId != null) {
        configParams.put("resourcesSpec", fieldToJsonSpec(fieldId, ValueFormat.TEXT));
      }
    }

    Long calendarId = configureWorkCalendar(options);
    // The same calendar serves as both the view calendar and the resource calendar.
    configParams.put("viewCalendarId", calendarId.toString());
    configParams.put("resourceCalendarId", calendarId.toString());

    builder.setParams(configParams);

    ServerGanttPermissions permissions = new ServerGanttPermissions(StructureAuth.getUserKey(), Collections.emptyList());
    // Defaults are filled in by `applyTo` before saving, so the map above only needs the keys the
    // wizard decides. The config is owned by the current user, with an empty additional permission
    // list.
    long configId = myConfigManager.createConfig(
      myGanttConfigDefaults.applyTo(builder.build(permissions), myWorkCalendarManager));
    // A new Gantt is passed with id -1, the structure id, the current time, the new config id and
    // today's date, plus default sprint and version settings.
    myGanttManager.create(new Gantt(-1L, structure.getId(), null, System.currentTimeMillis(),
      configId, LocalDate.now(), null, SprintsAndVersionsSettings.defaultSettings(false), true));
  }

  /**
   * Builds a view with sequence, issue key and main columns, then an estimate column, then the
   * chosen date and resource fields. It saves the view owned by the current user with the
   * structure's permissions, then adds it to the structure's view settings.
   */
  private void createView(Map<String, Object> params, Structure structure) throws StructureException {
    SchedulingStep scheduling = schedulingStep(params);
    ResourcesStep resources = resourcesStep(params);
    ViewSpecification.Builder builder = new ViewSpecification.Builder();
    builder.addColumn("seq");
    builder.addFieldColumn("issuekey");
    builder.addMainColumn();
    // With story-point durations the story points field column is added only when that field is
    // found; otherwise the column is simply omitted. Other durations show the remaining-estimate
    // field.
    if (scheduling.getDurationValue() == SchedulingStep.Duration.SP) {
      getStoryPointsField().ifPresent(storyPoints ->
        builder.addColumn("field").setParameter("field", storyPoints.getId()));
    } else {
      builder.addFieldColumn("timeestimate");
    }
    if(scheduling.isManualScheduling()) {
      String startFieldId = scheduling.getStartField();
      if(startFieldId != null){
        builder.addFieldColumn(startFieldId);
      }
      String finishFieldId = scheduling.getFinishField();
      if(finishFieldId != null){
        builder.addFieldColumn(finishFieldId);
      }
    }
    if(resources.isUseResources()){
      builder.addFieldColumn(resources.getResourcesField());
    }
    StructureView view = myViewManager.createView();
    view.setSpecification(builder.build());
    view.setName(myPluginHelper.getI18n().getText("s.gantt.new.view.name", structure.getName()));
    view.setDescription(myPluginHelper.getI18n().getText("s.gantt.new.view.description", structure.getName()));
    view.setOwner(myPluginHelper.getUser());
    view.setPermissions(structure.getPermissions());
    // The view is saved before its id is added to the structure's view settings.
    view.saveChanges();
    ViewSettings.Builder viewSettingsBuilder = new ViewSettings.Builder(myViewManager.getViewSettings(structure.getId()));
    viewSettingsBuilder.addView(view.getId(), true);
    myViewManager.setViewSettings(structure.getId(), viewSettingsBuilder.build());
  }

  @Override
  public void configureNewStructure(@NotNull Structure structure, @NotNull Map<String, Object> params)
      throws StructureTemplateException
  {
    // The forest, config, Gantt and view are created one after another. A failure wraps the
    // exception and stops the sequence, and whatever earlier stages already created is not undone
    // here.
    try {
      createStructure(params, structure);
      createGantt(params, structure);
      createView(params, structure);
      recordStatistics(params);
    } catch (GanttException | StructureException e) {
      throw new StructureTemplateException(e);
    }
  }

  /**
   * Increments one counter for each wizard choice that is true; false choices add nothing. The
   * duration choice is always counted, under its name.
   */
  private void recordStatistics(Map<String, Object> params) {
    ScopeStep scope = scopeStep(params);
    DependenciesStep dependencies = dependenciesStep(params);
    HierarchyStep hierarchy = hierarchyStep(params);
    SchedulingStep scheduling = schedulingStep(params);
    ResourcesStep resources = resourcesStep(params);
    recordStat("scope.all-types", scope.isAllTypes());
    recordStat("scope.jql", scope.isJQL());
    recordStat("scope.boards", scope.getSelectedBoards().size() > 0);
    recordStat("scope.projects", scope.getSelectedProjects().size() > 0);
    recordStat("hierarchy.use-agile", hierarchy.isUseAgile());
    // The `hierarchy.use-links` counter is driven by `isUsePortfolio()`.
    recordStat("hierarchy.use-links", hierarchy.isUsePortfolio());
    recordStat("hierarchy.use-subtasks", hierarchy.isUseSubTasks());
    recordStat("dependencies.use-dependencies", dependencies.isUseDependencies());
    // Dependencies count as customized when the default finish-to-start choice was turned off or
    // any other dependency type was given a link type. The `default` counter records the opposite.
    boolean dependenciesCustomized = !dependencies.isDefaultFsSelected() ||
            dependencies.getId(BarDependency.Type.FINISH_TO_FINISH.getShortName()) != null ||
            dependencies.getId(BarDependency.Type.START_TO_FINISH.getShortName()) != null ||
            dependencies.getId(BarDependency.Type.START_TO_START.getShortName()) != null;
    recordStat("dependencies.customized", dependenciesCustomized);
    recordStat("dependencies.default", !dependenciesCustomized);
    recordStat("resources.use-resources", resources.isUseResources());
    recordStat("scheduling.manual", scheduling.isManualScheduling());
    myStatisticsRecorder.addTotalCountAsync("gantt.template.scheduling.duration." + scheduling.getDurationName());
  }

  private void recordStat(String key, boolean value) {
    if (value) {
      myStatisticsRecorder.addTotalCountAsync("gantt.template." + key);
    }
  }

  @NotNull
  private OptionsStep optionsStep(Map<String, Object> params) {
    return new OptionsStep(params, myWorkCalendarManager);
  }

  @NotNull
  private ResourcesStep resourcesStep(Map<String, Object> params) {
    return new ResourcesStep(params, myFieldManager, null);
  }

  @NotNull
  private SchedulingStep schedulingStep(Map<String, Object> params) {
    return new SchedulingStep(params, myFieldManager, myDoubleConverter, myPluginHelper);
  }

  /**
   * Declaration order matches the wizard's first step and its last step. Step names are the
   * constant names in lowercase.
   */
  enum Step {
    SCOPE,
    HIERARCHY,
    DEPENDENCIES,
    SCHEDULING,
    RESOURCES,
    OPTIONS
    ;

    String toStepName() {
      // The English locale keeps the case conversion the same regardless of the server's default
      // locale, so `SCOPE` always becomes `scope`.
      return name().toLowerCase(Locale.ENGLISH);
    }

    static Step fromStepName(String step) {
      // Accepts any letter case, so `Scope` and `scope` both map to `SCOPE`; an unknown name
      // throws from `valueOf`.
      return valueOf(step.toUpperCase(Locale.ENGLISH));
    }
  }

  /**
   * Direction values passed to the link extender: a backward hierarchy uses `INWARD`, a forward
   * one `OUTWARD`.
   */
  private static final String INWARD = "inward";
  private static final String OUTWARD = "outward";
}
