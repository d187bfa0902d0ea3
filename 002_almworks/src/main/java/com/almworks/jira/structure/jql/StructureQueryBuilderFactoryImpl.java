/*
 * Builder factory that starts each structure query from RelationBuilder, handing it the plugin
 * helper and statistics manager fixed at construction so that built queries can be validated and
 * their use counted.
 */
package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.api.query.StructureQueryBuilderFactory;
import com.almworks.jira.structure.jql.model.RelationBuilder;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;

public class StructureQueryBuilderFactoryImpl implements StructureQueryBuilderFactory {
  private final StructurePluginHelper myHelper;
  private final StructureStatisticsManager myStatisticsManager;

  public StructureQueryBuilderFactoryImpl(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  /**
   * Each call starts a new, independent builder chain.
   */
  public StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> builder() {
    return RelationBuilder.query(myHelper, myStatisticsManager);
  }
}
