/*
 * Collects agile sync settings into a string-keyed map under the key constants of AgileSyncParams,
 * then wraps that map in an AgileSyncParams. Each setter returns the builder so calls can be
 * chained, and a setter called twice keeps only the last value.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.jira.structure.api.sync.SourceOfTruth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AgileParamsBuilder {

  /**
   * Build passes this same map object on, not a copy, so setters called after build change the map
   * that the built params return from toMap.
   */
  private final Map<String, Object> myMap = new HashMap<>();

  public AgileSyncParams build() {
    return new AgileSyncParams(myMap);
  }

  public AgileParamsBuilder withSourceOfTruth(@NotNull SourceOfTruth sourceOfTruth) {
    // Stores the source of truth as its code rather than the enum, so the map holds only plain
    // values; getSourceOfTruth turns the code back with fromCode.
    myMap.put(AgileSyncParams.SOURCE_OF_TRUTH, sourceOfTruth.getCode());
    return this;
  }

  public AgileParamsBuilder withView(Long viewId) {
    myMap.put(AgileSyncParams.VIEW_ID, viewId);
    return this;
  }

  public AgileParamsBuilder withProjects(List<Long> projects) {
    myMap.put(AgileSyncParams.PROJECTS, projects);
    return this;
  }

  public AgileParamsBuilder withRankField(String rankField) {
    myMap.put(AgileSyncParams.RANK_FIELD, rankField);
    return this;
  }

  public AgileParamsBuilder withSyncEpics(boolean syncEpics) {
    myMap.put(AgileSyncParams.SYNC_EPICS, syncEpics);
    return this;
  }

  public AgileParamsBuilder withSyncRank(boolean syncRank) {
    myMap.put(AgileSyncParams.SYNC_RANK, syncRank);
    return this;
  }

  public AgileParamsBuilder withIndependentRanking(boolean independentRanking) {
    myMap.put(AgileSyncParams.INDEPENDENT_RANKING, independentRanking);
    return this;
  }

  public AgileParamsBuilder withForceSubtasks(boolean forceSubtasks) {
    myMap.put(AgileSyncParams.FORCE_SUBTASKS, forceSubtasks);
    return this;
  }
}
