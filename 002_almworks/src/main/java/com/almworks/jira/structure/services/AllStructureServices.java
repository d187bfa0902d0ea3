/*
 * Gathers fifteen service components passed to the constructor and exposes each through a getter,
 * so callers can reach them all through one StructureServices object. It holds no logic and no
 * mutable state: every field is final and set once in the constructor, and each getter returns its
 * field unchanged. The aggregate is only as complete as its arguments, because nothing here
 * creates, checks or replaces a service.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.StructureServices;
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

public class AllStructureServices implements StructureServices {
  private final StructureManager myStructureManager;
  private final StructureJobManager myJobManager;
  private final StructureBackupManager myBackupManager;
  private final AggregateCalculator myAggregateCalculator;
  private final ProgressCalculator myProgressCalculator;
  private final StructureConfiguration myStructureConfiguration;
  private final IssueEventBridge myIssueEventBridge;
  private final StructureSyncManager mySyncManager;
  /**
   * The only service typed by a class from this package rather than from the api packages; the
   * other fourteen are interfaces from those packages or Jira platform services.
   */
  private final SynchronizerUndoRecorder mySynchronizerUndoRecorder;
  private final StructureViewManager myViewManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureQueryParser myStructureQueryParser;
  private final StructureQueryBuilderFactory myStructureQueryBuilderFactory;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final IssueManager myIssueManager;

  /**
   * Parameter order differs from field order: the job manager comes before the structure manager,
   * and the query parser and builder factory come near the end. Anyone adding a service must
   * extend the parameter list, the field list and the getters together.
   */
  public AllStructureServices(StructureJobManager jobManager, StructureManager structureManager,
    StructureBackupManager backupManager, AggregateCalculator aggregateCalculator,
    ProgressCalculator progressCalculator, StructureConfiguration structureConfiguration,
    IssueEventBridge issueEventBridge, StructureSyncManager syncManager,
    SynchronizerUndoRecorder synchronizerUndoRecorder, StructureViewManager viewManager,
    StructureFavoriteManager favoriteManager, StructureQueryParser queryParser,
    StructureQueryBuilderFactory queryBuilderFactory, JiraAuthenticationContext authenticationContext,
    IssueManager issueManager) {
    myJobManager = jobManager;
    myStructureManager = structureManager;
    myBackupManager = backupManager;
    myAggregateCalculator = aggregateCalculator;
    myProgressCalculator = progressCalculator;
    myStructureConfiguration = structureConfiguration;
    myIssueEventBridge = issueEventBridge;
    mySyncManager = syncManager;
    mySynchronizerUndoRecorder = synchronizerUndoRecorder;
    myViewManager = viewManager;
    myFavoriteManager = favoriteManager;
    myStructureQueryParser = queryParser;
    myStructureQueryBuilderFactory = queryBuilderFactory;
    myAuthenticationContext = authenticationContext;
    myIssueManager = issueManager;
  }

  @NotNull
  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  @NotNull
  public StructureJobManager getJobManager() {
    return myJobManager;
  }

  @NotNull
  public StructureBackupManager getBackupManager() {
    return myBackupManager;
  }

  @NotNull
  public AggregateCalculator getAggregateCalculator() {
    return myAggregateCalculator;
  }

  @NotNull
  public ProgressCalculator getProgressCalculator() {
    return myProgressCalculator;
  }

  @NotNull
  public StructureConfiguration getStructureConfiguration() {
    return myStructureConfiguration;
  }

  @NotNull
  public IssueEventBridge getIssueEventBridge() {
    return myIssueEventBridge;
  }

  @NotNull
  public StructureSyncManager getSyncManager() {
    return mySyncManager;
  }

  /**
   * Exposes the concrete recorder class, so callers depend on this package's type rather than on
   * an api interface.
   */
  @NotNull
  public SynchronizerUndoRecorder getSynchronizerUndoRecorder() {
    return mySynchronizerUndoRecorder;
  }

  /**
   * This and the issue manager are Jira platform services passed through unchanged, letting
   * callers reach them without a separate lookup.
   */
  @NotNull
  public JiraAuthenticationContext getAuthenticationContext() {
    return myAuthenticationContext;
  }

  @NotNull
  public IssueManager getIssueManager() {
    return myIssueManager;
  }

  @NotNull
  public StructureFavoriteManager getFavoriteManager() {
    return myFavoriteManager;
  }

  @NotNull
  public StructureViewManager getViewManager() {
    return myViewManager;
  }

  @NotNull
  public StructureQueryParser getStructureQueryParser() {
    return myStructureQueryParser;
  }

  @NotNull
  public StructureQueryBuilderFactory getStructureQueryBuilderFactory() {
    return myStructureQueryBuilderFactory;
  }
}
