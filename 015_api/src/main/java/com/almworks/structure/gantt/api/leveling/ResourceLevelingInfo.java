package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Map;

/**
 * State of a leveling run, returned by apply() and getLevelingInfo(). getGanttId() and
 * getVersion() match the arguments of stopLeveling; option keys come from ResourceLevelingOptions.
 */
@PublicApi
public interface ResourceLevelingInfo {

    /**
     * Identifier of gantt chart
     */
    long getGanttId();

    /**
     * Start date of leveling run
     */
    LocalDate getStartDate();

    String getNodeId();

    /**
     * The current version of Gantt Chart data
     */
    long getVersion();

    /**
     * Progress of the leveling run
     */
    byte getProgress();

    /**
     * User which started resource leveling
     */
    String getUser();

    /**
     * Resources involved in leveling run
     */
    Collection<LevelingResource> getResources();

    /**
     * All options that were passed to leveling run
     */
    Map<String, String> getOptions();
}
