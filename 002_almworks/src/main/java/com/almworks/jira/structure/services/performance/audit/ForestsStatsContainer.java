/*
 * Builds a diagnostic tree of statistics for the forests held in a general and a pinned cache of
 * forest sources. For each spec key, a lookup gets the ForestSource, takes its transformed
 * versioned forest, and reads a ForestInfo from a local cache keyed by spec plus data version, so
 * a forest is scanned again only when its version changes. getForestInfo scans the forest once to
 * count rows per depth, item types, unique items and generators. Any failed lookup yields
 * EMPTY_FOREST_INFO, which renders as "no information".
 */
package com.almworks.jira.structure.services.performance.audit;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestScanControl;
import com.almworks.jira.structure.api2g.forest.ForestScanner;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.generator.GeneratorSpec;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.services.generator.AbstractTransformingForestSource;
import com.almworks.jira.structure.util.La;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Pair;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForestsStatsContainer {
  private static final Logger logger = LoggerFactory.getLogger(ForestsStatsContainer.class);

  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final StructurePluginHelper myHelper;

  private final Cache<ForestSpec, ForestSource> myGeneralCache;
  private final Cache<ForestSpec, ForestSource> myPinnedCache;

  private final La<ForestSpec, ForestInfo> myGeneralForestStatsLa;
  private final La<ForestSpec, ForestInfo> myPinnedForestStatsLa;

  public ForestsStatsContainer(RowManager rowManager, GeneratorManager generatorManager,
    SyncToolsFactory factory,
    StructurePluginHelper structurePluginHelper,
    final Cache<ForestSpec, ForestSource> generalCache,
    final Cache<ForestSpec, ForestSource> pinnedCache)
  {
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    myHelper = structurePluginHelper;

    myGeneralCache = generalCache;
    myPinnedCache = pinnedCache;

    myGeneralForestStatsLa = getInfoLa(factory, myGeneralCache);
    myPinnedForestStatsLa = getInfoLa(factory, myPinnedCache);
  }

  /**
   * Builds the spec-to-stats lookup for one source cache, backed by its own local cache of
   * computed ForestInfo.
   */
  private La<ForestSpec, ForestInfo> getInfoLa(SyncToolsFactory factory, final Cache<ForestSpec, ForestSource> cache) {
    final Cache<VersionedForestWrapper, ForestInfo> forestToForestInfoCache =
      factory.getLocalCache("ForestsStatsContainer.VersionedForestWrapperToForestInfo",
        LocalCacheSettings.DEFAULT, new Cache.Loader<VersionedForestWrapper, ForestInfo>() {
          @Override
          @NotNull
          public ForestInfo load(@NotNull VersionedForestWrapper versionedForestWrapper) throws Exception {
            logger.debug("received info for the forest spec {}", versionedForestWrapper.specAndVersion.left());
            return getForestInfo(versionedForestWrapper.forest);
          }
        });
    return new La<ForestSpec, ForestInfo>() {
      @Override
      public ForestInfo la(@NotNull ForestSpec spec) {
        ForestSource forestSource;
        try {
          // A Cache.LoadException yields EMPTY_FOREST_INFO instead of propagating, so one bad spec
          // does not break the whole report.
          forestSource = cache.get(spec);
        } catch (Cache.LoadException e) {
          return EMPTY_FOREST_INFO;
        }

        // Only AbstractTransformingForestSource sources expose a forest here; any other source, or
        // null, gives empty info.
        VersionedForest versionedForest = accessForest(forestSource);
        if (versionedForest == null)
          return EMPTY_FOREST_INFO;

        try {
          // The wrapper key holds spec and version, so the same spec at a newer version misses and
          // triggers a new scan.
          return forestToForestInfoCache.get(new VersionedForestWrapper(spec, versionedForest));
        } catch (Cache.LoadException e) {
          return EMPTY_FOREST_INFO;
        }
      }
    };
  }

  @Nullable
  private VersionedForest accessForest(@Nullable ForestSource source) {
    if (source != null && source instanceof AbstractTransformingForestSource)
      return ((AbstractTransformingForestSource) source).accessTransformedVersionedForestNoLockCheck();
    return null;
  }

  /**
   * Returns null only when both branches are null, so callers must handle a missing result.
   */
  public NodeInfo getForestsInfo() {
    NodeInfo.Branch general = NodeInfo.branch(getText("str.admin.support.performanceAuditLog.general.cache"),
      getNodes(myGeneralCache, myGeneralForestStatsLa));

    NodeInfo.Branch pinned = NodeInfo.branch(getText("str.admin.support.performanceAuditLog.pinned.cache"),
      getNodes(myPinnedCache, myPinnedForestStatsLa));

    return general == null && pinned == null
      ? null
      : NodeInfo.branch(getText("str.admin.support.performanceAuditLog.forest.specs"), general, pinned);
  }

  /**
   * Keys come from fsCache.getKeys(), so every cached spec gets a node, even one whose stats could
   * not be computed.
   */
  private List<NodeInfo> getNodes(Cache<ForestSpec, ForestSource> fsCache, La<ForestSpec, ForestInfo> infoLa) {
    return new La<Pair<ForestSpec, ForestInfo>, NodeInfo>() {
      @Override
      public NodeInfo la(Pair<ForestSpec, ForestInfo> entry) {
        if (entry == null)
          return null;
        ForestInfo forestInfo = entry.right();
        String spec = entry.left().toString();
        // Both null and the EMPTY_FOREST_INFO sentinel (compared by identity) fall through to the
        // "no information" node.
        if (forestInfo != null && forestInfo != EMPTY_FOREST_INFO)
          return NodeInfo.branch(spec,
            NodeInfo.leaf("count of rows: " + forestInfo.size),
            NodeInfo.leaf("unique items count: " + forestInfo.uniqueItemsCount),
            NodeInfo.leaf("types: " + forestInfo.typesCount),
            NodeInfo.leaf("counts on depths: " + IntCollections.toBoundedString(forestInfo.depths, 200)));
        return NodeInfo.branch(spec, NodeInfo.leaf("no information"));
      }
    }.arrayList(laToPair(infoLa).arrayList(fsCache.getKeys()));
  }

  /**
   * Keeps each key next to its result so the rendering step can label every node with the spec.
   */
  private static  <A, B> La<A, Pair<A, B>> laToPair(final La<A, B> la) {
    return new La<A, Pair<A, B>>() {
      @Override
      public Pair<A, B> la(A key) {
        return Pair.pair(key, la.la(key));
      }
    };
  }

  private ForestInfo getForestInfo(Forest forest) {
    if (forest == null)
      return null;
    final ObjectIntOpenHashMap<String> typesCount = new ObjectIntOpenHashMap<String>();
    final List<GeneratorSpec> generators = new ArrayList<GeneratorSpec>();
    final ItemIdentitySet items = new ItemIdentitySet();
    final IntArray depths = new IntArray();
    forest.scanDownwards(new ForestScanner() {
      public void acceptRow(@NotNull ForestScanControl control, long rowId) {
        // A new depth is appended only when depths.size() equals depth, so this relies on each
        // depth d first appearing after depth d-1 has been counted; e.g. root, child, root gives
        // [1] then [1,1] then [2,1].
        int depth = control.getDepth();
        if (depths.size() < depth + 1)
          depths.add(1);
        else
          depths.set(depth,  depths.get(depth) + 1);
        StructureRow row = myRowManager.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        items.add(itemId);
        String itemType = itemId.getItemType();
        // Strips the common prefix so counts are keyed by the short type name, e.g.
        // "com.almworks.jira.structure:foo" is counted as "foo".
        if (itemType.startsWith("com.almworks.jira.structure:"))
          itemType = itemType.substring("com.almworks.jira.structure:".length());
        // The first occurrence of a type stores 1, and each later one adds 1.
        typesCount.putOrAdd(itemType, 1, 1);
        if (CoreIdentities.isGenerator(itemId)) {
          try {
            // A generator that cannot be loaded is skipped, so generators can be shorter than the
            // number of generator rows.
            GeneratorSpec generatorSpec = myGeneratorManager.getGenerator(itemId.getLongId());
            generators.add(generatorSpec);
          } catch (StructureException e) {
            //ignore
          }
        }
      }
    });
    // size counts rows while uniqueItemsCount counts distinct items, so an item placed in several
    // rows counts once in the latter.
    return new ForestInfo(forest.size(), depths, generators, typesCount, items.size());
  }

  private String getText(String key) {
    return myHelper.getI18n().getText(key);
  }

  /**
   * equals and hashCode use only spec and version, so wrappers for the same spec and version share
   * one cache entry; forest is carried only for the loader.
   */
  class VersionedForestWrapper {
    final Pair<ForestSpec, DataVersion> specAndVersion;
    final Forest forest;

    VersionedForestWrapper(ForestSpec forestSpec, VersionedForest versionedForest) {
      specAndVersion = Pair.pair(forestSpec, versionedForest.getVersion());
      forest = versionedForest.getForest();
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && obj instanceof VersionedForestWrapper && specAndVersion.equals(((VersionedForestWrapper) obj).specAndVersion);
    }

    @Override
    public int hashCode() {
      return specAndVersion.hashCode();
    }
  }

  /**
   * Immutable snapshot of one scan's counts; depths holds the row count for each depth from the
   * top level downward.
   */
  static class ForestInfo {
    final int size;
    final IntList depths;
    final List<GeneratorSpec> generators;
    final ObjectIntMap<String> typesCount;
    final int uniqueItemsCount;

    ForestInfo(int size, IntList depths, List<GeneratorSpec> generators,
      ObjectIntMap<String> typesCount, int uniqueItemsCount)
    {
      this.size = size;
      this.depths = depths;
      this.generators = generators;
      this.typesCount = typesCount;
      this.uniqueItemsCount = uniqueItemsCount;
    }
  }

  /**
   * Sentinel compared by identity; its -1 counts and null fields mark that no statistics exist.
   */
  static ForestInfo EMPTY_FOREST_INFO = new ForestInfo(-1, null, null, null, -1);
}
