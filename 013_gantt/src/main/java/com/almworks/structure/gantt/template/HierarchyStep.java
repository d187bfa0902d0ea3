package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Second wizard step: how the issues of the scope are arranged into a hierarchy (by a link type,
 * epics and stories, the portfolio parent link, sub-tasks).
 */
public class HierarchyStep extends AbstractGanttTemplateStep {
  private static final String USE_LINK_TYPE = "use-link-type";
  private static final String LINK_TYPE = "link-type";
  private static final String BACKWARD = "backward";
  private static final String USE_AGILE = "use-agile";
  private static final String USE_PORTFOLIO = "use-portfolio";
  private static final String USE_SUBTASKS = "use-subtasks";

  private final IssueLinkTypeManager myIssueLinkTypeManager;
  private final PortfolioIntegration myPortfolioIntegration;
  private final PluginAccessor myPluginAccessor;
  private final SubTaskManager mySubTaskManager;

  HierarchyStep(Map<String, Object> params, IssueLinkTypeManager issueLinkTypeManager, PortfolioIntegration portfolioIntegration,
    PluginAccessor pluginAccessor, SubTaskManager subTaskManager)
  {
    super(NewGanttTemplate.Step.HIERARCHY, params);
    myIssueLinkTypeManager = issueLinkTypeManager;
    myPortfolioIntegration = portfolioIntegration;
    myPluginAccessor = pluginAccessor;
    mySubTaskManager = subTaskManager;
  }

  public Collection<IssueLinkType> getLinkTypes() {
    return myIssueLinkTypeManager.getIssueLinkTypes();
  }

  public boolean isAgileAvailable() {
    // Agile counts as available only while that plugin is enabled.
    return myPluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira");
  }

  public boolean isPortfolioAvailable() {
    return myPortfolioIntegration.isPortfolioAvailable();
  }

  public boolean isSubTasksAvailable() {
    return mySubTaskManager.isSubTasksEnabled();
  }

  public boolean isUseLinkType() {
    // Unlike the other hierarchy sources, the link type is off unless sent.
    return getCheckboxValue(getParams(), USE_LINK_TYPE, false);
  }

  public Long getSelectedLinkType() {
    return StructureUtil.getSingleParameterLong(getParams(), LINK_TYPE);
  }

  public boolean isBackward() {
    return getCheckboxValue(getParams(), BACKWARD, false);
  }

  public boolean isUseAgile() {
    // The checkbox defaults to on, but use is always off while agile is unavailable, whatever was
    // sent. The same holds for portfolio and sub-tasks below.
    return isAgileAvailable() && getCheckboxValue(getParams(), USE_AGILE, true);
  }

  public boolean isUsePortfolio() {
    return isPortfolioAvailable() && getCheckboxValue(getParams(), USE_PORTFOLIO, true);
  }

  public boolean isUseSubTasks() {
    return isSubTasksAvailable() && getCheckboxValue(getParams(), USE_SUBTASKS, true);
  }

  @NotNull
  @Override
  public String getTitleI18nKey() {
    return "s.gantt.new.hierarchy.name";
  }

  @Override
  public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
    // Reads from the parameters passed in, not those captured at construction.
    Map<String, Object> params = getStepParams(NewGanttTemplate.Step.HIERARCHY, allParams);
    // A link type is required only when its checkbox is on. A missing id and an unknown id both
    // give the same error under LINK_TYPE.
    if (getCheckboxValue(params, USE_LINK_TYPE, false)) {
      Long linkTypeId = StructureUtil.getSingleParameterLong(params, LINK_TYPE);
      if (linkTypeId == null || myIssueLinkTypeManager.getIssueLinkType(linkTypeId) == null) {
        context.addError(LINK_TYPE, context.getText("s.gantt.new.hierarchy.error.link-type"));
      }
    }
  }

  @NotNull
  @Override
  public String getNextStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateStep.Direction direction, @NotNull NewStructureTemplateContext context) {
    // Back goes to scope and forward to dependencies.
    return direction.isBack() ? NewGanttTemplate.Step.SCOPE.toStepName() : NewGanttTemplate.Step.DEPENDENCIES.toStepName();
  }
}
