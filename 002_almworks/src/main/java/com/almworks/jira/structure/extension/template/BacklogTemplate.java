/*
 * Builds a new structure from a two-step wizard: a JQL inserter over the chosen projects
 * (optionally narrowed by fix versions) and a grouper by the chosen field. createStep hands out
 * ProjectStep, then GroupByStep. Each step reads its own sub-map from the shared params map, keyed
 * by the step name. configureNewStructure runs at the end: it creates the inserter generator, then
 * the grouper generator, and writes both as rows through TemplateUtil. The step classes are inner
 * classes, so they share the enclosing managers, helper and preset lookup.
 */
package com.almworks.jira.structure.extension.template;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.generator.ConfigurableGenerator;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.template.StructureTemplateException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.util.StructureUtil.getCommaSeparatedParameter;
import static com.almworks.jira.structure.api.util.StructureUtil.getMultiParameter;
import static com.almworks.jira.structure.api.util.StructureUtil.getSingleParameter;
import static java.util.stream.Collectors.joining;

/**
 * New structure template, creates a JQL inserter for the selected projects and versions
 * and a grouper by the selected field.
 */
public class BacklogTemplate implements NewStructureTemplate {
  /**
   * The step names also serve as keys in allParams, where each step's own parameter sub-map is
   * stored (see getStepParams).
   */
  public static final String PROJECT_STEP = "project";
  public static final String GROUP_BY_STEP = "group-by";
  public static final String PROP_FIELD = "backlog-field";
  public static final String PROP_ALLOW_CHANGES = "backlog-allow-changes";
  public static final String PROP_PROJECT = "backlog-project";
  public static final String PROP_VERSION = "backlog-version";

  /**
   * Read only as single string values, to give the project step its initial selection.
   */
  private static final String PROP_PROJECTS_SELECTION = "backlog-projects-selection";
  private static final String PROP_VERSIONS_SELECTION = "backlog-versions-selection";
  /**
   * These two field values select dedicated grouper modules instead of the generic field grouper.
   * getFields also uses them as the fieldId of the presets it builds for epic and sprint.
   */
  private static final String FIELD_EPIC = "epic";
  private static final String FIELD_SPRINT = "sprint";
  private final GeneratorManager myGeneratorManager;
  private final ProjectManager myProjectManager;
  private final VersionManager myVersionManager;
  private final ForestService myForestService;
  private final StructurePluginHelper myHelper;

  public BacklogTemplate(GeneratorManager generatorManager, ProjectManager projectManager,
    VersionManager versionManager, ForestService forestService, StructurePluginHelper helper)
  {
    myGeneratorManager = generatorManager;
    myProjectManager = projectManager;
    myVersionManager = versionManager;
    myForestService = forestService;
    myHelper = helper;
  }

  /**
   * New template is available only to generator-configuring users.
   */
  @Override
  public boolean isEnabled() {
    // Uses the same permission that generator creation needs, since configureNewStructure creates
    // two generators for the current user.
    return myHelper.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, StructureAuth.getUser());
  }

  @NotNull
  @Override
  public String getInitialStep() {
    return PROJECT_STEP;
  }

  @NotNull
  @Override
  public NewStructureTemplateStep createStep(@NotNull String step, @NotNull Map<String, Object> params,
    NewStructureTemplateContext context) throws StructureTemplateException
  {
    // An unknown step name becomes a template exception whose localized message carries the
    // HTML-encoded step name.
    switch (step) {
      case PROJECT_STEP:
        return new ProjectStep(params);
      case GROUP_BY_STEP:
        return new GroupByStep(params);
      default:
        throw new StructureTemplateException(
          context.getText("s.tpl.error.unknown-step", new String[]{context.htmlEncode(step)}));
    }
  }

  @Override
  public void configureNewStructure(@NotNull Structure structure, @NotNull Map<String, Object> allParams)
    throws StructureTemplateException
  {
    try {
      // A StructureException from either generator creation or the forest write is rethrown as a
      // StructureTemplateException.
      long inserterId = createInserter(allParams);
      long grouperId = createGrouper(allParams);
      ItemIdentity inserterIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-generator", inserterId);
      ItemIdentity grouperIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-generator", grouperId);
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      // The inserter row comes first and the grouper row second; both are written to the structure
      // in a single Add action.
      ItemForest itemForest = builder.nextRow(inserterIdentity).nextRow(grouperIdentity).build();
      TemplateUtil.writeToStructure(structure, itemForest, myForestService);
    } catch (StructureException e) {
      throw new StructureTemplateException(e);
    }
  }

  private long createInserter(@NotNull Map<String, Object> allParams)
    throws StructureException, StructureTemplateException
  {
    return myGeneratorManager.createGenerator("com.almworks.jira.structure:inserter-jql", createInserterParams(allParams), null);
  }

  /**
   * Produces one clause per selected project, each clause being project = "Name", plus an AND with
   * a fixVersion condition when versions of that project were selected. Several clauses are
   * parenthesized and joined by OR. For example, project A with versions v1 and v2, plus project B
   * with no versions, gives (project = "A" AND fixVersion IN ("v1", "v2")) OR (project = "B"). The
   * row limit is fixed at 1000. Every failure becomes a StructureTemplateException that keeps only
   * the message; this covers unknown ids and non-numeric ids from the ProjectStep constructor.
   */
  @VisibleForTesting
  Map<String, Object> createInserterParams(Map<String, Object> allParams)
    throws StructureTemplateException
  {
    try {
      final Map<String, Object> result = new HashMap<>();
      final ProjectStep projectStep = new ProjectStep(allParams);
      List<Long> projectIds = projectStep.getProjectIds();
      if (projectIds.isEmpty()) {
        throw new StructureTemplateException("Unable to get project ids to create generator for!");
      }
      // Versions whose project was not selected are grouped but never read, because clauses are
      // built only for the selected project ids.
      final ListMultimap<Long, Version> versionsByProject = groupVersionsByProject(projectStep.getVersionIds());
      final List<String> projectClauses = projectIds.stream()
        .map(pid -> createProjectClause(pid, versionsByProject))
        .collect(Collectors.toList());
      // A single clause is used as is, with no parentheses.
      final String jql = projectClauses.size() > 1
        ? projectClauses.stream().collect(joining(") OR (", "(", ")"))
        : projectClauses.get(0);

      result.put("limit", 1000);
      result.put("jql", jql);

      return result;
    } catch (Exception e) {
      throw new StructureTemplateException(e.getMessage());
    }
  }

  /**
   * Keys each version by its own project id and keeps selection order within a project. An id that
   * resolves to no version aborts the whole inserter.
   */
  private ListMultimap<Long, Version> groupVersionsByProject(List<Long> versionIds) {
    ListMultimap<Long, Version> grouped = ArrayListMultimap.create();
    for (Long vid : versionIds) {
      Version version = myVersionManager.getVersion(vid);
      if (version == null) {
        throw new StructureRuntimeException("Unable to find version for id: " + vid);
      }
      grouped.put(version.getProjectId(), version);
    }
    return grouped;
  }

  private String createProjectClause(long projectId, ListMultimap<Long, Version> versionsByProjects) {
    final Project project = myProjectManager.getProjectObj(projectId);
    if (project == null) {
      throw new StructureRuntimeException("Unable to find project for id: " + projectId);
    }
    final List<Version> versions = versionsByProjects.get(projectId);
    // Matches by project name rather than key, so the name is quoted and escaped for JQL.
    final String projectClause = String.format("project = \"%s\"", escapeQuotes(project.getName()));
    return versions.isEmpty() ? projectClause : String.format("%s AND %s", projectClause, createVersionsClause(versions));
  }

  private String createVersionsClause(@NotNull Collection<Version> versions) {
    // A single version uses equality; several versions use an IN list in the multimap's order.
    if (versions.size() == 1) {
      return String.format("fixVersion = \"%s\"", escapeQuotes(versions.iterator().next().getName()));
    }
    final String versionsList = versions.stream()
      .map(v -> "\"" + escapeQuotes(v.getName()) + "\"")
      .collect(joining(", "));
    return String.format("fixVersion IN (%s)", versionsList);
  }

  private String escapeQuotes(String s) {
    // Backslashes are doubled first, and then each quote gets a backslash in front. The reverse
    // order would double the backslashes just added before the quotes. For example, a"b\c becomes
    // a\"b\\c. The pattern and replacement strings are escaped for both the Java literal and regex
    // replacement syntax.
    return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
  }


  /**
   * Creates the grouper for the selected field.
   * @return created generator id
   */
  private long createGrouper(@NotNull Map<String, Object> allParams) throws StructureException {
    // Epic copies the parameters of the first preset of the epic grouper, if that module is
    // enabled and available. Sprint adds nothing. Any other value is taken as a field id for the
    // generic field grouper. disableActions is always the inverse of the allow-changes checkbox.
    GroupByStep groupByStep = new GroupByStep(allParams);
    Map<String, Object> grouperParams = new HashMap<>();

    String field = groupByStep.getField();
    final String moduleKey;
    if (FIELD_EPIC.equals(field)) {
      moduleKey = "com.almworks.jira.structure:grouper-agile-epic";
      List<GeneratorPreset> presets = getPresets(moduleKey);
      if (!presets.isEmpty()) {
        grouperParams.putAll(presets.get(0).getParameters());
      }
    } else if (FIELD_SPRINT.equals(field)) {
      moduleKey = "com.almworks.jira.structure:grouper-sprint";
    } else {
      moduleKey = "com.almworks.jira.structure:grouper-field";
      grouperParams.put("fieldId", field);
    }
    grouperParams.put("disableActions", !groupByStep.isAllowChanges());
    return myGeneratorManager.createGenerator(moduleKey, grouperParams, null);
  }

  /**
   * A missing parameter gives defaultValue. Exactly two posted values mean checked, and any other
   * non-zero count means unchecked.
   */
  private static boolean getCheckboxValue(Map<String, Object> params, String name, boolean defaultValue) {
    List<String> values = getMultiParameter(params, name);
    // a checked checkbox posts two values, an unchecked one posts one
    return values.isEmpty() ? defaultValue : values.size() == 2;
  }

  /**
   * Returns an empty list when the module is disabled, reports itself unavailable, or has null
   * presets, so callers never need a null check.
   */
  private List<GeneratorPreset> getPresets(String moduleKey) {
    ConfigurableGenerator generator = getAvailableGenerator(moduleKey);
    if (generator != null) {
      final List<GeneratorPreset> presets = generator.getPresets();
      if (presets != null) {
        return presets;
      }
    }
    return Collections.emptyList();
  }

  @Nullable
  private ConfigurableGenerator getAvailableGenerator(String moduleKey) {
    // A generator counts only if its plugin module is enabled, resolves to a
    // ConfigurableGenerator, and reports isAvailable.
    final ModuleDescriptor<?> descriptor = myHelper.getPluginAccessor().getEnabledPluginModule(moduleKey);
    if (descriptor != null) {
      final ConfigurableGenerator generator = Util.getModuleSafe(ConfigurableGenerator.class, descriptor);
      if (generator != null && generator.isAvailable()) {
        return generator;
      }
    }
    return null;
  }

  private static Map<String, Object> getStepParams(String stepName, Map<String, Object> allParams) {
    // Unchecked cast of the step's sub-map; a step that posted nothing gives null here.
    return (Map<String, Object>) allParams.get(stepName);
  }

  public class ProjectStep implements NewStructureTemplateStep {

    private final Map<String, Object> myStepParams;
    private final List<Long> myProjectIds;
    private final List<Long> myVersionIds;

    /**
     * Parses the ids when the step is constructed, so a non-numeric id fails here through
     * Long.parseLong.
     */
    ProjectStep(Map<String, Object> allParams) {
      myStepParams = getStepParams(PROJECT_STEP, allParams);
      myProjectIds = getCommaSeparatedParameter(myStepParams, PROP_PROJECT, Long::parseLong);
      myVersionIds = getCommaSeparatedParameter(myStepParams, PROP_VERSION, Long::parseLong);
    }

    public List<Long> getProjectIds() {
      return myProjectIds;
    }

    public List<Long> getVersionIds() {
      return myVersionIds;
    }

    /**
     * Serializes the raw posted version values, not the parsed ids.
     */
    public String getVersionIdsAsJson() {
      return StructureUtil.toJson(getMultiParameter(myStepParams, PROP_VERSION));
    }

    @NotNull
    @Override
    public String getTitleI18nKey() {
      return "s.tpl.backlog.step.project.title";
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
      // Validates the incoming params rather than the ones this step was built from.
      Map<String, Object> params = getStepParams(PROJECT_STEP, allParams);
      List<Long> projectsParam = getCommaSeparatedParameter(params, PROP_PROJECT, Long::parseLong);
      if (projectsParam.isEmpty()) {
        context.addError(PROP_PROJECT, context.getText("s.tpl.backlog.error.project"));
      }
    }

    @NotNull
    @Override
    public String getNextStep(@NotNull Map<String, Object> params,
      @NotNull Direction direction, @NotNull NewStructureTemplateContext context)
    {
      // Going back from the first step leaves the template through the __start marker.
      return direction.isBack() ? "__start" : GROUP_BY_STEP;
    }

    public StructurePluginHelper getHelper() {
      return myHelper;
    }

    @Nullable
    public String getInitialProjectSelection() {
      return getSingleParameter(myStepParams, PROP_PROJECTS_SELECTION);
    }

    @Nullable
    public String getInitialVersionsSelection() {
      return getSingleParameter(myStepParams, PROP_VERSIONS_SELECTION);
    }
  }


  public class GroupByStep implements NewStructureTemplateStep {
    private final String myField;
    private final Boolean myAllowChanges;

    GroupByStep(Map<String, Object> allParams) {
      Map<String, Object> params = getStepParams(GROUP_BY_STEP, allParams);
      String field = getSingleParameter(params, PROP_FIELD);
      // A missing or empty field falls back to assignee here, even though validateStep reports an
      // empty field as an error.
      myField = field == null || field.isEmpty() ? "assignee" : field;
      // When the checkbox was not posted, the default comes from the disableUpdates dark feature:
      // if that feature is on, changes are not allowed.
      myAllowChanges = getCheckboxValue(params, PROP_ALLOW_CHANGES, !DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates"));
    }

    /**
     * Merges the filtered field-grouper presets with at most one synthetic preset each for epic
     * and sprint. Sorts them case-insensitively by label using the helper's locale, then maps
     * fieldId to label in that order. If two presets share a fieldId, the LinkedHashMap keeps the
     * first position but the later label.
     */
    public Map<String, String> getFields() {
      List<GeneratorPreset> presets = new ArrayList<>();
      presets.addAll(getFieldGrouperPresets());
      presets.addAll(getEpicGrouperPresets());
      presets.addAll(getSprintGrouperPresets());

      TotalOrder order = TotalOrder.withCaseInsensitiveStringComparison(myHelper.getLocale());
      presets.sort((p1, p2) -> order.compare(p1.getLabel(), p2.getLabel())); // sort by label

      Map<String, String> result = new LinkedHashMap<>();
      for (GeneratorPreset preset : presets) {
        result.put(preset.getParameters().get("fieldId").toString(), preset.getLabel());
      }
      return result;
    }

    /**
     * Keeps only presets that have a fieldId, and drops the project field and any id with the
     * customfield_ prefix.
     */
    private List<GeneratorPreset> getFieldGrouperPresets() {
      return getPresets("com.almworks.jira.structure:grouper-field").stream()
        .filter(p -> {
          Map<String, Object> parameters = p.getParameters();
          if (parameters != null) {
            Object fieldId = parameters.get("fieldId");
            if (fieldId != null) {
              return !("project".equals(fieldId) || fieldId.toString().startsWith("customfield_"));
            }
          }
          return false;
        })
        .collect(Collectors.toList());
    }

    private List<GeneratorPreset> getEpicGrouperPresets() {
      return getSinglePreset("com.almworks.jira.structure:grouper-agile-epic", "s.ext.gen.grouper.agileepic.label", FIELD_EPIC);
    }

    private List<GeneratorPreset> getSprintGrouperPresets() {
      return getSinglePreset("com.almworks.jira.structure:grouper-sprint", "s.ext.gen.grouper.agilesprint.label", FIELD_SPRINT);
    }

    /**
     * Yields a single preset, labelled from the i18n key and carrying the given fieldId, only when
     * the generator is available. That fieldId is the value createGrouper later branches on.
     */
    private List<GeneratorPreset> getSinglePreset(String moduleKey, String nameKey, String fieldId) {
      ConfigurableGenerator generator = getAvailableGenerator(moduleKey);
      if (generator != null) {
        return Collections.singletonList(new GeneratorPreset(myHelper.getI18n().getText(nameKey), ImmutableMap.of("fieldId", fieldId)));
      }
      return Collections.emptyList();
    }

    public boolean isAllowChanges() {
      return myAllowChanges;
    }

    @NotNull
    public String getField() {
      return myField;
    }

    @NotNull
    @Override
    public String getTitleI18nKey() {
      return "s.tpl.backlog.step.group-by.title";
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
      Map<String, Object> params = getStepParams(GROUP_BY_STEP, allParams);
      // nn turns a missing value into an empty string, so an absent field is reported the same way
      // as an empty one.
      String field = StructureUtil.nn(getSingleParameter(params, PROP_FIELD));
      if (field.isEmpty()) {
        context.addError(PROP_FIELD, context.getText("s.tpl.backlog.field.error"));
      }
    }

    @NotNull
    @Override
    public String getNextStep(@NotNull Map<String, Object> params,
      @NotNull Direction direction, @NotNull NewStructureTemplateContext context)
    {
      // Forward from the last step goes to the __end marker, after which configureNewStructure
      // receives all the step params.
      return direction.isBack() ? PROJECT_STEP : "__end";
    }
  }
}
