package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.history.HistoryService;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's main services in one object, for extensions (synchronizers and the like) that need many of them.
 */
public interface StructureComponents {
  /**
   * Every getter is declared not null: an implementation must supply each service, and callers
   * need no null checks.
   */
  @NotNull
  StructureManager getStructureManager();

  @NotNull
  ForestService getForestService();

  @NotNull
  RowManager getRowManager();

  @NotNull
  ItemResolver getItemResolver();

  @NotNull
  ItemTracker getItemTracker();

  @NotNull
  StructureAttributeService getAttributeService();

  @NotNull
  HistoryService getHistoryService();

  @NotNull
  StructureJobManager getJobManager();

  /**
   * The helper gives the host's services and the current user next to the plug-in's own.
   */
  @NotNull
  StructurePluginHelper getHelper();
}
