package com.almworks.structure.gantt.api.gantt;

import com.atlassian.annotations.PublicApi;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for gantt chart updates
 */
@PublicApi
public interface GanttChartUpdateBuilder {
    /**
     * Set new name for gantt chart
     */
    GanttChartUpdateBuilder setName(@NotNull String name);

    /**
     * Set new project start for gantt chart
     */
    GanttChartUpdateBuilder setProjectStart(@NotNull LocalDate projectStart);

    /**
     * Set new config for gantt chart
     *
     * @param configId identifier of available config
     */
    GanttChartUpdateBuilder setConfigId(long configId);

    /**
     * Set new config for gantt chart
     */
    GanttChartUpdateBuilder setConfigByName(@NotNull String configName);

    /**
     * Update gantt chart with new data
     */
    GanttChart update() throws GanttChartException;
}
