package com.almworks.structure.gantt.api.gantt;

import com.atlassian.annotations.PublicApi;

import java.time.LocalDate;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages gantt chart instances for structures
 */
@PublicApi
public interface GanttChartManager {
    /**
     * Get gantt chart instance for corresponding gantt id
     *
     * @return null if not found.
     */
    @Nullable GanttChart getGanttChart(long ganttId) throws GanttChartException;

    /**
     * Create gantt chart instance for provided structure and start date
     * <p>Gantt chart is associated with default gantt config</p>
     *
     * @throws GanttChartException if gantt chart already exists for specified id,
     *                             or if structure does not exist
     */
    @NotNull GanttChart createGanttChart(long structureId, @NotNull LocalDate startDate) throws GanttChartException;

    /**
     * Create gantt chart instance for provided structure, config and start date
     *
     * @throws GanttChartException if gantt chart already exists for specified id,
     *                             if configId is not found or if structure does not exist
     */
    @NotNull
    GanttChart createGanttChart(long structureId, long configId, @NotNull LocalDate startDate, @Nullable String name) throws GanttChartException;

    /**
     * Create gantt chart instance for provided structure, config and start date
     *
     * @throws GanttChartException if gantt chart already exists for specified id,
     *                             if the config name is not found or if structure does not exist
     */
    @NotNull
    GanttChart createGanttChart(long structureId, @NotNull String configName, @NotNull LocalDate startDate, @Nullable String name) throws GanttChartException;

    /**
     * Update existing gantt chart
     */
    @NotNull GanttChartUpdateBuilder getUpdateBuilder(long ganttId);

    /**
     * Remove gantt chart
     */
    void removeGanttChart(long ganttId) throws GanttChartException;

    /**
     * Get all gantt charts
     */
    @NotNull
    List<GanttChart> getAllGanttCharts() throws GanttChartException;

    /**
     * Get all gantt charts which names contains passed parameter
     */
    @NotNull
    List<GanttChart> getGanttChartsByName(@NotNull String name) throws GanttChartException;

    /**
     * Get the gantt chart associated with the structure, if any.
     */
    @Nullable GanttChart getGanttChartByStructureId(long structureId) throws GanttChartException;
}
