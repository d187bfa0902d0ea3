/*
 * Service provider lookup: both methods return a non-null GanttServiceProvider typed by the same
 * config bean and estimate parameter types, found either from a Gantt object or from a forest id,
 * and either may throw GanttException.
 */
package com.almworks.structure.gantt.config;

import com.almworks.structure.gantt.exception.GanttException;
import com.atlassian.annotations.PublicSpi;

import org.jetbrains.annotations.NotNull;

@PublicSpi
public interface GanttServiceProviderManager<ConfigBean extends GanttConfigBean, Gantt, EstimateUpdateParameters> {
  @NotNull
  GanttServiceProvider<ConfigBean, EstimateUpdateParameters> getServiceProvider(@NotNull
                                                                                Gantt gantt) throws GanttException;

  @NotNull
  GanttServiceProvider<ConfigBean, EstimateUpdateParameters> getServiceProvider(long forestId) throws GanttException;
}
