/*
 * Builds a new structure from a three-step wizard: pick Agile boards, choose whether epics may be
 * updated, then choose rank sorting. createStep rebuilds a step object from the submitted
 * parameters each time, and each step reads only the nested map stored under its own step name.
 * configureNewStructure runs on the full parameter set and creates one board inserter generator
 * per selected board, one agile extender, and an optional rank sorter. It then writes them as
 * forest rows in that order. The template is offered only when the user may configure generators
 * and the Agile plugin is enabled.
 */
package com.almworks.jira.structure.extension.template;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.template.StructureTemplateException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AgileTemplate implements NewStructureTemplate {

  /**
   * Generator module key used for each board's inserter; configureNewStructure creates one
   * generator with it per selected board.
   */
  private static final String BOARD_INSERTER_KEY = "com.almworks.jira.structure:agile-board";

  /**
   * Step where user selects Agile boards to put to structure
   */
  static final String EPICS_STEP = "epics";

  /**
   * Step where user configures various actions for issues selected on the EPICS_STEP.
   */
  static final String STORIES_STEP = "stories";


  /**
   * Last step, where user configures sorting by rank.
   */
  static final String SORTING_STEP = "sorting";

  /**
   * Selected boards
   */
  static final String PARAM_BOARDS = "agile-boards";

  /**
   * Initial board selection
   */
  static final String PARAM_BOARDS_SELECTION = "agile-boards-selection";

  /**
   * Select checkbox if epics processed by the agile extender may be updated.
   */
  static final String PARAM_UPDATE_EPICS = "agile-update-epics";

  /**
   * Select checkbox if RankSorter is needed.
   */
  static final String PARAM_RANK_SORTER = "agile-rank-sorter";

  /**
   * Select checkbox if AgileRankSorter is setup to actually sort Jira.
   */
  static final String PARAM_UPDATE_ISSUES = "agile-update-issues";


  private final StructurePluginHelper myHelper;
  private final PluginAccessor myPluginAccessor;
  private final GeneratorManager myGeneratorManager;
  private final ForestService myForestService;

  public AgileTemplate(StructurePluginHelper helper, PluginAccessor pluginAccessor,
    GeneratorManager generatorManager, ForestService forestService)
  {
    myHelper = helper;
    myPluginAccessor = pluginAccessor;
    myGeneratorManager = generatorManager;
    myForestService = forestService;
  }

  /**
   * Checks the Agile plugin's key; without that plugin the rank service and boards this template
   * depends on are not usable.
   */
  private boolean isAgileAvailable() {
    return myPluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira");
  }

  @Override
  public boolean isEnabled() {
    // Both conditions must hold: the current user needs the generator-configuration permission,
    // and Agile must be enabled.
    return myHelper.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, StructureAuth.getUser()) && isAgileAvailable();
  }

  /**
   * The checkbox in HTML form looks like
   * <code>
   *   &lt;input type="checkbox" name="update-issues" value="false"&gt;
   *   &lt;input type="hidden" name="update-issues" value="true"&gt;
   * </code>
   * @return defaultValue if the parameter is absent, otherwise true if checkbox value is propagated in HTTP request as a list [false, true]
   */
  private static boolean getCheckboxValue(Map<String, Object> params, String name, boolean defaultValue) {
    // The decision rests on how many values arrive, not what they are. A checked box submits both
    // inputs, so two values give true. An unchecked box submits only the hidden input, so one
    // value gives false. No values means the step's form was never submitted, and defaultValue is
    // used.
    List<String> values = StructureUtil.getMultiParameter(params, name);
    return values.isEmpty() ? defaultValue : values.size() == 2;
  }

  @Override
  @NotNull
  public String getInitialStep() {
    return EPICS_STEP;
  }


  @Override
  @NotNull
  public NewStructureTemplateStep createStep(@NotNull String step,
                                             @NotNull Map<String, Object> params, NewStructureTemplateContext context)
    throws StructureTemplateException {
    // Step names must match the constants that the steps' getNextStep methods return. Any other
    // name throws, and the name is HTML-encoded before it goes into the error text.
    switch (step) {
      case EPICS_STEP: return new EpicsStep(params);
      case STORIES_STEP: return new StoriesStep(params);
      case SORTING_STEP: return new SortingStep(params);
      default:
        throw new StructureTemplateException(context.getText("s.tpl.error.unknown-step", new String[]{context.htmlEncode(step)}));
    }
  }


  @Override
  public void configureNewStructure(@NotNull Structure structure, @NotNull Map<String, Object> allParams) throws StructureTemplateException {
    try {
      // Inserter identities are gathered first so that the board rows come before the extender and
      // sorter rows in the built forest.
      List<ItemIdentity> rootItemIds = new ArrayList<>();
      EpicsStep epicsStep = new EpicsStep(allParams);
      for (Long rapidViewId : epicsStep.getSelectedBoards()) {
        long generatorId = myGeneratorManager.createGenerator(BOARD_INSERTER_KEY, createInserterParams(rapidViewId), null);
        // Wraps the generator id as an item of the generator type, which is the form the forest
        // builder accepts as a row.
        ItemIdentity rootItemId = ItemIdentity.longId("com.almworks.jira.structure:type-generator", generatorId);
        rootItemIds.add(rootItemId);
      }

      StoriesStep storiesStep = new StoriesStep(allParams);
      // Exactly one extender is created no matter how many boards were chosen; its actions are
      // disabled when the user unticked "update epics".
      long generatorId = myGeneratorManager.createGenerator("com.almworks.jira.structure:extender-agile", createExtenderParams(storiesStep.isUpdateEpics()), null);
      final ItemIdentity extender = ItemIdentity.longId("com.almworks.jira.structure:type-generator", generatorId);

      SortingStep sortingStep = new SortingStep(allParams);
      ItemIdentity sorterItemId = null;
      // The sorter is added only when the box is ticked, a rank service is returned and a default
      // rank field exists. If any of these fails, the structure is built without a sorter and no
      // error is raised.
      if (sortingStep.isRankSorter()) {
        RankService rankService = RankAPIAccessor.getRankService();
        if (rankService != null) {
          ServiceOutcome<CustomField> defaultRankField = rankService.getDefaultRankField();
          final CustomField rankField = defaultRankField.get();
          if (rankField != null) {
            generatorId = myGeneratorManager.createGenerator("com.almworks.jira.structure:sorter-agile-rank", createSorterParams(rankField, sortingStep.isUpdateIssues()), null);
            sorterItemId = ItemIdentity.longId("com.almworks.jira.structure:type-generator", generatorId);
          }
        }
      }

      // Rows are added in a fixed order: every board inserter, then the extender, then the sorter
      // if one was created.
      ItemForestBuilderImpl forestBuilder = new ItemForestBuilderImpl();

      for (ItemIdentity rootItemId : rootItemIds) {
        forestBuilder.nextRow(rootItemId);
      }
      forestBuilder.nextRow(extender);
      if(sorterItemId != null) {
        forestBuilder.nextRow(sorterItemId);
      }

      TemplateUtil.writeToStructure(structure, forestBuilder.build(), myForestService);
    } catch (StructureException e) {
      throw new StructureTemplateException(e);
    }
  }

  private Map<String, Object> createSorterParams(@NotNull CustomField rankField, boolean updateIssues) {
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("fieldId", rankField.getIdAsLong());
    // The generator stores the inverse of the user's choice: ticking "update issues" (true) gives
    // disableActions false.
    result.put("disableActions", !updateIssues);
    return result;
  }

  private Map<String, Object> createExtenderParams(boolean updateEpics) {
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("disableActions", !updateEpics);
    return result;
  }


  private Map<String, Object> createInserterParams(Long board) {
    Map<String, Object> result = new HashMap<>();
    // Each board inserter gets a fixed limit of 1000 and always inserts epics; only the board id
    // varies.
    result.put("limit", 1000);
    result.put("rapidViewId", board);
    result.put("insertEpics", true);
    return result;
  }

  private static Map<String, Object> getStepParams(String stepName, Map<String, Object> allParams) {
    // Assumes the value under the step name is a nested parameter map; a value of another type
    // would throw ClassCastException here.
    return (Map<String, Object>)allParams.get(stepName);
  }

  private static boolean areUpdatesDisabledByDefault() {
    // When this dark feature is on, the "update" checkboxes in the stories and sorting steps
    // default to unchecked instead of checked.
    return DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates");
  }

  /**
   * First wizard step. It holds the parsed board ids and the initial board selection, and it
   * requires at least one board.
   */
  public static class EpicsStep implements NewStructureTemplateStep {

    private final String myBoardsSelection;

    private final List<Long> mySelectedBoards;

    EpicsStep(Map<String, Object> allParams) {
      // Both values come from the nested map under the epics step name, not from the top-level
      // parameters.
      mySelectedBoards = StructureUtil.getCommaSeparatedParameter(getStepParams(AgileTemplate.EPICS_STEP, allParams), AgileTemplate.PARAM_BOARDS, Long::parseLong);
      myBoardsSelection = StructureUtil.getSingleParameter(getStepParams(AgileTemplate.EPICS_STEP, allParams), AgileTemplate.PARAM_BOARDS_SELECTION);
    }

    @Override
    @NotNull
    public String getTitleI18nKey() {
      return "s.tpl.agile.step.epics.title";
    }

    public List<Long> getSelectedBoards() {
      return mySelectedBoards;
    }

    public String getInitialBoardSelection() {
      return myBoardsSelection;
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
      Map<String, Object> params = getStepParams(EPICS_STEP, allParams);
      // Validation parses the boards again from the map it is given, rather than using the field
      // set by the constructor.
      List<Long> boards = StructureUtil.getCommaSeparatedParameter(params, PARAM_BOARDS, Long::parseLong);
      if (boards.isEmpty()) {
        // An empty board list records an error against the boards parameter; without a board,
        // configureNewStructure would create no inserters.
        context.addError(PARAM_BOARDS, context.getText("s.tpl.agile.step.epics.boards.error"));
      }
    }

    @Override
    @NotNull
    public String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context) {
      // Going back leaves the template through the "__start" marker; going forward moves to the
      // stories step.
      return direction.isBack() ? "__start" : STORIES_STEP;
    }
  }

  /**
   * Second step, which only carries the "update epics" choice used for the extender's
   * disableActions flag.
   */
  public static class StoriesStep implements NewStructureTemplateStep {
    private final boolean myUpdateEpics;

    StoriesStep(Map<String, Object> params) {
      // If the checkbox values are absent, epics may be updated unless the dark feature disables
      // updates by default.
      myUpdateEpics = getCheckboxValue(getStepParams(STORIES_STEP, params), AgileTemplate.PARAM_UPDATE_EPICS, !areUpdatesDisabledByDefault());
    }

    @Override
    @NotNull
    public String getTitleI18nKey() {
      return "s.tpl.agile.step.stories.title";
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
    }

    public boolean isUpdateEpics() {
      return myUpdateEpics;
    }

    @Override
    @NotNull
    public String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context) {
      return direction.isBack() ? EPICS_STEP : SORTING_STEP;
    }
  }



  /**
   * Final step, which holds whether a rank sorter is wanted and whether that sorter may change
   * issue ranks.
   */
  public static class SortingStep implements NewStructureTemplateStep {
    private final boolean myRankSorter;
    private final boolean myUpdateIssues;

    SortingStep(Map<String, Object> allParams) {
      Map<String, Object> params = getStepParams(SORTING_STEP, allParams);
      // The rank sorter defaults to on when the step's checkbox values are absent, independent of
      // the dark feature.
      myRankSorter = getCheckboxValue(params, PARAM_RANK_SORTER, true);
      myUpdateIssues = getCheckboxValue(params, PARAM_UPDATE_ISSUES, !areUpdatesDisabledByDefault());
    }

    public boolean isRankSorter() {
      return myRankSorter;
    }

    public boolean isUpdateIssues() {
      return myUpdateIssues;
    }

    @Override
    @NotNull
    public String getTitleI18nKey() {
      return "s.tpl.agile.step.sorting.title";
    }

    @Override
    public void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context) {
    }

    @Override
    @NotNull
    public String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context) {
      // Going forward returns the "__end" marker, which makes this the last step; going back
      // returns to the stories step.
      return direction.isBack() ? STORIES_STEP : "__end";
    }
  }
}
