package com.almworks.structure.gantt.api.baseline;

import com.atlassian.annotations.PublicApi;

import java.time.ZonedDateTime;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This is a read-only representation of gantt chart baseline.
 * Baseline is an immutable snapshot of gantt chart.
 * Coming from Gantt Chart configuration, 'type' defines the way baseline is being recalculated.
 * Parameter set that may be provided during baseline creation depends on a chosen {@link BaselineType}.
 * Check {@link BaselineType} and {@link BaselineParams} constants for more details.
 */
@PublicApi
public interface Baseline {
    /**
     * Gantt Chart baseline unique identifier
     */
    @NotNull Long getId();

    /**
     * Gantt Chart identifier for which baseline is created
     */
    @NotNull Long getGanttId();

    /**
     * Baseline name
     */
    @NotNull String getName();

    /**
     * Baseline creation date
     */
    @NotNull ZonedDateTime getCreatedAt();

    /**
     * User that created baseline
     */
    @NotNull String getCreator();

    /**
     * {@link BaselineType} determines mechanism that builds baseline's data
     */
    @NotNull BaselineType getType();

    /**
     * Baseline params
     *
     * Baseline has the following formatting params:
     *  - singleStartAsMilestone: determines if node with calculated single start date will be formatted as diamond or suppressed
     *  - singleFinishAsMilestone: determines if node with calculated single finish date will be formatted as diamond or suppressed
     *  - startDateSpec: determines the way start date value will be shown on Gantt Chart
     *  - finishDateSpec: determines the way finish date value will be shown on Gantt Chart
     */
    @NotNull Map<String, Object> getParams();
}
