package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Performs resource leveling operations for gantt chart.
 * Runs leveling could be started from "today", "project start" or any custom date.
 */
@PublicApi
public interface ResourceLevelingManager {

    /**
     * Create and configure resource leveling run for gantt chart
     */
    ResourceLevelingRunBuilder createLevelingRun(long ganttId);

    /**
     * Get information about resource leveling run, if any
     */
    @Nullable
    ResourceLevelingInfo getLevelingInfo(long ganttId) throws ResourceLevelingException;

    /**
     * Stop running resource leveling run
     */
    boolean stopLeveling(long ganttId, long version, @NotNull String user) throws ResourceLevelingException;
}
