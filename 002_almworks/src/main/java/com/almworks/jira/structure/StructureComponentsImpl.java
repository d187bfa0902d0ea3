package com.almworks.jira.structure;

import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.StructurePluginHelper;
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
 * The plug-in's main services, as the plug-in's components are given them.
 */
public class StructureComponentsImpl implements StructureComponents {
  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final ItemResolver myItemResolver;
  private final ItemTracker myItemTracker;
  private final StructureAttributeService myAttributeService;
  private final HistoryService myHistoryService;
  private final StructureJobManager myJobManager;
  private final StructurePluginHelper myHelper;

  /**
   * The services are kept exactly as passed, and each getter returns that same instance. The
   * getters' not-null contract holds only if no argument is null.
   */
  public StructureComponentsImpl(StructureManager structureManager, ForestService forestService, RowManager rowManager,
    ItemResolver itemResolver, ItemTracker itemTracker, StructureAttributeService attributeService,
    HistoryService historyService, StructureJobManager jobManager, StructurePluginHelper helper)
  {
    myStructureManager = structureManager;
    myForestService = forestService;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myItemTracker = itemTracker;
    myAttributeService = attributeService;
    myHistoryService = historyService;
    myJobManager = jobManager;
    myHelper = helper;
  }

  @NotNull
  @Override
  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  @NotNull
  @Override
  public ForestService getForestService() {
    return myForestService;
  }

  @NotNull
  @Override
  public RowManager getRowManager() {
    return myRowManager;
  }

  @NotNull
  @Override
  public ItemResolver getItemResolver() {
    return myItemResolver;
  }

  @NotNull
  @Override
  public ItemTracker getItemTracker() {
    return myItemTracker;
  }

  @NotNull
  @Override
  public StructureAttributeService getAttributeService() {
    return myAttributeService;
  }

  @NotNull
  @Override
  public HistoryService getHistoryService() {
    return myHistoryService;
  }

  @NotNull
  @Override
  public StructureJobManager getJobManager() {
    return myJobManager;
  }

  @NotNull
  @Override
  public StructurePluginHelper getHelper() {
    return myHelper;
  }
}
