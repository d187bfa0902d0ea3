/*
 * Fills a structure with the issues of a chosen agile board, either only its epics or only its
 * issues that are neither epics nor sub-tasks. createFragment and createUpdateHandler both fetch
 * the board's filter query for the board id parameter and narrow it with specifyIsEpic.
 * createFragment then runs the query as a JQL fragment, while createUpdateHandler wraps it in an
 * AgileUpdateHandler whose messages mention the board. The form methods carry the board id and the
 * insertEpics flag, with -1 as the placeholder board id.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilder;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.services.generator.ConsumesNewItems;
import com.almworks.jira.structure.services.generator.UpdateHandlingAlwaysAllowed;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services.gh.RapidView;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConsumesNewItems
@UpdateHandlingAlwaysAllowed
public class AgileInserter extends AbstractGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(AgileInserter.class);

  public static final String RAPID_VIEW_ID = "rapidViewId";
  public static final String INSERT_EPICS = "insertEpics";

  /**
   * Key under which the summary receives the board name.
   */
  public static final String RAPID_VIEW_NAME = "rapidViewName";


  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StructurePluginHelper myHelper;

  public AgileInserter(GreenHopperIntegration greenHopperIntegration, StructurePluginHelper helper) {
    myGreenHopperIntegration = greenHopperIntegration;
    myHelper = helper;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context,
    @NotNull ItemForestBuilder builder)
  {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    // A missing or unparsable board id adds nothing to the forest.
    if (rapidViewId == null) {
      logger.warn("invalid rapid view id: {}", parameters.get(RAPID_VIEW_ID));
      return;
    }

    Query rapidViewQuery = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), rapidViewId);
    // Null when no query is available for this board and user; the fragment is then left empty.
    if (rapidViewQuery == null) {
      logger.warn("no query for board with id="+rapidViewId);
      return;
    }
    boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
    rapidViewQuery = specifyIsEpic(rapidViewQuery, insertEpics);
    try {
      // Integer.MAX_VALUE leaves the result count uncapped from this side; search failures are
      // logged, not rethrown.
      GeneratorImplUtil.createJQLFragment(rapidViewQuery, Integer.MAX_VALUE, context, builder, myHelper);
    } catch (SearchException e) {
      logger.warn("Search error", e);
    }
  }

  // restricts the query to epics only, or to issues that are neither epics nor sub-tasks
  private Query specifyIsEpic(@NotNull Query query, boolean insertEpics) {
    String epicTypeId = myGreenHopperIntegration.getEpicIssueType().getId();
    final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(query);
    if (insertEpics) {
      // defaultAnd ANDs the new clause with the board query, e.g. "project = X" becomes "project =
      // X AND issuetype = <epic type>".
      builder.where().defaultAnd().issueType(epicTypeId);
    } else {
      // The non-epic branch excludes both the epic type and every sub-task type.
      builder.where().defaultAnd().not().issueType(epicTypeId).and().not().issueTypeIsSubtask();
    }
    return builder.buildQuery();
  }

  @Nullable
  @Override
  public UpdateHandlingGenerator.Inserter.InserterUpdateHandler createUpdateHandler(@NotNull Map<String, Object> parameters) {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    // Returning null here means this inserter supplies no update handling for these parameters.
    if (rapidViewId == null) {
      return null;
    }
    Query rapidViewQuery = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), rapidViewId);
    if (rapidViewQuery == null) {
      return null;
    }
    boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
    rapidViewQuery = specifyIsEpic(rapidViewQuery, insertEpics);
    // The board name is looked up as the directory user, while the query above uses myHelper's
    // user.
    String rapidViewName = myGreenHopperIntegration.getRapidViewName(StructureAuth.getDirectoryUser(), rapidViewId);
    return new AgileUpdateHandler(rapidViewName, rapidViewQuery);
  }

  public List<RapidView> getAllRapidViews() {
    return myGreenHopperIntegration.getRapidViews(StructureAuth.getDirectoryUser());
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(form, RAPID_VIEW_ID);
    final Boolean insertEpics = StructureUtil.getSingleParameterBoolean(form, INSERT_EPICS);
    // A missing id, or a board whose filter query cannot be obtained for the current user, records
    // an error and yields empty parameters.
    if (rapidViewId == null || myGreenHopperIntegration.getRapidViewFilterQuery(StructureAuth.getDirectoryUser(), rapidViewId) == null) {
      errors.addError(RAPID_VIEW_ID, StructureUtil.getTextInCurrentUserLocale("s.gen.ins.agile.error.no-board-selected"));
      return Collections.emptyMap();
    }
    return ImmutableMap.of(RAPID_VIEW_ID, rapidViewId, INSERT_EPICS, insertEpics);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    Object id = parameters.get(RAPID_VIEW_ID);
    // Unset board ids become -1L, the same placeholder addDefaultFormParameters uses.
    form.put(RAPID_VIEW_ID, id==null ? -1L : id);
    form.put(INSERT_EPICS, parameters.get(INSERT_EPICS));
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put(RAPID_VIEW_ID, -1L);
    // New forms default to inserting epics.
    form.put(INSERT_EPICS, Boolean.TRUE);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    if (rapidViewId != null) {
      String rapidViewName = myGreenHopperIntegration.getRapidViewName(StructureAuth.getDirectoryUser(), rapidViewId);
      boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
      summaryParameters.put(RAPID_VIEW_NAME, rapidViewName);
      summaryParameters.put(INSERT_EPICS, insertEpics);
    }
    // The superclass adds its own entries after the board name and epic flag.
    super.addParametersForSummary(parameters, summaryParameters);
  }

  @Override
  public boolean isAvailable() {
    // Any runtime failure while probing board support is treated as unavailable.
    try {
      return myGreenHopperIntegration.supportsRapidViews();
    } catch (RuntimeException ex) {
      return false;
    }
  }

  private class AgileUpdateHandler extends QueryUpdateHandler {
    private final String myBoard;

    private AgileUpdateHandler(String board, Query query) {
      super(query, AgileInserter.this.myHelper);
      // Null names show as "???", and names longer than 30 characters are cut, e.g. a 40-character
      // name becomes its first 27 characters plus "...".
      myBoard = StringUtils.abbreviate(StructureUtil.nnv(board, "???"), 30);
    }

    @Override
    protected String getAddBlockedMessage() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.blocked.add");
    }

    @Override
    protected String getMoveBlockedMessage() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.blocked.move");
    }

    @Override
    protected String getRemoveBlockedMessage() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.blocked.remove");
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.option.add", myBoard);
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.agile.option.move", myBoard);
    }
  }
}
