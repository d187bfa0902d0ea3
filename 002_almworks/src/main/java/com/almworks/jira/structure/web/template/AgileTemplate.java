/*
 * Drives a three-step wizard that sets up a new structure from agile boards: epics, then stories,
 * then sorting. createStep builds the step object for a step name from the submitted form
 * parameters, and each step's getNextStep names the following step, so the step constants tie the
 * two together. configureNewStructure reads the same parameters and creates generators: one board
 * inserter per selected board, one agile extender, and a rank sorter when it is requested and a
 * rank field is known. It then writes them as rows of the structure in that order. The template is
 * offered only when the current user may use automation and the GreenHopper plugin is enabled.
 */
package com.almworks.jira.structure.web.template;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilderImpl;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.template.NewStructureTemplate;
import com.almworks.jira.structure.api2g.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api2g.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api2g.template.StructureTemplateException;
import com.almworks.jira.structure.ext.sync2g.agile.RankAPIAccessor;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services.gh.RapidView;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileTemplate implements NewStructureTemplate {
  private static final Logger logger = LoggerFactory.getLogger(AgileTemplate.class);

  /**
   * Generator key used for every per-board inserter created in configureNewStructure.
   */
  private static final String BOARD_INSERTER_KEY = "com.almworks.jira.structure:agile-board";

  // General variables
  public static final String EPICS_STEP = "epics";
  public static final String STORIES_STEP = "stories";
  public static final String SORTING_STEP = "sorting";

  // EpicsStep
  public static final String PARAM_BOARDS = "agile-boards";

  // StoriesStep
  public static final String PARAM_UPDATE_EPICS = "agile-update-epics";

  // SortingStep
  public static final String PARAM_RANK_SORTER = "agile-rank-sorter";
  /**
   * Checkbox parameters of the sorting step; both are read with getCheckboxValue and count as on
   * when absent.
   */
  public static final String PARAM_UPDATE_ISSUES = "agile-update-issues";


  private final StructurePluginHelper myHelper;
  private final PluginAccessor myPluginAccessor;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final GeneratorManager myGeneratorManager;
  private final ForestService myForestService;

  public AgileTemplate(StructurePluginHelper helper, PluginAccessor pluginAccessor, GreenHopperIntegration greenHopperIntegration,
    GeneratorManager generatorManager, ForestService forestService) {
    myHelper = helper;
    myPluginAccessor = pluginAccessor;
    myGreenHopperIntegration = greenHopperIntegration;
    myGeneratorManager = generatorManager;
    myForestService = forestService;
  }

  /**
   * Agile boards and rank fields come from the GreenHopper plugin, so the template is disabled
   * without it.
   */
  private boolean isAgileAvailable() {
    return myPluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira");
  }

  @Override
  public boolean isEnabled() {
    return myHelper.isAutomationAccessAllowed(StructureAuth.getUser()) && isAgileAvailable();
  }

  /**
   * Example: no values give _default; ["_false"] gives false; ["_false", "_true"] gives true. Any
   * two-value list counts as checked, whatever its values.
   */
  private static boolean getCheckboxValue(Map<String, Object> params, String name, boolean _default) {
    List<String> updateEpics = StructureUtil.getMultiParameter(params, name);
    return updateEpics.isEmpty() ? _default : updateEpics.size() == 2; // parameter is LIST, containing _false and possibly _true
  }

  @NotNull
  @Override
  public String getInitialStep() {
    return EPICS_STEP;
  }

  @NotNull
  @Override
  public NewStructureTemplateStep createStep(@NotNull String step, @NotNull Map<String, Object> params, NewStructureTemplateContext context) throws StructureTemplateException {
    // Step names match the constants returned by getNextStep; a new step object is built from
    // params on every call.
    switch (step) {
    case EPICS_STEP:
      return new EpicsStep(myGreenHopperIntegration, params);
    case STORIES_STEP:
      return new StoriesStep(params);
    case SORTING_STEP:
      return new SortingStep(params);
    default:
      // The unknown name is HTML-encoded before it goes into the localized error text, so it can
      // be shown in HTML.
      throw new StructureTemplateException(context.getText("s.tpl.error.unknown-step", new String[] {context.htmlEncode(step)}));
    }
  }

  @Override
  public void configureNewStructure(@NotNull Structure structure, @NotNull Map<String, Object> params) throws StructureTemplateException {
    try {
      CustomField rankField = null;
      List<ItemIdentity> inserters = new ArrayList<>();

      // Board ids come from the epics step's multi-value parameter; with none selected, no
      // inserters are made, rankField stays null and only the extender row is written.
      List<Long> boards = StructureUtil.getMultiParameterLong(params, PARAM_BOARDS);
      RankAPIAccessor rankAccessor = new RankAPIAccessor();
      // Each board gets its own inserter generator bound to this structure, and its rank field is
      // looked up through one RankAPIAccessor shared across boards.
      for (Long rapidViewId : boards) {
        long inserterId = myGeneratorManager.createGenerator(BOARD_INSERTER_KEY, createInserterParams(rapidViewId, params), structure.getId());
        inserters.add(ItemIdentity.longId("com.almworks.jira.structure:type-generator", inserterId));
        CustomField boardRankField = myGreenHopperIntegration.getRankFieldFromRapidView(rapidViewId, myHelper.getUser(), rankAccessor);
        // rankField stays null until a board returns a non-null field, so the first such board
        // wins; for example, boards A (no field), B (field 1) and C (field 2) give field 1 and a
        // warning about field 2.
        if (rankField == null) {
          rankField = boardRankField;
        } else {
          if (boardRankField != null && !rankField.getId().equals(boardRankField.getId())) {
            logger.warn("different rank fields used in boards \u2013\u00a0" + rankField + ", " + boardRankField + " - using only " + rankField);
          }
        }
      }

      // One extender is created for all boards; its disableUpdates flag is the inverse of the
      // stories step's update-epics checkbox.
      long extenderId = myGeneratorManager.createGenerator("com.almworks.jira.structure:extender-agile", createExtenderParams(params), structure.getId());
      ItemIdentity extenderIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-generator", extenderId);

      boolean addRankSorter = getCheckboxValue(params, PARAM_RANK_SORTER, true);
      ItemIdentity sorterIdentity = null;
      // The sorter needs a rank field, so it is skipped when no selected board reported one, even
      // with the checkbox on.
      if (addRankSorter && rankField != null) {
        long sorterId = myGeneratorManager.createGenerator("com.almworks.jira.structure:sorter-agile-rank", createSorterParams(rankField, params), structure.getId());
        sorterIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-generator", sorterId);
      }

      // Rows are added as the inserters in board order, then the extender, then the sorter; for
      // example, boards [10, 20] give inserter 10, inserter 20, extender, sorter.
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      for (ItemIdentity identity : inserters)
        builder.nextRow(identity);
      builder.nextRow(extenderIdentity);
      if (sorterIdentity != null)
        builder.nextRow(sorterIdentity);
      TemplateUtil.writeToStructure(structure, builder.build(), myForestService);
    } catch (StructureException e) {
      // Failures from creating generators or writing the forest are rethrown as
      // StructureTemplateException, the only checked exception this method declares.
      throw new StructureTemplateException(e);
    }
  }

  private Map<String, Object> createSorterParams(@NotNull CustomField rankField, Map<String, Object> params) {
    Map<String, Object> result = new HashMap<>();
    result.put("fieldId", rankField.getIdAsLong());
    // disableUpdates is the inverse of the update-issues checkbox, which defaults to on, so by
    // default disableUpdates is false.
    result.put("disableUpdates", !getCheckboxValue(params, AgileTemplate.PARAM_UPDATE_ISSUES, true));
    return result;
  }

  private Map<String, Object> createExtenderParams(Map<String, Object> params) {
    Map<String, Object> result = new HashMap<>();
    result.put("disableUpdates", !getCheckboxValue(params, AgileTemplate.PARAM_UPDATE_EPICS, true));
    return result;
  }

  private Map<String, Object> createInserterParams(Long board, Map<String, Object> params) throws StructureTemplateException {
    Map<String, Object> result = new HashMap<>();
    // Inserter settings are the same for every board except rapidViewId: a limit of 1000 with
    // epics inserted.
    result.put("limit", 1000);
    result.put("rapidViewId", board);
    result.put("insertEpics", true);
    return result;
  }

  /**
   * First step: the user picks boards, and the chosen ids are read at construction so the form can
   * show them again.
   */
  public static class EpicsStep implements NewStructureTemplateStep {
    private final GreenHopperIntegration myGreenHopperIntegration;
    private final List<Long> mySelectedBoards;

    public EpicsStep(GreenHopperIntegration greenHopperIntegration, Map<String, Object> params) {
      myGreenHopperIntegration = greenHopperIntegration;
      mySelectedBoards = StructureUtil.getMultiParameterLong(params, PARAM_BOARDS);
    }

    @NotNull
    @Override
    public String getTitleI18nKey() {
      return "s.tpl.agile.step.epics.title";
    }

    /**
     * Returns an empty list, without querying boards, when there is no current user or that user
     * has no directory user.
     */
    public List<RapidView> getAvailableBoards() {
      ApplicationUser user = StructureAuth.getUser();
      if (user == null)
        return Collections.emptyList();
      User directoryUser = user.getDirectoryUser();
      if (directoryUser == null)
        return Collections.emptyList();
      return myGreenHopperIntegration.getRapidViews(directoryUser);
    }

    public List<Long> getSelectedBoards() {
      return mySelectedBoards;
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
      List<Long> boards = StructureUtil.getMultiParameterLong(params, PARAM_BOARDS);
      // At least one board is required; the error is attached to the boards field.
      if (boards.size() == 0)
        context.addError(PARAM_BOARDS, context.getText("s.tpl.agile.step.epics.boards.error"));
    }

    @NotNull
    @Override
    public String getNextStep(@NotNull final Map<String, Object> params, @NotNull final Direction direction, @NotNull NewStructureTemplateContext context) {
      // Going back from the first step leads to "__start"; going forward leads to the stories
      // step.
      return direction.isBack() ? "__start" : STORIES_STEP;
    }
  }

  /**
   * Second step: holds only the update-epics checkbox, on by default, which configureNewStructure
   * later turns into the extender's disableUpdates flag.
   */
  public static class StoriesStep implements NewStructureTemplateStep {
    private final boolean myUpdateEpics;

    public StoriesStep(Map<String, Object> params) {
      myUpdateEpics = getCheckboxValue(params, PARAM_UPDATE_EPICS, true);
    }

    @NotNull
    @Override
    public String getTitleI18nKey() {
      return "s.tpl.agile.step.stories.title";
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
      // nothing to validate
    }

    public boolean isUpdateEpics() {
      return myUpdateEpics;
    }

    @NotNull
    @Override
    public String getNextStep(@NotNull final Map<String, Object> params, @NotNull final Direction direction, @NotNull NewStructureTemplateContext context) {
      return direction.isBack() ? EPICS_STEP : SORTING_STEP;
    }
  }

  /**
   * Last step: exposes the rank-sorter and update-issues checkboxes, both on by default, to the
   * form; configureNewStructure reads the same parameters independently.
   */
  public static class SortingStep implements NewStructureTemplateStep {
    private final boolean myRankSorter;
    private final boolean myUpdateIssues;

    public SortingStep(Map<String, Object> params) {
      myRankSorter = getCheckboxValue(params, PARAM_RANK_SORTER, true);
      myUpdateIssues = getCheckboxValue(params, PARAM_UPDATE_ISSUES, true);
    }

    public boolean isRankSorter() {
      return myRankSorter;
    }

    public boolean isUpdateIssues() {
      return myUpdateIssues;
    }

    @NotNull
    @Override
    public String getTitleI18nKey() {
      return "s.tpl.agile.step.sorting.title";
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
      // nothing to validate
    }

    @NotNull
    @Override
    public String getNextStep(@NotNull final Map<String, Object> params, @NotNull final Direction direction, @NotNull NewStructureTemplateContext context) {
      // Forward from the last step leads to "__end"; back returns to the stories step.
      return direction.isBack() ? STORIES_STEP : "__end";
    }
  }
}
