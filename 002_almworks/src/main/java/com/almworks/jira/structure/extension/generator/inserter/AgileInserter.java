package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorImplUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts a board's issues (module {@code agile-board}, the key the agile template creates), found by the board's
 * filter query, either its epics or its issues that are neither epics nor sub-tasks (parameter {@code insertEpics}),
 * at most {@code limit} of them (the 2.x {@code services.generator.impl.AgileInserter} on the current generator API).
 */
public class AgileInserter extends AbstractGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(AgileInserter.class);

  /**
   * Keys of the stored generator parameters and of the form; changing them stops existing
   * parameters from being read.
   */
  public static final String RAPID_VIEW_ID = "rapidViewId";
  public static final String INSERT_EPICS = "insertEpics";
  /**
   * Only placed into summary parameters, never read back.
   */
  public static final String RAPID_VIEW_NAME = "rapidViewName";

  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StructurePluginHelper myHelper;
  private final ProjectScopeCache myScopeCache;

  public AgileInserter(GreenHopperIntegration greenHopperIntegration, StructurePluginHelper helper, ProjectScopeCache scopeCache) {
    myGreenHopperIntegration = greenHopperIntegration;
    myHelper = helper;
    myScopeCache = scopeCache;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context,
    @NotNull ItemForestBuilder builder)
  {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    if (rapidViewId == null) {
      // A missing or unparseable board id produces no rows instead of an error.
      logger.warn("invalid rapid view id: {}", parameters.get(RAPID_VIEW_ID));
      return;
    }
    // The board's filter is read as the user given by the plugin helper.
    Query rapidViewQuery = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), rapidViewId);
    if (rapidViewQuery == null) {
      // A null query here means the board could not be found or is not visible to the user, and
      // nothing is inserted.
      logger.warn("no query for board with id=" + rapidViewId);
      return;
    }
    boolean insertEpics = StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS);
    rapidViewQuery = specifyIsEpic(rapidViewQuery, insertEpics);
    // Without the epic issue type nothing is inserted, whichever choice was made.
    if (rapidViewQuery == null) {
      return;
    }
    // A missing limit means no bound, unlike the JQL inserter's default of 1000; a negative limit
    // becomes 0, e.g. -5 inserts nothing.
    Integer limit = StructureUtil.getSingleParameterInteger(parameters, "limit");
    try {
      GeneratorImplUtil.createJQLFragment(rapidViewQuery, limit == null ? Integer.MAX_VALUE : Math.max(0, limit), context, builder,
        myHelper, myScopeCache);
    } catch (SearchException e) {
      // Search errors are logged and leave the fragment empty or partial instead of breaking
      // generation.
      logger.warn("Search error", e);
    }
  }

  /**
   * Restricts the query to epics only, or to issues that are neither epics nor sub-tasks; null without the epic issue
   * type.
   */
  @Nullable
  private Query specifyIsEpic(@NotNull Query query, boolean insertEpics) {
    // The epic type comes from the agile integration, so it can be missing even when boards exist.
    IssueType epicType = myGreenHopperIntegration.getEpicIssueType();
    if (epicType == null) {
      logger.warn("Epic issue type is not found");
      return null;
    }
    // The builder starts from the board's query, and defaultAnd joins the new clause to its
    // conditions with AND, so the board filter still applies.
    final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(query);
    if (insertEpics) {
      // Epic set: board filter AND issue type is the epic type.
      builder.where().defaultAnd().issueType(epicType.getId());
    } else {
      // Sub-tasks are excluded from the non-epic set, leaving only top-level issues.
      builder.where().defaultAnd().not().issueType(epicType.getId()).and().not().issueTypeIsSubtask();
    }
    return builder.buildQuery();
  }

  /**
   * Boards as the current user sees them.
   */
  public List<RapidView> getAllRapidViews() {
    return myGreenHopperIntegration.getRapidViews(StructureAuth.getUser());
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(form, RAPID_VIEW_ID);
    final Boolean insertEpics = StructureUtil.getSingleParameterBoolean(form, INSERT_EPICS);
    // A board whose filter query cannot be read by the current user is treated like no board
    // selected.
    if (rapidViewId == null || myGreenHopperIntegration.getRapidViewFilterQuery(StructureAuth.getUser(), rapidViewId) == null) {
      errors.addError(RAPID_VIEW_ID, StructureUtil.getTextInCurrentUserLocale("s.gen.ins.agile.error.no-board-selected"));
      return Collections.emptyMap();
    }
    // Only the board and the epic choice are stored; no limit key is written, so parameters from
    // this form insert without a bound.
    return mapOf(RAPID_VIEW_ID, rapidViewId, INSERT_EPICS, insertEpics);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    // The stored id goes to the form unchanged, without parsing.
    Object id = parameters.get(RAPID_VIEW_ID);
    // -1 marks that no board is selected for the form. It is the same value the defaults use.
    form.put(RAPID_VIEW_ID, id == null ? -1L : id);
    form.put(INSERT_EPICS, parameters.get(INSERT_EPICS));
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) {
    form.put(RAPID_VIEW_ID, -1L);
    // By default the form inserts epics.
    form.put(INSERT_EPICS, Boolean.TRUE);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    final Long rapidViewId = StructureUtil.getSingleParameterLong(parameters, RAPID_VIEW_ID);
    // Board name and epic choice are added only when the stored id parses as a number.
    if (rapidViewId != null) {
      summaryParameters.put(RAPID_VIEW_NAME, myGreenHopperIntegration.getRapidViewName(StructureAuth.getUser(), rapidViewId));
      summaryParameters.put(INSERT_EPICS, StructureUtil.getSingleParameterBoolean(parameters, INSERT_EPICS));
    }
    // The base summary entries are added after this inserter's own.
    super.addParametersForSummary(parameters, summaryParameters);
  }

  @Override
  public boolean isAvailable() {
    try {
      // Runtime errors while probing board support mean the agile integration is missing, so the
      // inserter reports itself unavailable.
      return myGreenHopperIntegration.supportsRapidViews();
    } catch (RuntimeException ex) {
      return false;
    }
  }
}
