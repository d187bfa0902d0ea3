/*
 * Drives a two-step wizard that builds a backlog structure. createStep returns a project step or a
 * group-by step according to the step name passed in, and each step's getNextStep moves forward or
 * back between them. configureNewStructure reads the same request parameters to create two
 * generators bound to the new structure: a JQL inserter and a field grouper. It then writes both
 * into the structure's forest through TemplateUtil. The step classes and the outer template share
 * the parameter-key constants. A missing field value falls back to assignee, and missing checkbox
 * values fall back to allowing changes.
 */
package com.almworks.jira.structure.web.template;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilderImpl;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.template.NewStructureTemplate;
import com.almworks.jira.structure.api2g.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api2g.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api2g.template.StructureTemplateException;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Fields are set once in the constructor; the nested step classes are static and receive only the
 * helper and the request parameters, not these managers.
 */
public class BacklogTemplate implements NewStructureTemplate {
  public static final String PROJECT_STEP = "project";
  public static final String GROUP_BY_STEP = "group-by";
  public static final String PROP_FIELD = "backlog-field";
  public static final String PROP_ALLOW_CHANGES = "backlog-allow-changes";
  public static final String PROP_PROJECT = "backlog-project";
  public static final String PROP_VERSION = "backlog-version";
  private final GeneratorManager myGeneratorManager;
  private final ProjectManager myProjectManager;
  private final VersionManager myVersionManager;
  private final ForestService myForestService;
  private final StructurePluginHelper myHelper;

  public BacklogTemplate(GeneratorManager generatorManager, ProjectManager projectManager, VersionManager versionManager, ForestService forestService, StructurePluginHelper helper) {
    myGeneratorManager = generatorManager;
    myProjectManager = projectManager;
    myVersionManager = versionManager;
    myForestService = forestService;
    myHelper = helper;
  }

  public boolean isEnabled() {
    // The template is offered only to users for whom the helper allows automation access.
    return myHelper.isAutomationAccessAllowed(StructureAuth.getUser());
  }

  @NotNull
  public String getInitialStep() {
    return PROJECT_STEP;
  }

  @NotNull
  public NewStructureTemplateStep createStep(@NotNull String step, @NotNull Map<String, Object> params, NewStructureTemplateContext context) throws StructureTemplateException {
    // For an unknown step name, the step name is HTML-encoded before it is placed into the error
    // text.
    switch (step) {
      case PROJECT_STEP:
        return new ProjectStep(myHelper, params);
      case GROUP_BY_STEP:
        return new GroupByStep(params);
      default:
        throw new StructureTemplateException(context.getText("s.tpl.error.unknown-step", new String[]{context.htmlEncode(step)}));
    }
  }

  public void configureNewStructure(@NotNull Structure structure, @NotNull Map<String, Object> params) throws StructureTemplateException {
    try {
      // Parameters are built before each call, so a missing or unknown project fails in
      // createInserterParams before any generator is created.
      long inserterId = myGeneratorManager.createGenerator("com.almworks.jira.structure:inserter-jql", createInserterParams(params), structure.getId());
      long grouperId = myGeneratorManager.createGenerator("com.almworks.jira.structure:grouper-field", createGrouperParams(params), structure.getId());

      // Both generators enter the forest as items of the generator type, keyed by the ids just
      // returned.
      ItemIdentity inserterIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-generator", inserterId);
      ItemIdentity grouperIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-generator", grouperId);

      // Rows are added in call order, so the inserter row comes first and the grouper row second.
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      ItemForest itemForest = builder
          .nextRow(inserterIdentity)
          .nextRow(grouperIdentity)
          .build();
      TemplateUtil.writeToStructure(structure, itemForest, myForestService);
    } catch (StructureException e) {
      // Structure exceptions from generator creation or the forest write are rethrown as template
      // exceptions.
      throw new StructureTemplateException(e);
    }
  }

  /**
   * Returns the default when the parameter has no values; otherwise it returns true only for
   * exactly two values. Example with default true: no values gives true, one value gives false,
   * two values give true.
   */
  private static boolean getCheckboxValue(Map<String, Object> params, String name, boolean _default) {
    List<String> updateEpics = StructureUtil.getMultiParameter(params, name);
    return updateEpics.isEmpty() ? _default : updateEpics.size() == 2;
  }

  private Map<String, Object> createGrouperParams(Map<String, Object> params) {
    Map<String, Object> result = new HashMap<>();
    // disableUpdates is the inverse of the allow-changes checkbox, which defaults to allowed, so
    // with no checkbox values updates stay enabled.
    result.put("disableUpdates", !getCheckboxValue(params, PROP_ALLOW_CHANGES, true));

    String field = StructureUtil.getSingleParameter(params, PROP_FIELD);
    // A missing or empty field falls back to assignee, the same default GroupByStep applies.
    field = field == null || field.isEmpty() ? IssueFieldConstants.ASSIGNEE : field;
    result.put("fieldId", field);
    return result;
  }

  private Map<String, Object> createInserterParams(Map<String, Object> params) throws StructureTemplateException {
    Map<String, Object> result = new HashMap<>();
    // The limit is fixed at 1000 and does not depend on any parameter.
    result.put("limit", 1000);
    result.put("disableUpdates", !getCheckboxValue(params, PROP_ALLOW_CHANGES, true));

    // A project id is mandatory, because the JQL always starts with the project clause; an absent
    // id or one with no matching project aborts with a template exception.
    Long projectId = StructureUtil.getSingleParameterLong(params, PROP_PROJECT);
    if (projectId == null) {
      throw new StructureTemplateException("Unable to get project id to create generator for!");
    }
    Project project = myProjectManager.getProjectObj(projectId);
    if (project == null) {
      throw new StructureTemplateException("Unable to find project for id: " + projectId);
    }

    StringBuilder sb = new StringBuilder();
    // Builds a clause such as project = "My Project", quoting and escaping the name so that spaces
    // or quotes in it stay inside one JQL value.
    sb.append("project").append(" = ").append('"').append(escapeJqlString(project.getName())).append('"');

    // If version chosen
    Long versionId = StructureUtil.getSingleParameterLong(params, PROP_VERSION);
    // The fixVersion clause is added only when a submitted version id names an existing version.
    if (versionId != null) {
      // A version id with no matching version is ignored, and the query keeps only the project
      // clause.
      Version version = myVersionManager.getVersion(versionId);
      if (version != null) {
        // Appends AND fixVersion = "name", quoted and escaped like the project name.
        sb.append(' ').append("AND").append(' ').append("fixVersion").append(" = ").append('"').append(escapeJqlString(version.getName())).append('"');
      }
    }
    result.put("jql", sb.toString());
    return result;
  }

  // Escapes backslashes and double quotes for use inside a quoted JQL string
  private static String escapeJqlString(String value) {
    // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
    // before each quote would itself be doubled. Example: a"b\c becomes a\"b\\c. A null name is
    // returned as null.
    return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Exposes the project and version ids already submitted through its getters, with -1 standing in
   * when a parameter is absent.
   */
  public static class ProjectStep implements NewStructureTemplateStep {
    private final StructurePluginHelper myHelper;
    private final Long myProjectId;
    private final Long myVersionId;

    public ProjectStep(StructurePluginHelper helper, Map<String, Object> params) {
      myHelper = helper;
      // nn substitutes -1 when the parameter lookup yields null.
      myProjectId = StructureUtil.nn(StructureUtil.getSingleParameterLong(params, PROP_PROJECT), -1L);
      myVersionId = StructureUtil.nn(StructureUtil.getSingleParameterLong(params, PROP_VERSION), -1L);
    }

    public Long getProjectId() {
      return myProjectId;
    }

    public Long getVersionId() {
      return myVersionId;
    }

    @NotNull
    public String getTitleI18nKey() {
      return "s.tpl.backlog.step.project.title";
    }

    /**
     * Only the project is required; the version is optional and is not checked here.
     */
    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
      Long projectId = StructureUtil.getSingleParameterLong(params, PROP_PROJECT);

      if (projectId == null) {
        context.addError(PROP_PROJECT, context.getText("s.tpl.backlog.error.project"));
      }
    }

    @NotNull
    public String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context) {
      // Going back returns "__start"; going forward leads to the group-by step.
      return direction.isBack() ? "__start" : GROUP_BY_STEP;
    }

    public StructurePluginHelper getHelper() {
      return myHelper;
    }
  }

  /**
   * Holds the grouping field and allow-changes choice, with the same defaults the outer template
   * uses when it builds the grouper.
   */
  public static class GroupByStep implements NewStructureTemplateStep {
    /**
     * One map shared by every instance, filled once by the static block and returned as is by
     * getFields.
     */
    private static final Map<String, String> FIELDS = new HashMap<>();
    private final String myField;
    private final Boolean myAllowChanges;

    static {
      // Keeps only those of the four listed field ids that the label map contains, each mapped to
      // its label; a listed id absent from the label map is left out.
      List<String> allowedKeys = Arrays.asList(IssueFieldConstants.ASSIGNEE, IssueFieldConstants.ISSUE_TYPE, IssueFieldConstants.STATUS, IssueFieldConstants.PRIORITY);
      Map<String, String> fieldIdsToLabels = IssueFieldConstants.getFieldIdsToLabels();
      for (String key : fieldIdsToLabels.keySet()) {
        if (allowedKeys.contains(key)) {
          FIELDS.put(key, fieldIdsToLabels.get(key));
        }
      }
    }

    public GroupByStep(Map<String, Object> params) {
      String field = StructureUtil.getSingleParameter(params, PROP_FIELD);
      myField = field == null || field.isEmpty() ? IssueFieldConstants.ASSIGNEE : field;
      // Applies the outer class's checkbox rule, so no values means changes are allowed.
      myAllowChanges = getCheckboxValue(params, PROP_ALLOW_CHANGES, true);
    }

    public Map<String, String> getFields() {
      return FIELDS;
    }

    public Boolean getAllowChanges() {
      return myAllowChanges;
    }

    public String getField() {
      return myField;
    }

    @NotNull
    public String getTitleI18nKey() {
      return "s.tpl.backlog.step.group-by.title";
    }

    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
      // Unlike the constructor, validation does not fall back to assignee: a missing or empty
      // field is reported as an error on the field input.
      String field = StructureUtil.nn(StructureUtil.getSingleParameter(params, PROP_FIELD));
      if (field.isEmpty()) {
        context.addError(PROP_FIELD, context.getText("s.tpl.backlog.field.error"));
      }
    }

    @NotNull
    public String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context) {
      // Going back returns to the project step; going forward returns "__end".
      return direction.isBack() ? PROJECT_STEP : "__end";
    }
  }
}
