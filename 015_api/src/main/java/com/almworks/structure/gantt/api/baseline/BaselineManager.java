package com.almworks.structure.gantt.api.baseline;

import com.atlassian.annotations.PublicApi;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Baseline manager interface
 */
@PublicApi
public interface BaselineManager {
    /**
     * Get gantt chart baselines
     */
    @NotNull
    List<Baseline> getBaselines(long ganttId) throws GanttBaselineException;

    /**
     * Get baseline by id
     *
     * Returns null if baseline does not exists
     */
    @Nullable
    Baseline getBaseline(long baselineId) throws GanttBaselineException;

    /**
     * Create baseline for gantt chart according to chosen type and pass related params
     */
    @NotNull
    Baseline createBaseline(long ganttId, @NotNull String name, @NotNull BaselineType type, @NotNull Map<String, Object> params) throws GanttBaselineException;

    /**
     * Update baseline
     */
    @NotNull
    BaselineUpdateBuilder getUpdateBuilder(long baselineId);

    /**
     * Remove baseline
     */
    void removeBaseline(long baselineId) throws GanttBaselineException;
}
