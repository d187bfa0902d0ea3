/*
 * Parses SJQL text into a StructureQuery by running SjqlParser with the plugin helper and giving
 * the resulting query the statistics manager so its executions can be counted.
 */
package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;

import org.jetbrains.annotations.NotNull;

public class StructureQueryParserImpl implements StructureQueryParser {
  private final StructurePluginHelper myHelper;
  private final StructureStatisticsManager myStatisticsManager;

  public StructureQueryParserImpl(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  @Override
  @NotNull
  public StructureQuery parse(@NotNull String query) throws StructureException {
    // A null argument fails at once with a NullPointerException, even though the parameter is
    // annotated as not null.
    if (query == null) {
      throw new NullPointerException();
    }
    // Each call builds a new parser for its own text.
    return new SjqlParser(query, myHelper).query(myStatisticsManager);
  }
}
