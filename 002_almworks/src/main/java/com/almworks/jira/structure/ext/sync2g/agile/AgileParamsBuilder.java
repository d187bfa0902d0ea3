/*
 * Fluent builder that puts agile sync settings into a map under AgileSyncParams keys. Each with
 * method returns the builder, and setting the same key twice keeps the last value. Settings never
 * set stay absent from the map.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.jira.structure.api2g.sync.SourceOfTruth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AgileParamsBuilder {
  private final Map<String, Object> myMap = new HashMap<>();

  /**
   * Hands over the builder's own map rather than a copy, so later with calls also change the built
   * params.
   */
  public AgileSyncParams build() {
    return new AgileSyncParams(myMap);
  }

  /**
   * Stores the value's code, which getSourceOfTruth turns back into a SourceOfTruth.
   */
  public AgileParamsBuilder withSourceOfTruth(@NotNull SourceOfTruth value) {
    myMap.put(AgileSyncParams.SOURCE_OF_TRUTH, value.getCode());
    return this;
  }

  public AgileParamsBuilder withView(Long value) {
    myMap.put(AgileSyncParams.VIEW_ID, value);
    return this;
  }

  public AgileParamsBuilder withProjects(List<Long> value) {
    myMap.put(AgileSyncParams.PROJECTS, value);
    return this;
  }

  public AgileParamsBuilder withRankField(String value) {
    myMap.put(AgileSyncParams.RANK_FIELD, value);
    return this;
  }

  public AgileParamsBuilder withSyncEpics(boolean value) {
    myMap.put(AgileSyncParams.SYNC_EPICS, value);
    return this;
  }

  public AgileParamsBuilder withSyncRank(boolean value) {
    myMap.put(AgileSyncParams.SYNC_RANK, value);
    return this;
  }

  public AgileParamsBuilder withIndependentRanking(boolean value) {
    myMap.put(AgileSyncParams.INDEPENDENT_RANKING, value);
    return this;
  }

  public AgileParamsBuilder withForceSubtasks(boolean value) {
    myMap.put(AgileSyncParams.FORCE_SUBTASKS, value);
    return this;
  }

}
