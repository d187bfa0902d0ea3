package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;

import org.jetbrains.annotations.NotNull;

/**
 * Parses S-JQL text into a query over forest rows; the queries it makes count their use.
 */
public class StructureQueryParserImpl implements StructureQueryParser {
  private final StructureQueryImpl.Services myServices;

  public StructureQueryParserImpl(StructurePluginHelper helper, RowManager rowManager,
    StructureQueryConstraintRegistry constraintRegistry, StructureStatisticsManager statisticsManager)
  {
    // The services are built once here and shared by every query this parser makes.
    myServices = new StructureQueryImpl.Services(helper, rowManager, constraintRegistry, statisticsManager);
  }

  @Override
  @NotNull
  public StructureQueryImpl parse(@NotNull String queryText) throws StructureException {
    // Each call gets its own SjqlParser, so nothing of one query's text carries over to the next.
    return new SjqlParser(queryText, myServices).query();
  }
}
