/*
 * Picks one SyncEventsManager at construction and forwards every call to it unchanged. When
 * CommonUtil.isDataCenter reports Data Center, events go through the database-backed
 * ClusterSyncEventsManager; otherwise they go through LocalSyncEventsManager, which needs none of
 * the constructor's dependencies.
 */
package com.almworks.jira.structure.services2g.sync;

import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.sync.SyncEvent;
import com.almworks.jira.structure.services2g.history.HistoryService;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.CommonUtil;

import java.util.Collection;
import java.util.List;

public class DelegatingSyncEventsManager implements SyncEventsManager {
  private final SyncEventsManager myDelegate;

  public DelegatingSyncEventsManager(AOHelper ao, StructureDatabaseProvider databaseProvider,
    HistoryService historyService)
  {
    // The choice is made once, so a change that isDataCenter reports after construction is not
    // picked up by this instance.
    if(CommonUtil.isDataCenter()) {
      myDelegate = new ClusterSyncEventsManager(ao, databaseProvider, historyService);
    } else {
      // Built without the entity helper, the database provider or the history service, which only
      // the cluster variant uses.
      myDelegate = new LocalSyncEventsManager();
    }
  }

  @Override
  public void recordJiraEvent(JiraChangeEvent event) {
    myDelegate.recordJiraEvent(event);
  }

  @Override
  public void recordStructureEvent(HistoryEntry event) {
    myDelegate.recordStructureEvent(event);
  }

  @Override
  public void recordResyncRequest(SyncInstanceData data) {
    myDelegate.recordResyncRequest(data);
  }

  @Override
  public void recordAutosyncEnabled(long syncInstanceId) {
    myDelegate.recordAutosyncEnabled(syncInstanceId);
  }

  @Override
  public void drainEvents(WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
    Collection<SyncInstanceData> oneTimeResyncRequests, Collection<SyncEvent.Jira> jiraEvents,
    Collection<SyncEvent.Structure> structureEvents, WritableLongIntMap enabledAutosyncs)
  {
    // The delegate fills the caller's collections; with the cluster variant, structure events are
    // fetched separately through getStructureEvents by version range.
    myDelegate.drainEvents(instanceResyncRequests, oneTimeResyncRequests, jiraEvents, structureEvents,
      enabledAutosyncs);
  }

  @Override
  public List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion) {
    return myDelegate.getStructureEvents(structureId, fromVersion, toVersion);
  }

  @Override
  public int getLatestHistoryVersion(long structureId) {
    return myDelegate.getLatestHistoryVersion(structureId);
  }

}
