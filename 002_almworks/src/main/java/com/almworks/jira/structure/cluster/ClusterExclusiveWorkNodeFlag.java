package com.almworks.jira.structure.cluster;

import com.almworks.jira.structure.db.PropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.cluster.ClusterManager;
import net.java.ao.DBParam;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes this node the single node of the cluster that does the work named {@code name} (autosync, applying
 * effects). The holder's node id and its heartbeat are kept in the property table; a holder whose heartbeat is
 * older than the lock period counts as dead and another node takes over. The state is checked on each run of
 * the job that does the work ({@link ExclusiveClusterJob}).
 */
public class ClusterExclusiveWorkNodeFlag {
  private static final Logger log = LoggerFactory.getLogger(ClusterExclusiveWorkNodeFlag.class);

  private final long myLockTimeout =
    Math.max(1000L, Long.getLong("structure.sync.jdc.lockperiod", TimeUnit.MINUTES.toMillis(3L)));

  private final String myName;
  private final ClusterManager myClusterManager;
  private final AOHelper myActiveObjects;
  private final StrongLazyReference<String> myTakeOverSql;
  private boolean myExclusiveWorkNode;

  public ClusterExclusiveWorkNodeFlag(@NotNull String name, @NotNull ClusterManager clusterManager,
    @NotNull AOHelper ao, @Nullable StructureDatabaseProvider databaseProvider)
  {
    myName = name;
    myClusterManager = clusterManager;
    myActiveObjects = ao;
    myTakeOverSql = ao.sql("UPDATE %s SET %s = ? WHERE %s = ? AND %s = ?", PropertyAO.class, PropertyAO.VALUE, PropertyAO.KEY, PropertyAO.VALUE);
  }

  private String getKeyPrefix() {
    return "com.almworks.jira.structure.workNode." + myName;
  }

  private String nodeId() {
    String id = myClusterManager.getNodeId();
    return id == null ? "" : id;
  }

  public synchronized void initAndTryToAcquire() {
    isExclusiveWorkNode();
  }

  /**
   * Refreshes the heartbeat while this node holds the flag, takes the flag over when nobody holds it or the
   * holder is dead, and steps down when the flag names another node.
   */
  public synchronized boolean isExclusiveWorkNode() {
    String holder = get(getKeyPrefix() + ".nodeId");
    long heartbeat = parseLong(get(getKeyPrefix() + ".heartbeat"));
    long now = System.currentTimeMillis();
    boolean mine = nodeId().equals(holder);
    if (mine || (holder == null || heartbeat == 0 || now - heartbeat > myLockTimeout) && takeOver(holder)) {
      set(getKeyPrefix() + ".heartbeat", String.valueOf(now));
      if (!myExclusiveWorkNode) log.warn(this + " is now responsible for '" + myName + "'!");
      myExclusiveWorkNode = true;
    } else if (myExclusiveWorkNode) {
      log.warn(this + " is NOT responsible for '" + myName + "' anymore!");
      myExclusiveWorkNode = false;
    }
    return myExclusiveWorkNode;
  }

  public synchronized void tryToRelease() {
    if (nodeId().equals(get(getKeyPrefix() + ".nodeId"))) {
      set(getKeyPrefix() + ".nodeId", null);
      set(getKeyPrefix() + ".heartbeat", null);
    }
    myExclusiveWorkNode = false;
  }

  /**
   * Writes this node as the holder only if the stored holder is still the one read, so that of two nodes taking
   * over at once only one gets the flag: the row is created when there was none (the key is unique), else changed
   * from the holder read.
   */
  private boolean takeOver(@Nullable String holder) {
    String key = getKeyPrefix() + ".nodeId";
    if (holder != null) return myActiveObjects.updateWithSQL(myTakeOverSql.get(), nodeId(), key, holder) == 1;
    try {
      myActiveObjects.create(PropertyAO.class, new DBParam(PropertyAO.KEY, key), new DBParam(PropertyAO.VALUE, nodeId()));
      return true;
    } catch (StorageSubsystemException e) {
      return false;
    }
  }

  @Nullable
  private String get(String key) {
    PropertyAO p = myActiveObjects.get(PropertyAO.class, key);
    return p == null ? null : p.getValue();
  }

  private void set(String key, @Nullable String value) {
    PropertyAO p = myActiveObjects.get(PropertyAO.class, key);
    if (value == null) {
      if (p != null) myActiveObjects.delete(PropertyAO.class, key);
    } else if (p == null) {
      myActiveObjects.create(PropertyAO.class, new DBParam(PropertyAO.KEY, key), new DBParam(PropertyAO.VALUE, value));
    } else {
      p.setValue(value);
      AOHelper.save(p);
    }
  }

  private static long parseLong(@Nullable String s) {
    try {
      return s == null ? 0 : Long.parseLong(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public String toString() {
    return nodeId();
  }
}
