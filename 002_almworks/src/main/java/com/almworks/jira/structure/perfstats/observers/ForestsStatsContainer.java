/*
 * Collects statistics about the forests held in two forest-source caches, a general one and a
 * pinned one, and renders them as a NodeInfo tree. For each spec key in a cache, a lookup function
 * fetches the source and reaches the transformed versioned forest (transforming sources only). It
 * then gets statistics from a local cache keyed by spec plus data version, so a forest is scanned
 * again only when its version changes. The scan counts rows per depth, item types, unique items
 * and generators. Any failure along the way yields the shared empty marker, which is rendered as
 * "no information".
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
    private final SyncToolsFactory mySyncToolsFactory;

    /**
     * Each cache is replaced together with its lookup function in setCaches; the fields are
     * volatile so readers on other threads see the new references.
     */
    private volatile Cache<ForestSpec, ForestSource> myGeneralCache;
    private volatile Cache<ForestSpec, ForestSource> myPinnedCache;
    private volatile La<ForestSpec, ForestInfo> myGeneralForestStatsLa;
    private volatile La<ForestSpec, ForestInfo> myPinnedForestStatsLa;

    /**
     * Marker for "no statistics", using -1 for the counts and null elsewhere; getNodes compares it
     * by identity (==), so callers must return this exact instance, not an equal copy.
     */
    static ForestInfo EMPTY_FOREST_INFO = new ForestInfo(-1, null, null, null, null, -1);

    public ForestsStatsContainer(RowManager rowManager, GeneratorManager generatorManager, SyncToolsFactory syncToolsFactory) {
        myRowManager = rowManager;
        myGeneratorManager = generatorManager;
        mySyncToolsFactory = syncToolsFactory;
    }

    public void setCaches(Cache<ForestSpec, ForestSource> forestCache, Cache<ForestSpec, ForestSource> pinnedForestCache) {
        myGeneralCache = forestCache;
        myPinnedCache = pinnedForestCache;

        // The lookup functions capture the cache passed here, so they are rebuilt whenever
        // setCaches swaps the caches.
        myGeneralForestStatsLa = getInfoLa(mySyncToolsFactory, myGeneralCache);
        myPinnedForestStatsLa = getInfoLa(mySyncToolsFactory, myPinnedCache);
    }

    private La<ForestSpec, ForestInfo> getInfoLa(SyncToolsFactory syncToolsFactory,
                                                 Cache<ForestSpec, ForestSource> cache) {
        // The loader runs on a cache miss only, and its keys are always VersionedForestWrapper
        // because that is the only key type ever requested. A new data version for the same spec
        // is a different key, so it triggers a fresh scan.
        Cache<VersionedForestWrapper, ForestInfo> forestToForestInfoCache =
                syncToolsFactory.getLocalCache("ForestsStatsContainer.VersionedForestWrapperToForestInfo", LocalCacheSettings.DEFAULT,
                        key -> {
                            VersionedForestWrapper versionedForestWrapper = (VersionedForestWrapper) key;
                            logger.debug("received info for the forest spec {}", versionedForestWrapper.specAndVersion.left());
                            return getForestInfo(versionedForestWrapper);
                        });
        return new La<ForestSpec, ForestInfo>() {
            @Override
            public ForestInfo la(@NotNull ForestSpec spec) {
                ForestSource forestSource;
                try {
                    // A failed source load, a non-transforming source and a null forest all
                    // collapse into EMPTY_FOREST_INFO instead of an exception, so one broken spec
                    // does not stop the whole listing.
                    forestSource = cache.get(spec);
                } catch (Cache.LoadException e) {
                    return EMPTY_FOREST_INFO;
                }
                VersionedForest versionedForest = accessForest(forestSource);
                if (versionedForest == null) {
                    return EMPTY_FOREST_INFO;
                }

                try {
                    return forestToForestInfoCache.get(new VersionedForestWrapper(spec, versionedForest));
                } catch (Cache.LoadException e) {
                    return EMPTY_FOREST_INFO;
                }
            }
        };
    }

    @Nullable
    private VersionedForest accessForest(@Nullable ForestSource forestSource) {
        if (forestSource == null) {
            return null;
        }

        if (!(forestSource instanceof AbstractTransformingForestSource)) {
            // only transforming forest sources are inspected
            return null;
        }

        // The result may be null, which the caller turns into EMPTY_FOREST_INFO.
        return ((AbstractTransformingForestSource) forestSource).accessTransformedVersionedForestNoLockCheck();
    }

    public NodeInfo getForestsInfo() {
        NodeInfo.Branch general = NodeInfo.branch("General cache", getNodes(myGeneralCache, myGeneralForestStatsLa));
        NodeInfo.Branch pinned = NodeInfo.branch("Pinned cache", getNodes(myPinnedCache, myPinnedForestStatsLa));
        // The top branch is omitted (null) only when neither cache produced a branch.
        return general == null && pinned == null ? null : NodeInfo.branch("Forest caches", general, pinned);
    }

    private List<NodeInfo> getNodes(@Nullable Cache<ForestSpec, ForestSource> fsCache,
                                   La<ForestSpec, ForestInfo> infoLa) {
        if (fsCache == null) {
            return null;
        }
        // This works in two stages: laToPair maps each spec key of the cache to a (spec, info)
        // pair, then this function renders each pair as a branch named after the spec. A null pair
        // renders as null, and a null or empty info renders as a single "no information" leaf.
        return new La<Pair<ForestSpec, ForestInfo>, NodeInfo>() {
            @Override
            public NodeInfo la(Pair<ForestSpec, ForestInfo> entry) {
                if (entry == null) {
                    return null;
                }
                ForestInfo forestInfo = entry.right();
                String spec = entry.left().toString();
                return forestInfo == null || forestInfo == EMPTY_FOREST_INFO
                        ? NodeInfo.branch(spec, NodeInfo.leaf("no information"))
                        : NodeInfo.branch(spec,
                            NodeInfo.leaf("version: " + forestInfo.version),
                            NodeInfo.leaf("count of rows: " + forestInfo.size),
                            NodeInfo.leaf("unique items count: " + forestInfo.uniqueItemsCount),
                            NodeInfo.leaf("types: " + forestInfo.typesCount),
                            NodeInfo.leaf("counts on depths: " + IntCollections.toBoundedString(forestInfo.depths, 200))
                        );
            }
        }.arrayList(laToPair(infoLa).arrayList(fsCache.getKeys()));
    }

    /**
     * This wraps a function so that its result keeps the input alongside. For example, spec S
     * becomes (S, info(S)), which lets the renderer print the spec next to its statistics.
     */
    private static <A, B> La<A, Pair<A, B>> laToPair(La<A, B> la) {
        return new La<A, Pair<A, B>>() {
            @Override
            public Pair<A, B> la(A a) {
                return Pair.pair(a, la.la(a));
            }
        };
    }

    private ForestInfo getForestInfo(VersionedForestWrapper forestWrapper) {
        final Forest forest = forestWrapper.forest;
        final ObjectIntOpenHashMap<String> typesCount = new ObjectIntOpenHashMap<>();
        final List<GeneratorSpec> generators = new ArrayList<>();
        final ItemIdentitySet items = new ItemIdentitySet();
        final IntArray depths = new IntArray();
        // The scan walks the forest downwards and fills four accumulators in one pass: per-depth
        // counts, per-type counts, unique item identities and resolved generator specs.
        forest.scanDownwards(new ForestScanner() {
            @Override
            public void acceptRow(@NotNull ForestScanControl rowHandle, long rowId) {
                // record depths
                int depth = rowHandle.getDepth();
                // This relies on a downward scan reaching depth d only after depth d-1 has been
                // seen, so a new depth always equals the current size and add() appends at the
                // right index. For example, depths 0,1,1,0 build [1], then [1,1], then [1,2], then
                // [2,2].
                if (depths.size() < depth + 1) {
                    depths.add(1);
                } else {
                    depths.set(depth, depths.get(depth) + 1);
                }

                // record type stats
                StructureRow row = myRowManager.getRow(rowId);
                ItemIdentity itemId = row.getItemId();
                items.add(itemId);
                String itemType = itemId.getItemType();
                // Types under this prefix are counted by their short suffix, so
                // "com.almworks.jira.structure:x" is tallied as "x".
                String igmPrefix = "com.almworks.jira.structure:";
                if (itemType.startsWith(igmPrefix)) {
                    itemType = itemType.substring(igmPrefix.length());
                }
                // putOrAdd stores 1 for a type seen for the first time and adds 1 otherwise.
                typesCount.putOrAdd(itemType, 1, 1);

                // record generators
                if (CoreIdentities.isGenerator(itemId)) {
                    try {
                        // A generator that cannot be loaded is left out of the list, but its row
                        // is still counted in depths, types and items.
                        GeneratorSpec generatorSpec = myGeneratorManager.getGenerator(itemId.getLongId());
                        generators.add(generatorSpec);
                    } catch (StructureException e) {
                        // skipping
                    }
                }
            }
        });
        // The row count and the unique-item count can differ: an item placed in three rows adds 3
        // to size but 1 to uniqueItemsCount.
        return new ForestInfo(forest.size(), forestWrapper.specAndVersion.right(), depths, generators, typesCount, items.size());
    }

    /**
     * Holds the statistics of one forest at one data version, as produced by a single scan.
     */
    static class ForestInfo {
        final DataVersion version;
        final int size;
        final IntList depths;
        final List<GeneratorSpec> generators;
        final ObjectIntMap<String> typesCount;
        final int uniqueItemsCount;

        ForestInfo(
                int size,
                DataVersion version,
                IntList depths,
                List<GeneratorSpec> generators,
                ObjectIntMap<String> typesCount,
                int uniqueItemsCount) {
            this.size = size;
            this.version = version;
            this.depths = depths;
            this.generators = generators;
            this.typesCount = typesCount;
            this.uniqueItemsCount = uniqueItemsCount;
        }
    }

    /**
     * This is the key of the statistics cache. Equality and hashing use only the spec and version
     * pair, never the forest, so two wrappers built for the same spec and version hit the same
     * entry.
     */
    class VersionedForestWrapper {
        final Pair<ForestSpec, DataVersion> specAndVersion;
        final Forest forest;

        VersionedForestWrapper(ForestSpec forestSpec, VersionedForest versionedForest) {
            this.specAndVersion = Pair.pair(forestSpec, versionedForest.getVersion());
            this.forest = versionedForest.getForest();
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof VersionedForestWrapper &&
                    specAndVersion.equals(((VersionedForestWrapper)obj).specAndVersion);
        }

        @Override
        public int hashCode() {
            return specAndVersion.hashCode();
        }
    }
}
