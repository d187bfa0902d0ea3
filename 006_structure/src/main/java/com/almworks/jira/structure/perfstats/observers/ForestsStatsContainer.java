/*
 * Builds a performance-statistics tree describing the forests held in two forest-source caches,
 * general and pinned. setCaches must run before getForestsInfo; until then getNodes yields null
 * for each cache. For each cached spec, a function fetches the forest source, takes its
 * transformed versioned forest and computes a ForestInfo by scanning the forest once. Results are
 * memoized in a local cache keyed by spec plus data version, so an unchanged forest is not
 * rescanned. Load failures and sources that are not transforming sources give the shared
 * EMPTY_FOREST_INFO marker, which is shown as "no information".
 */
package com.almworks.jira.structure.perfstats.observers;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.forest.gfs.AbstractTransformingForestSource;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntOpenHashMap;

import io.atlassian.fugue.Pair;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForestsStatsContainer {
  private final static Logger logger = LoggerFactory.getLogger(ForestsStatsContainer.class);
  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final SyncToolsFactory mySyncToolsFactory;
  private volatile Cache<ForestSpec, ForestSource> myGeneralCache;
  private volatile Cache<ForestSpec, ForestSource> myPinnedCache;
  private volatile La<ForestSpec, ForestInfo> myGeneralForestStatsLa;
  private volatile La<ForestSpec, ForestInfo> myPinnedForestStatsLa;
  /**
   * Marker for a forest whose statistics could not be obtained.
   */
  static ForestInfo EMPTY_FOREST_INFO = new ForestInfo(-1, null, null, null, null, -1);

  public ForestsStatsContainer(RowManager rowManager, GeneratorManager generatorManager, SyncToolsFactory factory) {
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    mySyncToolsFactory = factory;
  }

  public void setCaches(Cache<ForestSpec, ForestSource> generalCache, Cache<ForestSpec, ForestSource> pinnedCache) {
    myGeneralCache = generalCache;
    myPinnedCache = pinnedCache;
    // The stats functions are rebuilt whenever the caches are replaced, so each one reads from the
    // cache passed in with it.
    myGeneralForestStatsLa = getInfoLa(mySyncToolsFactory, myGeneralCache);
    myPinnedForestStatsLa = getInfoLa(mySyncToolsFactory, myPinnedCache);
  }

  private La<ForestSpec, ForestInfo> getInfoLa(SyncToolsFactory factory, final Cache<ForestSpec, ForestSource> cache) {
    // Keyed by VersionedForestWrapper, whose equality uses only spec and data version, so a forest
    // is scanned again only when its version changes.
    final Cache<VersionedForestWrapper, ForestInfo> forestToForestInfoCache =
      factory.getLocalCache("ForestsStatsContainer.VersionedForestWrapperToForestInfo", LocalCacheSettings.DEFAULT, wrapper -> {
        VersionedForestWrapper versionedForestWrapper = wrapper;
        logger.debug("received info for the forest spec {}", versionedForestWrapper.specAndVersion.left());
        return getForestInfo(versionedForestWrapper);
      });
    return new La<ForestSpec, ForestInfo>() {
      @Override
      public ForestInfo la(@NotNull ForestSpec spec) {
        ForestSource forestSource;
        try {
          // A LoadException while obtaining the source yields the empty marker instead of
          // propagating to the statistics report.
          forestSource = cache.get(spec);
        } catch (Cache.LoadException e) {
          return EMPTY_FOREST_INFO;
        }
        // Only AbstractTransformingForestSource exposes a versioned forest here; any other source,
        // or a null one, gives the empty marker.
        VersionedForest versionedForest = accessForest(forestSource);
        if (versionedForest == null) return EMPTY_FOREST_INFO;
        try {
          return forestToForestInfoCache.get(new VersionedForestWrapper(spec, versionedForest));
        } catch (Cache.LoadException e) {
          return EMPTY_FOREST_INFO;
        }
      }
    };
  }

  @Nullable
  private VersionedForest accessForest(@Nullable ForestSource source) {
    //noinspection ConstantConditions
    if (source == null || !(source instanceof AbstractTransformingForestSource)) return null;
    return ((AbstractTransformingForestSource) source).accessTransformedVersionedForestNoLockCheck();
  }

  public NodeInfo getForestsInfo() {
    NodeInfo.Branch general = NodeInfo.branch("General cache", getNodes(myGeneralCache, myGeneralForestStatsLa));
    NodeInfo.Branch pinned = NodeInfo.branch("Pinned cache", getNodes(myPinnedCache, myPinnedForestStatsLa));

    // Null is returned only when both branches are null; otherwise both entries are placed in the
    // array, and one of them may be null.
    return general == null && pinned == null ? null : NodeInfo.branch("Forest caches", new NodeInfo[]{general, pinned});
  }

  private List<NodeInfo> getNodes(@Nullable Cache<ForestSpec, ForestSource> fsCache, La<ForestSpec, ForestInfo> infoLa) {
    if (fsCache == null) {
      return null;
    }
    // Cache keys are first mapped to (spec, info) pairs through laToPair, then each pair becomes a
    // branch node named by the spec's string form.
    return new La<Pair<ForestSpec, ForestInfo>, NodeInfo>() {
      @Override
      public NodeInfo la(Pair<ForestSpec, ForestInfo> entry) {
        if (entry == null) {
          return null;
        }
        ForestInfo forestInfo = entry.right();
        String spec = entry.left().toString();
        // The marker is recognized by identity, not by its -1 fields.
        if (forestInfo != null && forestInfo != EMPTY_FOREST_INFO) {
          return NodeInfo.branch(spec,
            NodeInfo.leaf("version: " + forestInfo.version),
            NodeInfo.leaf("count of rows: " + forestInfo.size),
            NodeInfo.leaf("unique items count: " + forestInfo.uniqueItemsCount),
            NodeInfo.leaf("types: " + forestInfo.typesCount),
            NodeInfo.leaf("counts on depths: " + IntCollections.toBoundedString(forestInfo.depths, 200)) // limit is a magic number!!!
          );
        } else {
          return NodeInfo.branch(spec, NodeInfo.leaf("no information"));
        }
      }
    }.arrayList(laToPair(infoLa).arrayList(fsCache.getKeys()));
  }

  /**
   * Wraps a function so each key is kept next to its result, letting the node builder print the
   * spec beside its statistics.
   */
  private static <A, B> La<A, Pair<A, B>> laToPair(final La<A, B> la) {
    return new La<A, Pair<A, B>>() {
      @Override
      public Pair<A, B> la(A key) {
        return Pair.pair(key, la.la(key));
      }
    };
  }

  private ForestInfo getForestInfo(VersionedForestWrapper forestWrapper) {
    Forest forest = forestWrapper.forest;
    // These collections are filled by the scanner callback during one downward scan of the forest.
    final ObjectIntOpenHashMap<String> typesCount = new ObjectIntOpenHashMap<>();
    final List<GeneratorSpec> generators = new ArrayList<>();
    final ItemIdentitySet items = new ItemIdentitySet();
    final IntArray depths = new IntArray();
    forest.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rowId) {
        int depth = control.getDepth();
        // depths[d] counts rows at depth d; this relies on a row at depth d+1 coming after some
        // row at depth d, so when the list is too short it is exactly one short and add appends at
        // index depth. Example: root, child, root gives [1], then [1, 1], then [2, 1].
        if (depths.size() < depth + 1) {
          depths.add(1);
        } else {
          depths.set(depth, depths.get(depth) + 1);
        }
        StructureRow row = myRowManager.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        items.add(itemId);
        String itemType = itemId.getItemType();
        // Core item types lose the plugin prefix so the type counts read shorter.
        if (itemType.startsWith("com.almworks.jira.structure:")) {
          itemType = itemType.substring("com.almworks.jira.structure:".length());
        }
        // putOrAdd stores 1 for a type seen for the first time and adds 1 to an existing count.
        typesCount.putOrAdd(itemType, 1, 1);
        // Generator rows also record their GeneratorSpec; if the lookup throws, only the spec is
        // skipped and the row is still counted.
        if (CoreIdentities.isGenerator(itemId)) {
          try {
            GeneratorSpec generatorSpec = myGeneratorManager.getGenerator(itemId.getLongId());
            generators.add(generatorSpec);
          } catch (StructureException e) {
            // can't imagine this
          }
        }
      }
    });
    // size counts every row, while uniqueItemsCount counts distinct item identities, so one item
    // on three rows adds 3 to size and 1 to the unique count.
    return new ForestInfo(forest.size(), forestWrapper.specAndVersion.right(), depths, generators, typesCount, items.size());
  }

  /**
   * for caching forest with structure version
   */
  class VersionedForestWrapper {
    /**
     * Only this pair takes part in equals and hashCode; the forest is carried along just so the
     * cache loader can scan it.
     */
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
   * Statistics for one forest version; EMPTY_FOREST_INFO uses -1 sizes and null parts to mean no
   * data.
   */
  static class ForestInfo {
    final DataVersion version;
    final int size;
    final IntList depths;
    final List<GeneratorSpec> generators;
    final ObjectIntMap<String> typesCount;
    final int uniqueItemsCount;

    ForestInfo(int size, DataVersion version, IntList depths, List<GeneratorSpec> generators, ObjectIntMap<String> typesCount, int uniqueItemsCount) {
      this.size = size;
      this.version = version;
      this.depths = depths;
      this.generators = generators;
      this.typesCount = typesCount;
      this.uniqueItemsCount = uniqueItemsCount;
    }
  }
}
