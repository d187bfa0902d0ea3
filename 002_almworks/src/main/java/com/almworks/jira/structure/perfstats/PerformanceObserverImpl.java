/*
 * Gathers performance data for an admin support report. It hands out timing entries for
 * synchronizer runs, forest updates and transient-row deletions through three observers, one per
 * kind of work, and builds a NodeInfo tree from instance versions, each structure's synchronizers
 * and generators, forest cache statistics and the observers' logs. A caller opens an entry with an
 * onStart method and later calls resolve on it; resolve records the elapsed time and passes the
 * result to the observer that created the entry. setSyncManager must run before getStructuresInfo,
 * and the forest section stays null until setCaches has run.
 */
package com.almworks.jira.structure.perfstats;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.forest.gfs.ItemTypeAwareForestSource;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class PerformanceObserverImpl implements PerformanceObserver {
  private final StructureManagerInternals myStructureManager;
  /**
   * Not final because it is filled by setSyncManager after construction; getStructuresInfo
   * dereferences it without a check.
   */
  private StructureSyncManager mySyncManager;
  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final StructurePluginHelper myHelper;
  private final SyncToolsFactory mySyncToolsFactory;

  private final SyncObserver mySyncObserver;
  private final ForestUpdateObserver myForestUpdateObserver;
  private final DeleteTransientRowsObserver myDeleteTransientRowsObserver;
  /**
   * Stays null until setCaches runs, and getInfoTree then passes null in place of the forest
   * statistics section.
   */
  private ForestsStatsContainer myForestsStatsContainer;

  public PerformanceObserverImpl(StructureManagerInternals structureManager, RowManager rowManager,
    GeneratorManager generatorManager, StructurePluginHelper structurePluginHelper, SyncToolsFactory syncToolsFactory)
  {
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    myHelper = structurePluginHelper;
    mySyncToolsFactory = syncToolsFactory;

    // The three observers keep their own logs, and getInfoTree reads each of them when building
    // the report.
    myForestUpdateObserver = new ForestUpdateObserver(myHelper);
    mySyncObserver = new SyncObserver(myHelper);
    myDeleteTransientRowsObserver = new DeleteTransientRowsObserver(myHelper);
  }

  @Override
  public Entry<Void> onStartSync(SyncInstanceData data) {
    return mySyncObserver.onStartSync(data);
  }

  @Override
  public Entry<Void> onStartForestUpdate(ForestSpec fs, boolean isIncremental) {
    return myForestUpdateObserver.onStartUpdate(fs, isIncremental);
  }

  @Override
  public Entry<Integer> onStartDeleteTransientRows(Integer generatorRows) {
    return myDeleteTransientRowsObserver.onStartDeleteRows(generatorRows);
  }

  @Override
  public NodeInfo getInfoTree() {
    // The children go in a fixed order: versions, structures, forests, syncs, forest changes,
    // transient row deletions.
    return NodeInfo.branch(getText("str.admin.support.performanceAuditLog.information"), getVersionsInfo(),
      getStructuresInfo(), myForestsStatsContainer == null ? null : myForestsStatsContainer.getForestsInfo(),
      mySyncObserver.getLogs(), myForestUpdateObserver.getForestChangesLogs(),
      myDeleteTransientRowsObserver.getLogs());
  }

  private String getText(String key) {
    return myHelper.getI18n().getText(key);
  }

  @Override
  public PerformanceObserver setSyncManager(AOBasedSyncManager aoBasedSyncManager) {
    mySyncManager = aoBasedSyncManager;
    return this;
  }

  @Override
  public void setCaches(Cache<ForestSpec, ForestSource> generalCache, Cache<ForestSpec, ForestSource> pinnedCache) {
    // Each call builds a new container over the given caches and drops the previous one, so the
    // report reflects the latest pair passed in.
    myForestsStatsContainer =
      new ForestsStatsContainer(myRowManager, myGeneratorManager, mySyncToolsFactory, myHelper, generalCache,
        pinnedCache);
  }

  /**
   * For each structure lists its synchronizers (id, module key, parameters, user key)
   * and generators (generator id, module key, parameters)
   */
  public NodeInfo getStructuresInfo() {
    // Asks the structure manager for structures at PermissionLevel.ADMIN; each structure becomes
    // one branch.
    List<Structure> allStructures = myStructureManager.getAllStructures(PermissionLevel.ADMIN);
    return NodeInfo.branch(getText("str.admin.support.performanceAuditLog.structures"),
      new La<Structure, NodeInfo>() {
        @Override
        public NodeInfo la(Structure structure) {
          // An empty synchronizer list or generator map yields null in place of that sub-branch,
          // so structures with neither get only their label.
          List<SyncInstance> syncs = mySyncManager.getInstalledSynchronizersForStructure(structure.getId());
          Map<Long, GeneratorSpec> generatorSpecs = getGeneratorSpecs(structure);
          return NodeInfo.branch(
            structure.toString(),
            syncs.isEmpty() ? null : NodeInfo.branch(getText("str.admin.support.performanceAuditLog.synchronizers"),
              new La<SyncInstance, NodeInfo>() {
                @Override
                public NodeInfo la(SyncInstance instance) {
                  // One leaf per synchronizer, such as "12 ; key ; params ; user", with the fields
                  // separated by " ; ".
                  return NodeInfo.leaf(
                    String.format("%d ; %s ; %s ; %s", instance.getId(), instance.getSynchronizerModuleKey(),
                      instance.getParameters(), instance.getUserKey()));
                }
              }.arrayList(syncs)),
            generatorSpecs.isEmpty() ? null : NodeInfo.branch(getText("str.admin.support.performanceAuditLog.generators"),
              new La<Map.Entry<Long, GeneratorSpec>, NodeInfo>() {
                @Override
                public NodeInfo la(Map.Entry<Long, GeneratorSpec> e) {
                  return NodeInfo.leaf(
                    String.format("%d ; %s ; %s", e.getKey(), e.getValue().getModuleKey(),
                      e.getValue().getParameters()));
                }
              }.arrayList(generatorSpecs.entrySet())));
        }
      }.arrayList(allStructures));
  }

  /**
   * Maps each generator id to its spec for the rows the forest source marks as generator rows, in
   * forest row order. A StructureException while loading the source or forest gives an empty map,
   * and so does a source that is not an ItemTypeAwareForestSource.
   */
  private Map<Long, GeneratorSpec> getGeneratorSpecs(Structure structure) {
    try {
      ForestSource fs = myStructureManager.getForestSourceNoAccessCheck(structure.getId());
      if (!(fs instanceof ItemTypeAwareForestSource)) return Collections.emptyMap();
      LongSet rows = ((ItemTypeAwareForestSource) fs).getGeneratorRows();
      if (rows.isEmpty()) return Collections.emptyMap();
      Forest forest = fs.getLatest().getForest();
      Map<Long, GeneratorSpec> generators = new LinkedHashMap<>();
      // Walks the whole forest rather than the generator row set so that the output follows forest
      // order; the set only filters rows.
      for (LongIterator it : forest.getRows()) {
        if (!rows.contains(it.value())) continue;
        StructureRow row = myRowManager.getRow(it.value());
        ItemIdentity itemId = row.getItemId();
        // Rows whose item is not a generator are skipped even if they are in the generator row
        // set.
        if (CoreIdentities.isGenerator(itemId)) {
          try {
            long generatorId = itemId.getLongId();
            GeneratorSpec generatorSpec = myGeneratorManager.getGenerator(generatorId);
            // If two rows point to the same generator, the later put replaces the value but keeps
            // the first insertion position in the LinkedHashMap.
            generators.put(generatorId, generatorSpec);
          } catch (StructureException e) {
            // skip this generator
          }
        }
      }
      return generators;
    } catch (StructureException e) {
      return Collections.emptyMap();
    }
  }

  /**
   * Three leaves: the plugin version string, then prefixed host and cluster lines.
   */
  public NodeInfo getVersionsInfo() {
    String structureVersion = Util.getStructureVersion();
    String jiraVersion = "JIRA: " + CommonUtil.getJiraVersion();
    String clusterInfo = "cluster: " + (CommonUtil.isDataCenter() ? "on" : "off");
    return NodeInfo.branch(getText("str.admin.support.performanceAuditLog.instance-info"),
      objectsToLeaves(Arrays.asList(structureVersion, jiraVersion, clusterInfo)));
  }

  /**
   * Base for timing entries. The start is captured when the entry is constructed, so it should be
   * created right before the measured work; deltaTime stays 0 until resolve is called.
   */
  abstract static class AbstractEntry<R> implements Entry<R>, Comparable<AbstractEntry> {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<DateFormat> TIMESTAMP_DATE_FORMAT =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"));

    /**
     * nanoTime is used for the duration because it is monotonic, and the wall-clock millis only
     * for the printed start time.
     */
    private final long startTime = System.nanoTime();
    private final long startTimestamp = System.currentTimeMillis();
    private long deltaTime = 0;

    @Override
    public synchronized long resolve(R result) {
      // Each call measures again from construction and calls resolve0 again, so resolving an entry
      // twice reports it twice.
      deltaTime = System.nanoTime() - startTime;
      resolve0(result);
      // Truncates to whole milliseconds, while getDeltaTime rounds: for 1,600,000 ns this returns
      // 1 and getDeltaTime returns 2.
      return TimeUnit.NANOSECONDS.toMillis(deltaTime);
    }

    protected abstract void resolve0(R result);

    public long getDeltaTime() {
      // Rounds nanoseconds to the nearest millisecond: 400,000 ns gives 0 and 500,000 ns gives 1.
      return Math.round(1.0 * deltaTime / 1_000_000);
    }

    @Override
    public int compareTo(@NotNull AbstractEntry o) {
      // Orders by raw nanoseconds, so entries that round to the same millisecond still sort by
      // their true duration.
      return Long.compare(deltaTime, o.deltaTime);
    }

    protected String formatStartTimestamp() {
      return TIMESTAMP_DATE_FORMAT.get().format(new Date(startTimestamp));
    }
  }

  /**
   * One leaf per element, from its toString; a null element throws NullPointerException.
   */
  static <T> List<NodeInfo> objectsToLeaves(Collection<T> col) {
    return new La<T, NodeInfo>() {
      @Override
      public NodeInfo la(T argument) {
        return NodeInfo.leaf(argument.toString());
      }
    }.arrayList(col);
  }
}
