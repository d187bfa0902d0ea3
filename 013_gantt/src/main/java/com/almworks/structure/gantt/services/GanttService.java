package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.exception.GanttException;

import java.time.Duration;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Chart updates are computed per current user; callers pass a client snapshot version and receive
 * either a full or an incremental update wrapped in a Result.
 */
public interface GanttService {
  /**
   * Calculates Gantt chart update from {@code fromVersion} to the latest chart version.
   * @param ganttId {@link com.almworks.structure.gantt.config.GanttConfig} id
   * @param fromVersion chart version part of client-side snapshot
   * @return update, calculated for current user
   */
  @NotNull
  Result<UpdateWithPermissions> getGanttChart(long ganttId, @NotNull DataVersion fromVersion) throws GanttException;

  /**
   * Same as {@link #getGanttChart(long, DataVersion)}, but limited by {@code timeout}.
   * @param ganttId {@link com.almworks.structure.gantt.config.GanttConfig} id
   * @param fromVersion chart version part of client-side snapshot
   * @param timeout maximum time to wait for the update
   * @return update, calculated for current user
   */
  @NotNull
  Result<UpdateWithPermissions> tryGetGanttChart(long ganttId, @NotNull DataVersion fromVersion, Duration timeout) throws GanttException;

  /**
   * Get latest data for specified gantt chart.
   *
   * @param ganttId id of gantt chart
   * @param tryInitialize whether to try to initialize the data if it is not initialized yet
   * @return gantt chart data if initialized, empty optional otherwise.
   */
  @NotNull
  Optional<GanttChartData<GanttConfigDto>> getLatestData(
                                         long ganttId, boolean tryInitialize) throws GanttException, InterruptedException;

  /**
   * Get latest full gantt chart for specified gantt, wrapped in a {@link Result} object.
   *
   * @param ganttId gantt id
   * @return latest update wrapped in {@link Result} object
   */
  @NotNull
  Result<UpdateWithPermissions> getLatestChart(long ganttId) throws GanttException;
}
