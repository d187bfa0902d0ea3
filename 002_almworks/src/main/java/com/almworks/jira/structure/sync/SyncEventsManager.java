package com.almworks.jira.structure.sync;

import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the events that synchronizers react to (changes in the host and in structures), the resync requests and
 * the autosyncs enabled, until the synchronization job drains them.
 */
public interface SyncEventsManager {
  void recordJiraEvent(JiraChangeEvent event);

  void recordStructureEvent(HistoryEntry event);

  /**
   * A request with instance id 0 is drained as one-time; any other goes under its instance id.
   */
  void recordResyncRequest(SyncInstanceData data);

  /**
   * When drained, the id is paired with a history version in enabledAutosyncs.
   */
  void recordAutosyncEnabled(long syncInstanceId);

  /**
   * Moves the recorded events into the given collections: resync requests of installed instances by instance
   * id, one-time resync requests, host events, structure events, and {sync instance id -> history version}
   * of the autosyncs enabled.
   */
  void drainEvents(WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
    Collection<SyncInstanceData> oneTimeResyncRequests, Collection<SyncEvent.Jira> jiraEvents,
    Collection<SyncEvent.Structure> structureEvents, WritableLongIntMap enabledAutosyncs);

  /**
   * Reads the structure events of one structure within the given range of history versions.
   */
  List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion);

  int getLatestHistoryVersion(long structureId);
}
