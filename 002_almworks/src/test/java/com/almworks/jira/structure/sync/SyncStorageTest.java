package com.almworks.jira.structure.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.cluster.ClusterExclusiveWorkNodeFlag;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.jira.cluster.ClusterManager;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the synchronizer jobs rest on, in the started plug-in's database: installed instances, the events and
 * resync requests that the synchronization job drains, the audit log.
 */
class SyncStorageTest {
  @TempDir
  Path home;

  @Test
  void instancesEventsAndAuditLogAreKeptInTheDatabase() throws Exception {
    System.setProperty("structure.sync.audit.pendingRecordsWriteInterval", "100");
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      AOHelper ao = plugin.component(AOHelper.class);

      // instances: a new id, a restored id, the owner's instances, enabling, editing, removing
      SyncInstanceIO io = new SyncInstanceIO(ao);
      long id = io.create(SyncInstanceData.createInstalled(0, 3, "com.almworks.jira.structure:sync-links", "alice", "{}", false)).instanceId;
      assertEquals(42, io.create(SyncInstanceData.createInstalled(42, 4, "com.almworks.jira.structure:sync-links", "bob", "p1", false)).instanceId);
      assertEquals(Collections.singletonList(id), ids(io.find("alice")));
      io.updateEnabled(42, true);
      SyncInstanceData edited = io.updateOwnerAndParams(42, null, "p2");
      assertEquals("bob", edited.ownerKey);
      assertEquals("p2", edited.parameters);
      assertTrue(io.get(42).autosyncEnabled);
      assertEquals(4, io.delete(42).structureId);
      assertNull(io.delete(42));
      assertThrows(SyncInstanceNotFoundException.class, () -> io.get(42));
      assertThrows(SyncInstanceNotFoundException.class, () -> io.updateEnabled(99, true));

      // events: a host event made by a synchronizer's run, resync requests of an instance and one-time
      ClusterSyncEventsManager events =
        new ClusterSyncEventsManager(ao, plugin.component(StructureDatabaseProvider.class), null, () -> 0L);
      RunningSyncInstanceId.set(5L);
      events.recordJiraEvent(new LinkChangeEvent(JiraChangeType.LINK_CREATED, 10, 100, 200));
      RunningSyncInstanceId.set(null);
      events.recordResyncRequest(SyncInstanceData.createResync(id, 3, "com.almworks.jira.structure:sync-links", "alice", "{}", 99L));
      events.recordResyncRequest(SyncInstanceData.createResync(0, 3, "com.almworks.jira.structure:sync-links", "alice", null, null));
      LongObjHppcOpenHashMap<SyncInstanceData> resyncs = new LongObjHppcOpenHashMap<>();
      List<SyncInstanceData> oneTime = new ArrayList<>();
      SyncEventList<SyncEvent.Jira> jira = new SyncEventList<>();
      SyncEventList<SyncEvent.Structure> structure = new SyncEventList<>();
      events.drainEvents(resyncs, oneTime, jira, structure, new LongIntHppcOpenHashMap());
      assertEquals(Long.valueOf(99L), resyncs.get(id).processId);
      assertEquals(1, oneTime.size());
      assertEquals(1, jira.size());
      SyncEvent.Jira linked = jira.iterator().next();
      assertEquals(Long.valueOf(5L), linked.getSyncInstanceId());
      assertEquals(100, ((LinkChangeEvent) linked.getEvent()).getSourceId());
      // a node seen before the list is cleared leads to the events added after it
      SyncEventNode<SyncEvent.Jira> seen = jira.getLast();
      jira.clear();
      events.drainEvents(resyncs, oneTime, jira, structure, new LongIntHppcOpenHashMap());
      assertTrue(jira.isEmpty());
      assertEquals(1, oneTime.size());
      events.recordJiraEvent(new LinkChangeEvent(JiraChangeType.LINK_DELETED, 10, 100, 200));
      events.drainEvents(resyncs, oneTime, jira, structure, new LongIntHppcOpenHashMap());
      assertEquals(JiraChangeType.LINK_DELETED, new SyncEventList<>(seen.next, null).iterator().next().getEvent().getChangeType());
      // autosync enabled: the history version of the instance's structure (3 here gives 30), not of structure #id
      HistoryService history = (HistoryService) Proxy.newProxyInstance(HistoryService.class.getClassLoader(),
        new Class<?>[]{HistoryService.class}, (proxy, method, args) -> (int) ((long) args[0] * 10));
      LongIntHppcOpenHashMap enabled = new LongIntHppcOpenHashMap();
      new ClusterSyncEventsManager(ao, plugin.component(StructureDatabaseProvider.class), history, () -> 0L).recordAutosyncEnabled(id);
      events.drainEvents(resyncs, oneTime, jira, structure, enabled);
      assertEquals(30, enabled.get(id));

      // audit log: an action group is written by the log's job and read back by instance and structure
      SyncAuditLog log = plugin.component(SyncAuditLog.class);
      MapObject action = new MapObject(Collections.singletonMap("action", "createLink"));
      log.recordActions(id, "com.almworks.jira.structure:sync-links", 3, null, Collections.singletonList(action));
      List<SyncAuditLog.ActionGroup> groups = Collections.emptyList();
      // the group's record is written before its actions' records: wait for both
      for (int i = 0; i < 400 && (groups.isEmpty() || groups.get(0).getActions().isEmpty()); i++) {
        Thread.sleep(50);
        groups = log.getActions(id, 3, 0, Long.MAX_VALUE);
      }
      assertEquals(1, groups.size());
      assertEquals("createLink", groups.get(0).getActions().get(0).getString("action"));
      assertFalse(log.getActions(id, 4, 0, Long.MAX_VALUE).iterator().hasNext());

      // the autosync work node flag checked by two nodes at once, unheld and then held by a node whose heartbeat
      // expired: one of the two takes it
      System.setProperty("structure.sync.jdc.lockperiod", "1000");
      ExecutorService nodes = Executors.newFixedThreadPool(2);
      for (String[] pair : new String[][] {{"node-a", "node-b"}, {"node-c", "node-d"}}) {
        CyclicBarrier bothRead = new CyclicBarrier(2);
        Future<Boolean> first = nodes.submit(flag(pair[0], bothRead, ao)::isExclusiveWorkNode);
        Future<Boolean> second = nodes.submit(flag(pair[1], bothRead, ao)::isExclusiveWorkNode);
        assertTrue(first.get() ^ second.get(), pair[0] + " " + pair[1]);
        Thread.sleep(1100);
      }
      nodes.shutdown();
    } finally {
      System.clearProperty("structure.sync.jdc.lockperiod");
      launcher.stop();
      System.clearProperty("structure.sync.audit.pendingRecordsWriteInterval");
    }
  }

  /** The flag of the node {@code nodeId}, its first look at its own id (after reading the flag) waiting for the other node's. */
  private static ClusterExclusiveWorkNodeFlag flag(String nodeId, CyclicBarrier bothRead, AOHelper ao) {
    AtomicBoolean waited = new AtomicBoolean();
    ClusterManager cluster = (ClusterManager) Proxy.newProxyInstance(ClusterManager.class.getClassLoader(),
      new Class<?>[]{ClusterManager.class}, (proxy, method, args) -> {
        if (!waited.getAndSet(true)) bothRead.await(10, TimeUnit.SECONDS);
        return nodeId;
      });
    return new ClusterExclusiveWorkNodeFlag("autosync", cluster, ao, null);
  }

  private static List<Long> ids(List<SyncInstanceData> data) {
    List<Long> r = new ArrayList<>();
    for (SyncInstanceData d : data) r.add(d.instanceId);
    return r;
  }
}
