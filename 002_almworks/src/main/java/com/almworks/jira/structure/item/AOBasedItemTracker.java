package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;

import org.jetbrains.annotations.NotNull;

/**
 * The database-backed item tracker of a cluster: each node writes its item events into its own range (partition) of
 * event ids of the EventAO table and reads the events of the other live nodes. The types here are shared with
 * {@link AOBasedThreadedItemTracker}, which writes through a queue.
 */
public class AOBasedItemTracker {
  /**
   * What the tracker asks of the cluster: this node's id, whether a node is alive, caches, and the event id ranges.
   */
  public interface Env {
    String getNodeId();

    boolean isNodeAlive(String nodeId);

    <K, V> Cache<K, V> getCache(String name, Cache.Loader<K, V> loader, long expireSeconds);

    long getStartingEventId();

    long getSingleNodePartitionSize();
  }

  public static class ProductionEnv implements Env {
    private final ClusterManager myClusterManager;
    private final SyncToolsFactory mySyncTools;

    public ProductionEnv(ClusterManager clusterManager, SyncToolsFactory syncTools) {
      myClusterManager = clusterManager;
      mySyncTools = syncTools;
    }

    @Override
    public String getNodeId() {
      return String.valueOf(myClusterManager.getNodeId());
    }

    @Override
    public boolean isNodeAlive(String nodeId) {
      for (Node node : myClusterManager.findLiveNodes()) {
        if (nodeId.equals(node.getNodeId())) return true;
      }
      return false;
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, Cache.Loader<K, V> loader, long expireSeconds) {
      return mySyncTools.getCache(name, CommonCacheSettings.expireInSeconds("structure.aobit." + name + ".timeout", expireSeconds), loader);
    }

    @Override
    public long getStartingEventId() {
      return 1;
    }

    @Override
    public long getSingleNodePartitionSize() {
      return DarkFeatures.getInteger("structure.aobit.partitionSize", 1000000);
    }
  }

  /**
   * An item event as stored: when, the item type's id, and the item's long or string id. Ordered by time.
   */
  static final class ItemEvent implements Comparable<ItemEvent> {
    final long timestamp;
    final int typeId;
    final long itemId;
    final String itemSid;

    ItemEvent(long timestamp, int typeId, long itemId, String itemSid) {
      this.timestamp = timestamp;
      this.typeId = typeId;
      this.itemId = itemId;
      this.itemSid = itemSid;
    }

    @Override
    public int compareTo(@NotNull ItemEvent o) {
      return Long.compare(timestamp, o.timestamp);
    }

    @Override
    public String toString() {
      return typeId + ":" + (itemSid != null ? itemSid : String.valueOf(itemId)) + "@" + timestamp;
    }
  }

  /**
   * A remote node's partition [nextEventId, maxEventId) under its signature, and how far its events have been read.
   */
  static final class NodeEventState {
    private final String myNodeId;
    private final int mySignature;
    private final long myMaxEventId;
    private volatile long myNextEventId;

    NodeEventState(String nodeId, int signature, long nextEventId, long maxEventId) {
      myNodeId = nodeId;
      mySignature = signature;
      myNextEventId = nextEventId;
      myMaxEventId = maxEventId;
    }

    int getSignature() {
      return mySignature;
    }

    long getNextEventId() {
      return myNextEventId;
    }

    void setNextEventId(long nextEventId) {
      myNextEventId = nextEventId;
    }

    long getMaxEventId() {
      return myMaxEventId;
    }

    @Override
    public String toString() {
      return String.format("node %s [s:%08x, next:%d, max:%d]", myNodeId, mySignature, myNextEventId, myMaxEventId);
    }
  }
}
