/*
 * Backs the scope page of the Gantt wizard, where the user picks what goes into the structure. The
 * content is either projects and agile boards, optionally limited to issue types, or a JQL query.
 * The card parameter selects the mode: items means projects and boards, and any other value means
 * JQL. Getters read the parameters stored at construction and the managers supply the choices.
 * validateStep checks the step's slice of the full parameter map, including parsing the JQL and
 * validating it for the current user. Back leads to the wizard start, forward to hierarchy.
 */
package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ScopeStep extends AbstractGanttTemplateStep {
  /**
   * Checkbox defaults used when the parameter is absent: all issue types and separate folders both
   * start switched on.
   */
  private static final boolean DEFAULT_ALL_TYPES = true;
  private static final boolean DEFAULT_SEPARATE_FOLDERS = true;
  private static final String PROJECTS = "projects";
  private static final String BOARDS = "boards";
  private static final String SEPARATE_FOLDERS = "separate";
  private static final String ALL_TYPES = "all-types";
  private static final String ISSUE_TYPES = "types";
  private static final String JQL = "jql";
  private static final String CARD = "card";
  private static final String CARD_ITEMS = "items";
  private final StructurePluginHelper myPluginHelper;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final IssueTypeManager myIssueTypeManager;
  private final JqlQueryParser myQueryParser;
  private final SearchService mySearchService;

  ScopeStep(Map<String, Object> params, StructurePluginHelper pluginHelper, GreenHopperIntegration greenHopperIntegration,
            IssueTypeManager issueTypeManager, JqlQueryParser queryParser, SearchService searchService) {
    super(NewGanttTemplate.Step.SCOPE, params);
    myPluginHelper = pluginHelper;
    myGreenHopperIntegration = greenHopperIntegration;
    myIssueTypeManager = issueTypeManager;
    myQueryParser = queryParser;
    mySearchService = searchService;
  }

  @NotNull
  @Override
  public String getTitleI18nKey() {
    return "s.gantt.new.scope.name";
  }

  /**
   * A missing card value falls back to items, so a fresh step starts in projects-and-boards mode.
   */
  public String getCardName() {
    return Optional.ofNullable(StructureUtil.getSingleParameter(getParams(), CARD)).orElse(CARD_ITEMS);
  }

  /**
   * Agile boards are offered only while this plugin key is enabled.
   */
  public boolean isGreenHopperAvailable() {
    return myPluginHelper.getPluginAccessor().isPluginEnabled("com.pyxis.greenhopper.jira");
  }

  public boolean isJQL() {
    return !CARD_ITEMS.equals(getCardName());
  }

  public boolean isAllTypes() {
    return getCheckboxValue(getParams(), ALL_TYPES, DEFAULT_ALL_TYPES);
  }

  public Collection<String> getSelectedTypes() {
    return StructureUtil.getMultiParameter(getParams(), ISSUE_TYPES);
  }

  public boolean isSeparateFolders() {
    return getCheckboxValue(getParams(), SEPARATE_FOLDERS, DEFAULT_SEPARATE_FOLDERS);
  }

  public Collection<IssueType> getTypes() {
    return myIssueTypeManager.getIssueTypes();
  }

  public Collection<Project> getAvailableProjects() {
    return myPluginHelper.getStructureProjectsForCurrentUser();
  }
  public Collection<String> getSelectedProjects() {
    return StructureUtil.getMultiParameter(getParams(), PROJECTS);
  }
  public Collection<RapidView> getAvailableBoards() {
    // Anonymous users, or any user while the agile plugin is disabled, get an empty list and no
    // board lookup is made.
    ApplicationUser user = StructureAuth.getUser();
    if(user != null && isGreenHopperAvailable()) {
      return myGreenHopperIntegration.getRapidViews(user);
    } else {
      return Collections.emptyList();
    }
  }
  public Collection<Long> getSelectedBoards() {
    return StructureUtil.getMultiParameterLong(getParams(), BOARDS);
  }

  public String getJQL() {
    return StructureUtil.getSingleParameter(getParams(), JQL);
  }


  @Override
  public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
    Map<String, Object> params = getStepParams(NewGanttTemplate.Step.SCOPE, allParams);

    String cardName = StructureUtil.getSingleParameter(params, CARD);
    if(CARD_ITEMS.equals(cardName)) {
      List<String> projects = StructureUtil.getMultiParameter(params, PROJECTS);
      List<Long> boards = StructureUtil.getMultiParameterLong(params, BOARDS);
      // Either projects or boards is enough; the error goes on the boards input only when both
      // lists are empty.
      if(projects.size() == 0 && boards.size() == 0) {
        context.addError(BOARDS, context.getText("s.gantt.new.scope.error.no-items-selected"));
      }

      boolean useAllTypes = getCheckboxValue(params, ALL_TYPES, DEFAULT_ALL_TYPES);
      // Issue types matter only when all types is unchecked, and in that case at least one type
      // must be picked.
      if(!useAllTypes) {
        List<Long> issueTypes = StructureUtil.getMultiParameterLong(params, ISSUE_TYPES);
        if (issueTypes.size() == 0) {
          context.addError(ISSUE_TYPES, context.getText("s.gantt.new.scope.error.no-types-selected"));
        }
      }
    } else {
      // A missing query is treated as empty text, so the blank check covers both cases.
      String q = Optional.ofNullable(StructureUtil.getSingleParameter(params, JQL)).orElse("");
      if(q.trim().length() == 0) {
        context.addError(JQL, context.getText("s.gantt.new.scope.error.empty-jql"));
      } else {
        try {
          Query query = myQueryParser.parseQuery(q);
          // Syntax is checked first by the parser, and the search service then validates the
          // parsed query for the current user.
          MessageSet messageSet = mySearchService.validateQuery(StructureAuth.getUser(), query);
          if(messageSet.hasAnyErrors()) {
            // Only the first error message is shown, even if the service reports several.
            context.addError(JQL, messageSet.getErrorMessages().iterator().next());
          }
        } catch (JqlParseException e) {
          String message = e.getParseErrorMessage().getLocalizedErrorMessage(myPluginHelper.getI18n());
          context.addError(JQL, message);
        }
      }
    }
  }

  @NotNull
  @Override
  public String getNextStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateStep.Direction direction, @NotNull NewStructureTemplateContext context) {
    // Back returns to the wizard's start marker, and forward always goes to hierarchy.
    return direction.isBack() ? "__start" : NewGanttTemplate.Step.HIERARCHY.toStepName();
  }
}
