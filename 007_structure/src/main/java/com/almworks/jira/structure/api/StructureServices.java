package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.aggregate.AggregateCalculator;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.progress.ProgressCalculator;
import com.almworks.jira.structure.api.query.StructureQueryBuilderFactory;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's services in one place, for extensions (such as synchronizers) that are given them together.
 */
public interface StructureServices {
  /**
   * The older StructureManager of this package, not the api.structure one that StructureComponents
   * returns.
   */
  @NotNull
  StructureManager getStructureManager();

  @NotNull
  StructureJobManager getJobManager();

  @NotNull
  StructureBackupManager getBackupManager();

  @NotNull
  AggregateCalculator getAggregateCalculator();

  @NotNull
  ProgressCalculator getProgressCalculator();

  /**
   * This package's StructureConfiguration, not the settings type that StructurePluginHelper
   * returns.
   */
  @NotNull
  StructureConfiguration getStructureConfiguration();

  @NotNull
  IssueEventBridge getIssueEventBridge();

  @NotNull
  StructureSyncManager getSyncManager();

  @NotNull
  JiraAuthenticationContext getAuthenticationContext();

  @NotNull
  IssueManager getIssueManager();

  @NotNull
  StructureFavoriteManager getFavoriteManager();

  @NotNull
  StructureViewManager getViewManager();

  @NotNull
  StructureQueryParser getStructureQueryParser();

  @NotNull
  StructureQueryBuilderFactory getStructureQueryBuilderFactory();
}
