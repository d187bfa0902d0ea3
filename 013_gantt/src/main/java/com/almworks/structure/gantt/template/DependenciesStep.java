package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Third wizard step: which issue link type (and direction) stands for each kind of dependency
 * between bars. Finish-to-start defaults to the guessed blocking link type.
 */
public class DependenciesStep extends AbstractGanttTemplateStep {
  private static final String USE_DEPENDENCIES = "use-dependencies";
  private static final String LINK_TYPE_SUFFIX = "-link-type";
  private static final String BACKWARD_SUFFIX = "-backward";
  /**
   * Parameter keys are a dependency type's short name plus a suffix, e.g. FS + LINK_TYPE_SUFFIX.
   */
  private static final String FS = BarDependency.Type.FINISH_TO_START.getShortName();

  private final IssueLinkTypeManager myIssueLinkTypeManager;

  DependenciesStep(Map<String, Object> params, IssueLinkTypeManager issueLinkTypeManager) {
    super(NewGanttTemplate.Step.DEPENDENCIES, params);
    myIssueLinkTypeManager = issueLinkTypeManager;
  }

  public Collection<IssueLinkType> getLinkTypes() {
    return myIssueLinkTypeManager.getIssueLinkTypes();
  }

  public boolean isUseDependencies() {
    return getCheckboxValue(getParams(), USE_DEPENDENCIES, true);
  }

  /**
   * The link type chosen for a dependency type; with nothing sent for finish-to-start the guessed
   * default is used.
   */
  @Nullable
  public Long getId(String shortName) {
    Map<String, Object> params = getParams();
    // Only a missing key falls back to the guess. A key that was sent is read as sent, so a choice
    // the user cleared is not replaced by the default.
    if (FS.equals(shortName) && !params.containsKey(FS + LINK_TYPE_SUFFIX)) {
      return getDefaultFs();
    }
    return StructureUtil.getSingleParameterLong(params, shortName + LINK_TYPE_SUFFIX);
  }

  public boolean isBackward(String shortName) {
    return getCheckboxValue(getParams(), shortName + BACKWARD_SUFFIX, false);
  }

  public boolean isDefaultFsSelected() {
    Long defaultFs = getDefaultFs();
    // False when no blocking link type can be guessed. Also false when the default is chosen in
    // the backward direction.
    return defaultFs != null && defaultFs.equals(getId(FS)) && !isBackward(FS);
  }

  @Nullable
  private Long getDefaultFs() {
    // Null when the guess finds no link type.
    return GanttConfigDefaults.guessFSLinkType(myIssueLinkTypeManager).orElse(null);
  }

  @NotNull
  @Override
  public String getTitleI18nKey() {
    return "s.gantt.new.dependencies.name";
  }

  @Override
  public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
    Map<String, Object> params = getStepParams(NewGanttTemplate.Step.DEPENDENCIES, allParams);
    // With dependencies off, no chosen link type is checked.
    if (!getCheckboxValue(params, USE_DEPENDENCIES, true)) return;
    for (BarDependency.Type type : BarDependency.Type.values()) {
      String key = type.getShortName() + LINK_TYPE_SUFFIX;
      Long id = StructureUtil.getSingleParameterLong(params, key);
      // An empty choice is allowed here. Only an id that names no existing link type is an error.
      // The error is keyed by the parameter name, which puts it next to that field.
      if (id != null && myIssueLinkTypeManager.getIssueLinkType(id) == null) {
        context.addError(key, context.getText("s.gantt.new.dependencies.error.link-type"));
      }
    }
  }

  @NotNull
  @Override
  public String getNextStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateStep.Direction direction, @NotNull NewStructureTemplateContext context) {
    // Back goes to the hierarchy step and forward to scheduling.
    return direction.isBack() ? NewGanttTemplate.Step.HIERARCHY.toStepName() : NewGanttTemplate.Step.SCHEDULING.toStepName();
  }
}
