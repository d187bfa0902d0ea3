package com.almworks.structure.gantt.api.gantt;

import com.atlassian.annotations.PublicApi;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a read-only representation of gantt chart.
 * Gantt Chart is bound to common {@link com.almworks.structure.services.api.structure.structure.Structure} via
 * {@link com.almworks.structure.services.api.structure.structure.StructureItem#getId()}.
 * <p>Also gantt chart has pointer to gantt config. Currently, we have some cases when there is no configuration and states:
 * <ul>
 * <li>getConfigId returns non-existing generic id: -1</li>
 * <li>getConfigName returns 'unknown configuration'</li>
 * <li>getName returns null</li>
 * </ul>
 * </p>
 */
@PublicApi
public interface GanttChart {

    /**
     * Gantt Chart unique identifier
     */
    long getId();

    /**
     * Gantt Chart Configuration identifier
     */
    long getConfigId();

    /**
     * The corresponding structure identifier
     */
    long getStructureId();

    /**
     * Gantt Chart name
     */
    @Nullable String getName();

    /**
     * Gantt Chart Configuration name
     */
    @NotNull String getConfigName();

    /**
     * Gantt Chart start date points out time when project is started
     */
    @NotNull LocalDate getStartDate();

    /**
     * Gantt Chart creation date
     */
    @NotNull ZonedDateTime getCreatedAt();

    /**
     * User that created gantt chart
     */
    @NotNull String getCreator();
}
