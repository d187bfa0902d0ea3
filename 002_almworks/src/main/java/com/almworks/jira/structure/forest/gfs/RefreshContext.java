/*
 * Runs a forest's generators over fragments of a source forest and collects the resulting rows,
 * per-row provenance, item change filters and update checkers. recalculate picks the fragment
 * parents and copies each subtree. recalculateFragment then walks the fragment level by level
 * (generate1) or depth-first (generate0). Each generate call sets the running-generator fields,
 * runs the driver under the producer or transformer auth context, and splices the driver's edited
 * input back into the fragment. While a driver runs, this object is its callback for creating and
 * reusing rows, touching rows, visibility checks and per-generator objects. Afterwards
 * getFinalForest merges the fragments into a copy of the latest transformed forest, and
 * applyManualAdjustments can run an adjuster over the result.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntMap;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effectbatch.EffectPair;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.UpdateChecker;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjuster;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.util.BooleanRef;
import com.almworks.jira.structure.util.LongRef;
import com.almworks.jira.structure.util.ThreadNameInfo;
import com.almworks.jira.structure.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefreshContext extends AbstractContext implements GeneratorDriver.RefreshContext, Generation, Pinger.Pingable {
  /**
   * Values of myStatus. cancel and finish only move it away from RUNNING, using compareAndSet, so
   * whichever of them runs first decides the final status.
   */
  private static final int STATUS_RUNNING = 0;
  private static final int STATUS_FINISHED = 1;
  private static final int STATUS_CANCELLED = 2;

  private static final ObjectMapper GENERATOR_PARAMETERS_DEBUG_MAPPER = StructureUtil.defaultMapper();

  /**
   * Pseudo row id. Filters from manual adjustments are recorded under it, and refineRecalcNodes
   * drops it from the nodes to recalculate.
   */
  private static final long RECALC_ADJUSTMENTS_ROW_ID = -1;

  /**
   * Read once per context. True selects the level-by-level traversal in generate1, false selects
   * the recursive generate0.
   */
  private final boolean myBreadthFirstTraversal = DarkFeatures.getBoolean("structure.gfs.breadthFirstTraversal", true);
  private final ItemTracker myItemTracker;
  private final ForestSpec myForestSpec;
  private final ItemVersionUpdate myItemsUpdate;
  private final GfsAuthContext myProducerContext;
  private final GfsAuthContext myTransformerContext;
  private final GenerationParameters myParameters;
  private final WritableIntObjMap<AdjustmentTransientData> myAdjustmentData;
  /**
   * When true, putObject wraps values in a SoftReference, so getObject may return null after the
   * value has been garbage-collected.
   */
  private final boolean mySoftObjects;

  /**
   * Temporary objects, keyed by the running generator's row id and stored as given, without
   * reference wrapping.
   */
  private final ContextWithObjects<Long> myTempObjects = new ContextWithObjects<>();

  /**
   * Final per-node filters and checkers. myNodeItemChangeFilters and myNodeUpdateCheckers only
   * hold what one generate call registered. They are cleared at its start and then appended here
   * by the traversal under the node.
   */
  private final FilterAndCheckerMap myFiltersAndCheckers = new FilterAndCheckerMap();
  private final List<GeneratorItemChangeFilter> myNodeItemChangeFilters = new ArrayList<>();
  private final List<GeneratorUpdateChecker> myNodeUpdateCheckers = new ArrayList<>();

  /**
   * Maps a created row to the row it was created under. findRow uses it to prefer reusing a row
   * that sits under the same parent.
   */
  private final IntBackedLongLongMap myRowParents;

  // input of current generator
  private final LongArray myCurrentPath = new LongArray();
  /**
   * Fragments keyed by fragment parent, in insertion order. Each fragment is edited in place
   * during recalculation, so the map holds the final result.
   */
  private final Map<Long, Forest> myFragments = new LinkedHashMap<>();
  /**
   * Row id of the current fragment's parent in the whole forest. Inside the fragment this parent
   * has no row of its own and is addressed as index -1.
   */
  private long myFragmentParent = 0;
  private ArrayForest myCurrentFragment;

  @Nullable
  private ArrayForest myCurrentInput;

  @Nullable
  private Forest myPreviewForest;

  @Nullable
  private Forest myInputForest;

  /**
   * Rows whose visibility was last preloaded. isItemVisible answers only for these and returns
   * null for any other row.
   */
  private LongOpenHashSet myCheckedRows = new LongOpenHashSet();
  private LongSet myInvisibleRows;
  /**
   * The last row list sent to the permissions cache. When the same list comes again,
   * myInvisibleRows is kept and the lookup is skipped.
   */
  private LongList myLastCheckedRows;
  /**
   * All rows of the current level across the fragment, used to preload visibility once per level
   * for recursive generators in breadth-first mode.
   */
  private LongList myCurrentLevelNodes;
  private boolean myLevelAlreadyPreloaded;

  /**
   * Cache for getCurrentLevelRows, keyed by the level and the generator's parent row it was
   * computed for.
   */
  private LongList myCurrentGeneratorLevelNode = null;
  private long myCurrentGeneratorParentRowId = -1;
  private int myCachedLevel = -1;

  @Nullable
  private GeneratorDriver<?> myRunningGenerator;
  private long myRunningGeneratorRowId;
  private long myRunningGeneratorId;
  /**
   * Depth of the current input's root relative to the running driver's own depth, computed in
   * generate.
   */
  private int myCurrentInputDepth;

  @Nullable
  private GfsAuthContext myRunningAuthContext;

  /**
   * Rows already returned by createRow in this refresh, so findRow never hands out the same row
   * twice.
   */
  private final LongOpenHashSet myUsedRows = new LongOpenHashSet();
  /**
   * Provenance: for each row, the row ids of the generators that touched it. Fragment rows start
   * as [0].
   */
  private final ProvenanceMap myTouches = new ProvenanceMap();
  private final WritableLongSet myAdjustedRows = new LongOpenHashSet();
  /**
   * Created lazily. Holds +1 for an attached inserter and -1 for a detached one, keyed by the
   * inserter's row id.
   */
  private LongIntHppcOpenHashMap myInserterAttachments = null;

  // rows of generators; null means every row is checked
  private LongSet myGeneratorRows;

  private LongLongHppcOpenHashMap myGeneratorTimes;
  private LongLongHppcOpenHashMap myHitLimits;
  private LongOpenHashSet myUsedGenerators;

  private final GenerationManager myGenerationManager;
  private final long myStartTime;
  /**
   * Stored in nanoseconds. Volatile so that a limit written through setGenerationTimeLimit is seen
   * when ping reads it.
   */
  private volatile long myTimeout;
  private final AtomicInteger myStatus = new AtomicInteger(STATUS_RUNNING);
  /**
   * The constructing thread, which cancel(true) interrupts. The context should therefore be built
   * on the thread that runs the generation.
   */
  private final Thread myThread;

  RefreshContext(
      @NotNull ForestSpec forestSpec,
      @NotNull IntBackedLongLongMap parentMap,
      @NotNull RowStore rowStore,
      @NotNull ForestAccessCache cache,
      @NotNull ItemTracker itemTracker,
      @NotNull ItemVersionUpdate itemsUpdate,
      @NotNull GfsAuthContext producerContext,
      @NotNull GenerationParameters parameters,
      @NotNull WritableIntObjMap<AdjustmentTransientData> adjustmentData,
      @NotNull GenerationManager generationManager,
      @NotNull RowCache.Parameters rowCacheParameters,
      boolean softObjects)
  {
    super(rowStore, cache, rowCacheParameters);
    myItemTracker = itemTracker;
    myForestSpec = forestSpec;
    myRowParents = parentMap;
    myItemsUpdate = itemsUpdate;
    myProducerContext = producerContext;
    // Non-producer drivers run under this context: the same user, with the second flag set to
    // true.
    myTransformerContext = new GfsAuthContext(producerContext.getUser(), true);
    myParameters = parameters;
    myAdjustmentData = adjustmentData;
    mySoftObjects = softObjects;
    myGenerationManager = generationManager;
    myStartTime = System.nanoTime();
    myThread = Thread.currentThread();
    // Goes through the setter so the limit is converted from seconds into nanoseconds.
    setGenerationTimeLimit(generationManager.getGenerationTimeLimit(forestSpec));
    myGeneratorTimes = new LongLongHppcOpenHashMap();
    myHitLimits = new LongLongHppcOpenHashMap();
    myUsedGenerators = new LongOpenHashSet();
  }

  @NotNull
  public ForestSpec getForestSpec() {
    return myForestSpec;
  }

  @Override
  LongList accessProvenance(long rowId) throws MissingRowException {
    return myTouches.accessProvenance(rowId);
  }

  @Override
  protected boolean isItemAccessChecked() {
    // Access is checked only while a driver runs. generate sets the auth context for that time and
    // clears it afterwards, and applyManualAdjustments runs with it null.
    return myRunningAuthContext != null;
  }

  @Override
  protected Boolean isItemVisible(long rowId) {
    // Three-way answer: true or false for rows in the last preloaded set, and null for a row that
    // was not preloaded.
    return myCheckedRows.contains(rowId) ? !myInvisibleRows.contains(rowId) : null;
  }

  @Override
  public boolean isBreadthFirstTraversalEnabled() {
    return myBreadthFirstTraversal;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // Only the first transition out of RUNNING succeeds, so this returns false after finish or an
    // earlier cancel. The thread is interrupted only when requested.
    if (myStatus.compareAndSet(STATUS_RUNNING, STATUS_CANCELLED)) {
      if (mayInterruptIfRunning)
        myThread.interrupt();
      return true;
    }
    return false;
  }

  public boolean finish() {
    return myStatus.compareAndSet(STATUS_RUNNING, STATUS_FINISHED);
  }

  @Override
  public boolean ping(long now) throws Exception {
    // Compares the time elapsed since construction with the limit, both in nanoseconds. For
    // example, a 30 s limit becomes 30,000,000,000 ns, so after 31 s this cancels every generation
    // the manager's block returns for this spec, without interrupting, and returns false.
    boolean stopped = now - myStartTime > myTimeout;
    if (stopped) {
      myGenerationManager.block(myForestSpec).forEach(g -> g.cancel(false));
    }
    return !stopped;
  }

  @NotNull
  @Override
  public LongList getCurrentLevelRows() {
    assert myRunningGenerator != null;
    assert myRunningGenerator.getParentRowId() != null;

    long generatorParentRowId = myRunningGenerator.getParentRowId();
    int currentLevel = getCurrentLevel();
    // The cached list is reused only when the driver reports affectsGenerationLevel and both the
    // level and the parent row match the cached ones. Otherwise it is recomputed below.
    boolean dataUnchanged = myRunningGenerator.affectsGenerationLevel() &&
      myCachedLevel == currentLevel && myCurrentGeneratorParentRowId == generatorParentRowId;

    if (!dataUnchanged) myCurrentGeneratorLevelNode = null;
    if (myCurrentGeneratorLevelNode == null) {
      myCurrentGeneratorLevelNode = calculateLevelNodes(currentLevel, generatorParentRowId);
      myCachedLevel = currentLevel;
      myCurrentGeneratorParentRowId = generatorParentRowId;
    }
    return myCurrentGeneratorLevelNode;
  }

  /**
   * Scans the fragment from just after underRow until the depth drops back to underRow's depth,
   * collecting rows at depth level. If underRow is not in the fragment, minDepth is -1 and the
   * whole fragment is scanned. For example, depths [0,1,1,0,1] with underRow at index 0 and level
   * 1 give the rows at indices 1 and 2, and the scan stops at index 3.
   */
  private LongArray calculateLevelNodes(final int level, final long underRow) {
    assert level >= 0;
    assert underRow >= 0;
    LongArray levelNodes = new LongArray();
    final int startIdx = myCurrentFragment.indexOf(underRow);
    final int minDepth = startIdx == -1 ? -1 : myCurrentFragment.getDepth(startIdx);
    final int size = myCurrentFragment.size();
    for(int idx = startIdx + 1; idx < size; idx++) {
      int depth = myCurrentFragment.getDepth(idx);
      if(depth <= minDepth) break;
      if(depth == level) levelNodes.add(myCurrentFragment.getRow(idx));
    }
    return levelNodes;
  }

  @Override
  public int getCurrentLevel() {
    // The path starts with the fragment parent, so this value equals the fragment depth of the
    // children of the path's last row.
    assert myCurrentPath.size() > 0;
    return myCurrentPath.size() - 1;
  }

  LongLongMap getGeneratorTimes() {
    return myGeneratorTimes;
  }

  LongLongMap getHitLimits() {
    return myHitLimits;
  }

  LongSet getUsedGenerators() {
    return myUsedGenerators;
  }

  LongSet getAllGenerators() {
    // With a null row set the result is empty. Otherwise it holds the distinct generator ids of
    // the listed rows that have a driver.
    if (myGeneratorRows == null)
      return LongSet.EMPTY;
    LongOpenHashSet generators = new LongOpenHashSet();
    for (LongIterator it : myGeneratorRows) {
      long rowId = it.value();
      GeneratorDriver<?> gd = getGenerator(rowId);
      if (gd != null)
        generators.add(gd.getGeneratorId());
    }
    return generators;
  }

  void recalculate(@NotNull LongArray nodes, @NotNull Set<Long> ssdCycles,
    @NotNull Forest latestTransformed, @NotNull Forest sourceForest, @Nullable LongSet generatorRows)
  {
    myGeneratorRows = generatorRows;
    // Narrows the nodes to the smallest set of fragment parents. Each surviving node's subtree is
    // then copied from sourceForest and regenerated.
    nodes = refineRecalcNodes(nodes, sourceForest, latestTransformed);

    for (LongIterator it : nodes) {
      long fragmentParent = it.value();
      ArrayForest fragment = sourceForest.copySubforest(it.value());
      assert fragment != null;

      // Once stopped, the rest of the nodes are skipped without being stored, so myFragments only
      // holds the fragments that were processed.
      if (!isStopped()) {
        myFragments.put(fragmentParent, fragment);

        recalculateFragment(fragmentParent, fragment, new ArrayList<>(), ssdCycles);
      }
    }
  }

  void recalculateFragment(long fragmentParent, @NotNull ArrayForest fragment, @NotNull List<GeneratorDriver> generatorDrivers,
    @NotNull Set<Long> ssdCycles)
  {
    // These fields are read by every traversal helper, so they must be set before the generation
    // starts.
    myFragmentParent = fragmentParent;
    myCurrentFragment = fragment;

    for (LongIterator it : myCurrentFragment.getRows()) {
      // Resets provenance so that every row of the fragment starts as touched only by row 0.
      myTouches.put(it.value(), LongArray.create(0));
    }

    if (isBreadthFirstTraversalEnabled()) {
      // Inherited drivers apply under the fragment parent. Level -1 stands for that parent itself.
      generatorDrivers.forEach(gd -> gd.setParentRowId(myFragmentParent));
      generate1(-1, generatorDrivers, ssdCycles);
    } else {
      generate0(myFragmentParent, -1, generatorDrivers, ssdCycles);
    }
  }

  private LongArray refineRecalcNodes(LongArray nodes, Forest sourceForest, Forest latestTransformed) {
    // A 0 means the whole forest is regenerated, which covers any other node, so the list
    // collapses to [0].
    if (nodes.contains(0)) {
      return LongArray.create(0);
    } else {
      nodes.remove(RECALC_ADJUSTMENTS_ROW_ID);
      if (nodes.isEmpty())
        return nodes;
    }
    // Sort and dedupe the nodes, then widen each one to the topmost ancestor that has an extender,
    // sorter, filter or grouper among its children. Ancestors are tried from the root downward.
    nodes.sortUnique();
    WritableLongListIterator it = nodes.iterator();
    nextNodeCheckRoots:
    while (it.hasNext()) {
      long node = it.nextValue();
      Forest forest = latestTransformed;
      LongArray path = forest.getPath(node);
      // The node is looked up in the latest transformed forest first and in the source forest
      // second. If it is in neither, it is dropped.
      if (path.isEmpty()) {
        forest = sourceForest;
        path = forest.getPath(node);
        if (path.isEmpty()) { // node does not exist in any of forests, skip
          it.remove();
          continue;
        }
      }
      // getPath ends with the node itself. Removing that and adding 0 at the front gives the
      // ancestors from the root down: path [3,5,7] becomes [0,3,5].
      path.removeLast();
      path.insert(0, 0);
      for (LongIterator li : path) {
        long ancestor = li.value();
        for (LongIterator li2 : forest.getChildren(ancestor)) {
          long ancestorChild = li2.value();
          GeneratorDriver gd = getGenerator(ancestorChild);
          if (gd instanceof ExtenderDriver || gd instanceof SorterDriver || gd instanceof FilterDriver || gd instanceof GrouperDriver) {
            // Replaces the current element in place. Because ancestors are tried from 0 down, the
            // first match is the highest one; for example, a sorter among 3's children turns node
            // 7 into 3.
            it.set(0, ancestor);
            continue nextNodeCheckRoots;
          }
        }
      }
    }
    if (nodes.contains(0)) {
      return LongArray.create(0);
    }
    nodes.sortUnique();
    // Drops any node that has another listed node on its path. Walking from the end keeps removeAt
    // from shifting elements that have not been visited yet, and the path includes the node
    // itself, hence the inequality check.
    for (int i = nodes.size() - 1; i >= 0; i--) {
      long node = nodes.get(i);
      LongArray path = latestTransformed.getPath(node);
      if (path.isEmpty())
        path = sourceForest.getPath(node);
      for (LongIterator it2 : path) {
        if (it2.value() != node && nodes.contains(it2.value())) {
          nodes.removeAt(i);
          break;
        }
      }
    }
    return nodes;
  }

  // Iterate over nodes of level atDepth. For each node, calls indexPathConsumer.accept(indexPath), where indexPath
  // is an IntList of all nodes starting from the root of the forest and ending at the node, represented by array indices.
  // At depth -1, there's only one node, the fragment's parent, and it is passed with indexPath [-1].
  private void iterateLevelWithPaths(int atDepth, Consumer<IntList> indexPathConsumer) {
    assert atDepth >= -1;

    if (atDepth == -1) {
      indexPathConsumer.accept(new IntList.Single(-1));
      return;
    }

    // Each search resumes just after the last hit, so a whole level is found in one linear pass
    // over the fragment.
    for (int nextIdx = findNextAtDepth(atDepth, 0); nextIdx >= 0; nextIdx = findNextAtDepth(atDepth, nextIdx + 1)) {
      indexPathConsumer.accept(indexPathFor(nextIdx));
    }
  }

  // finds next node at the specified depth, starting at startIndex inclusive; -1 if none
  private int findNextAtDepth(int atDepth, int startIndex) {
    final int size = myCurrentFragment.size();
    for (int i = startIndex; i < size; i++) {
      int depth = myCurrentFragment.getDepth(i);
      if (depth == atDepth)
        return i;
    }
    return -1;
  }

  // traverse upwards building an array of indices leading to index
  private IntList indexPathFor(int index) {
    assert index >= 0;

    // Capacity is the fragment depth plus one, room for the -1 marker. The walk follows parent
    // indices up to a root, then appends -1 and reverses; for example, index 4 with parent 2,
    // whose parent is -1, gives [-1,2,4].
    IntArray path = new IntArray(myCurrentFragment.getDepth(index) + 1);
    for (int i = index; i >= 0; i = myCurrentFragment.getParentIndex(i))
      path.add(i);
    path.add(-1);
    path.reverse();
    return path;
  }

  private void idx2node(IntList indicesFrom, LongArray nodesTo) {
    indicesFrom.forEach(it -> {
      int index = it.value();
      // Index -1 maps to the fragment parent, which is not a row of the fragment.
      nodesTo.add(index == -1 ? myFragmentParent : myCurrentFragment.getRow(index));
    });
  }

  /**
   * Breadth-first pass over one level. For each node with children, plain drivers found among
   * those children run at once, recursive ones join the list that runs at every deeper level, and
   * post-recursive ones are kept per path. Then the recursive drivers run at each node of the
   * level, the next level is processed, and finally the post-recursive drivers run, after all
   * deeper levels are done.
   */
  private void generate1(int level, List<GeneratorDriver> ancestorsRecursive, Set<Long> ssdCycles) {
    List<GeneratorDriver> recursive = new ArrayList<>(ancestorsRecursive);
    Map<LongList, List<GeneratorDriver>> post = new LinkedHashMap<>();
    BooleanRef hasChildren = new BooleanRef(false);
    iterateLevelWithPaths(level, (indexPath) -> {
      int index = indexPath.get(indexPath.size() - 1);
      long parentNode = index == -1 ? myFragmentParent : myCurrentFragment.getRow(index);
      IntList childIndices = recursionRoots(index);
      // A leaf still gets an empty entry so the map covers every visited node.
      if (childIndices.isEmpty()) {
        myFiltersAndCheckers.putEmpty(parentNode);
        return;
      }
      hasChildren.value = true;
      List<GeneratorDriver> generators = getGenerators(parentNode, childIndices);
      if (!generators.isEmpty()) {
        // Records the driver rows themselves, attributed to row 0 and generator id -2, so that
        // changes to the generators' own items are caught for this node.
        myFiltersAndCheckers.append(parentNode, Collections.singletonList(
          new GeneratorItemChangeFilter(0, -2L, createGeneratorChangeFilter(generators))),
          null);
        if (ssdCycles != null && !ssdCycles.isEmpty()) {
          // Drivers in sub-structure cycles are removed after the filter is built, so they stay
          // recorded but never run.
          generators.removeIf(driver -> ssdCycles.contains(driver.getRowId()));
        }
      }
      generators.sort(GeneratingForestSource.ORDER);
      List<GeneratorItemChangeFilter> itemChangeFilters = null;
      List<GeneratorUpdateChecker> updateCheckers = null;
      myCurrentPath.clear();
      idx2node(indexPath, myCurrentPath);

      List<GeneratorDriver> postDrivers = new ArrayList<>();

      for (GeneratorDriver gd : generators) {
        // Returning only leaves this node's lambda. Any remaining nodes still start, and the check
        // at the end of the method stops the descent.
        if (isStopped())
          return;
        if (gd.isRecursive()) {
          recursive.add(gd);
        } else if (gd.isPostRecursive()) {
          postDrivers.add(gd);
        } else {
          generate(gd, parentNode, index);
          itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
          updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
        }
      }
      // Copied because myCurrentPath is cleared and refilled for each node.
      post.put(LongArray.copy(myCurrentPath), postDrivers);
      myFiltersAndCheckers.append(parentNode, itemChangeFilters, updateCheckers);
    });
    if (hasChildren.value) {
      // After the first pass the path has level + 2 entries, so this collects the next level's
      // rows across the whole fragment for the shared visibility preload.
      myCurrentLevelNodes = calculateLevelNodes(getCurrentLevel(), 0);
      myLevelAlreadyPreloaded = false;

      iterateLevelWithPaths(level, (indexPath) -> {
        int index = indexPath.get(indexPath.size() - 1);
        long parentNode = index == -1 ? myFragmentParent : myCurrentFragment.getRow(index);
        myCurrentPath.clear();
        idx2node(indexPath, myCurrentPath);
        List<GeneratorItemChangeFilter> itemChangeFilters = null;
        List<GeneratorUpdateChecker> updateCheckers = null;
        for (GeneratorDriver gd : recursive) {
          if (isStopped())
            return;
          // A recursive driver applies only to nodes whose path passes through its own parent row.
          if (!myCurrentPath.contains(gd.getParentRowId()))
            continue;
          generate(gd, parentNode, index);
          itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
          updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
        }
        myFiltersAndCheckers.append(parentNode, itemChangeFilters, updateCheckers);
      });
    }
    if (isStopped())
      return;
    if (hasChildren.value) {
      generate1(level + 1, recursive, ssdCycles);
    }
    // Post-recursive drivers run in the order their nodes were visited. The index is looked up
    // again because earlier drivers may have reshaped the fragment.
    for (Map.Entry<LongList, List<GeneratorDriver>> entry : post.entrySet()) {
      List<GeneratorItemChangeFilter> itemChangeFilters = null;
      List<GeneratorUpdateChecker> updateCheckers = null;
      LongList path = entry.getKey();
      long node = path.get(path.size() - 1);
      int index = myCurrentFragment.indexOf(node);
      myCurrentPath.clear();
      myCurrentPath.addAll(path);
      for (GeneratorDriver gd : entry.getValue()) {
        if (isStopped())
          return;
        generate(gd, node, index);
        itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
        updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
      }
      myFiltersAndCheckers.append(node, itemChangeFilters, updateCheckers);
    }
  }

  /**
   * Depth-first variant. Drivers that are not post-recursive, inherited recursive ones included,
   * run before the children are visited. Recursive drivers are passed down to each child, and
   * post-recursive ones run after all children are done.
   */
  private void generate0(long targetNode, int index, List<GeneratorDriver> ancestorsRecursive, Set<Long> ssdCycles) {
    final IntList rootIndices = recursionRoots(index);
    if (rootIndices.isEmpty()) {
      myFiltersAndCheckers.putEmpty(targetNode);
      return;
    }
    myCurrentPath.add(targetNode);
    List<GeneratorItemChangeFilter> itemChangeFilters = null;
    List<GeneratorUpdateChecker> updateCheckers = null;
    List<GeneratorDriver> generators = getGenerators(targetNode, rootIndices);
    if (!generators.isEmpty()) {
      myFiltersAndCheckers.append(targetNode, Collections.singletonList(
        new GeneratorItemChangeFilter(0, -2L, createGeneratorChangeFilter(generators))),
        null);
      if (ssdCycles != null && !ssdCycles.isEmpty()) {
        generators.removeIf(driver -> ssdCycles.contains(driver.getRowId()));
      }
    }
    // Inherited drivers are merged in and the whole list is sorted, so the run order follows ORDER
    // and not where a driver came from.
    generators.addAll(0, ancestorsRecursive);
    generators.sort(GeneratingForestSource.ORDER);

    for (GeneratorDriver gd : generators) {
      if (!isStopped() && !gd.isPostRecursive()) {
        generate(gd, targetNode, index);
        itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
        updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
      }
    }

    List<GeneratorDriver> recursive = new ArrayList<>();
    for (GeneratorDriver gd : generators) if(gd.isRecursive()) recursive.add(gd);
    // Children are walked through the live fragment via next-sibling indices, so changes made by
    // the drivers above are seen here.
    for (int nextIndex = rootIndices.get(0); !isStopped() && nextIndex >= 0; nextIndex = myCurrentFragment.getNextSiblingIndex(nextIndex))
      generate0(myCurrentFragment.getRow(nextIndex), nextIndex, recursive, ssdCycles);

    for (GeneratorDriver gd : generators) {
      if (!isStopped() && gd.isPostRecursive()) {
        generate(gd, targetNode, index);
        itemChangeFilters = Util.createOrAppend(itemChangeFilters, myNodeItemChangeFilters);
        updateCheckers = Util.createOrAppend(updateCheckers, myNodeUpdateCheckers);
      }
    }

    // Pops this node so the shared path matches the caller's node again.
    long last = myCurrentPath.removeLast();
    assert last == targetNode;
    myFiltersAndCheckers.append(targetNode, itemChangeFilters, updateCheckers);
  }

  ArrayForest getCurrentFragment() {
    return myCurrentFragment;
  }

  /**
   * Returns the drivers among the given child rows. Rows missing from a non-null myGeneratorRows
   * are skipped, and so are rows for which getSubstructure returns a driver. The driver's parent
   * row is set on the shared driver object.
   */
  private List<GeneratorDriver> getGenerators(long parentRowId, IntList rowIndexes) {
    List<GeneratorDriver> result = new ArrayList<>();
    for (IntIterator it : rowIndexes) {
      long rowId = myCurrentFragment.getRow(it.value());
      if (myGeneratorRows != null && !myGeneratorRows.contains(rowId)) {
        continue;
      }
      GeneratorDriver gd = getGenerator(rowId);
      if (gd != null && getSubstructure(rowId) == null) {
        gd.setParentRowId(parentRowId);
        result.add(gd);
      }
    }
    return result;
  }

  private IntList recursionRoots(int index) {
    return getChildIndices(myCurrentFragment, index);
  }

  /**
   * Children of index are the rows after it at depth + 1, up to the first row with a smaller
   * depth. For example, depths [0,1,2,1,0] with index 0 give [1,3]: index 2 is skipped and index 4
   * ends the scan. Index -1 gives the roots. IntList.EMPTY is returned without allocating.
   */
  private IntList getChildIndices(Forest forest, int index) {
    assert index >= -1 && index < forest.size();

    IntArray result = null;
    final int targetDepth = index == -1 ? 0 : forest.getDepth(index) + 1;
    final int n = forest.size();
    for (int i = index + 1; i < n; i++) {
      final int depth = forest.getDepth(i);
      if (depth == targetDepth) {
        if (result == null) result = new IntArray();
        result.add(i);
      } else if (depth < targetDepth) {
        break;
      }
    }
    return result == null ? IntList.EMPTY : result;
  }

  private ItemChangeFilter createGeneratorChangeFilter(List<GeneratorDriver> generators) {
    RecordingItemChangeFilter filter = BasicItemChangeFilter.createRecording();
    for(GeneratorDriver gd : generators) filter.recordItem(getRow(gd.getRowId()));
    return filter;
  }

  private void generate(GeneratorDriver gd, long node, int nodeIndex) {
    long start = logGeneratorStarts(gd);
    try {
      // Cleared here so that the caller, right after this call, reads only what this driver
      // registered.
      myNodeItemChangeFilters.clear();
      myNodeUpdateCheckers.clear();

      // The fragment parent has no row in the fragment, so it is addressed as root 0 with index -1
      // and the driver receives the whole fragment.
      if (node == myFragmentParent) {
        node = 0; 
        nodeIndex = -1;
      }

      myCurrentInput = myCurrentFragment.copySubforest(node);

      myRunningGenerator = gd;
      myRunningGeneratorRowId = gd.getRowId();
      myRunningGeneratorId = gd.getGeneratorId();
      myUsedGenerators.add(gd.getGeneratorId());

      // A driver's depth is computed lazily from its row's position in the fragment, or set to 0
      // if its row is not there.
      if(gd.getDepth() < 0) {
        int index = myCurrentFragment.indexOf(myRunningGeneratorRowId);
        gd.setDepth(index >= 0 ? myCurrentFragment.getDepth(index) : 0);
      }

      // For example, path [p,a,b] has size 3; with a driver at depth 1 the input depth is 3 - 1 -
      // 1 = 1.
      myCurrentInputDepth = myCurrentPath.size() - gd.getDepth() - 1;
      myRunningAuthContext = getAuthContext(gd);

      try {
        myRunningAuthContext.sudo((SimpleCallable) () -> {
          if (gd.willGenerate(this)) {
            // Visibility is preloaded for the rows this driver will see, and only when it agrees
            // to generate.
            preloadRowVisibilityCache();
            gd.generate(myCurrentInput, this);
          }
          return null;
        });
      } finally {
        // Cleared even if the driver throws, so callbacks made after this point see no running
        // generator.
        myRunningGenerator = null;
        myRunningGeneratorRowId = 0;
        myRunningGeneratorId = 0;
        myRunningAuthContext = null;
      }

      if (node != 0) {
        assert nodeIndex >= 0;
        // If the row at nodeIndex is no longer node, the index is looked up again before splicing.
        if (myCurrentFragment.getRow(nodeIndex) != node) {
          assert false;
          nodeIndex = myCurrentFragment.indexOf(node);
        }
      }

      // Writes the driver's edited copy of the input back over the node's subtree in the fragment.
      myCurrentFragment.replaceSubtreesMutuallyExclusiveAtIndex(nodeIndex, myCurrentInput);
    } finally {
      logGeneratorStops(gd, start);
    }
  }

  private long logGeneratorStarts(GeneratorDriver gd) {
    long start = System.nanoTime();
    if (GeneratingForestSource.logger.isDebugEnabled()) {
      GeneratingForestSource.logger.debug("running generator " + getDebugGeneratorDescription(gd));
    }
    // Pushes a thread name naming the generator and a short form of the forest spec.
    ThreadNameInfo.push("Generating #" + gd.getGeneratorId() + " " + getShortForestSpecName(myForestSpec));
    return start;
  }

  private void logGeneratorStops(GeneratorDriver gd, long start) {
    if (gd instanceof SubStructureDriver) {
      SubStructureDriver ssd = (SubStructureDriver) gd;
      if (Objects.equals(ssd.getStructureId(), myForestSpec.getStructureId()))
        return; // sub-structure driver of the same structure is not timed
    }
    ThreadNameInfo.pop();
    long finish = System.nanoTime();
    long ms = TimeUnit.NANOSECONDS.toMillis(finish - start);
    // Milliseconds are summed per generator id across all its runs in this refresh; for example,
    // runs of 3 ms and 5 ms give 8.
    myGeneratorTimes.addTo(gd.getGeneratorId(), ms);
    if (GeneratingForestSource.logger.isDebugEnabled() && start != 0) {
      GeneratingForestSource.logger.debug("generation finished in " + ms + "ms : " + getDebugGeneratorDescription(gd));
    }
  }

  @Override
  public long getGenerationTimeLimit() {
    // Converts the stored nanoseconds back to whole seconds, truncating.
    return TimeUnit.NANOSECONDS.toSeconds(myTimeout);
  }

  @Override
  public void setGenerationTimeLimit(long seconds) {
    myTimeout = TimeUnit.SECONDS.toNanos(seconds);
  }

  @Override
  public boolean isStopped() {
    // Only cancellation counts as stopped. A timeout stops generation too, because ping cancels
    // through the manager.
    return myStatus.get() == STATUS_CANCELLED;
  }

  /**
   * Builds the debug text from the non-null parameters as JSON. Any failure is logged and the text
   * becomes "?".
   */
  private String getDebugGeneratorDescription(GeneratorDriver gd) {
    try {
      Map<String, Object> params = Util.removeNullValues(gd.getParameters());
      return "#" + gd.getGeneratorId() + " " + gd.getGenerator().getClass().toString() + " " +
        StructureUtil.toJson(params, GENERATOR_PARAMETERS_DEBUG_MAPPER) + " for " + myForestSpec;
    } catch (Exception e) {
      GeneratingForestSource.logger.warn("unexpected problem", e);
      return "?";
    }
  }

  /**
   * Prefers the structure id, then the query type, then a clipboard marker, and otherwise falls
   * back to the full spec text.
   */
  private String getShortForestSpecName(ForestSpec forestSpec) {
    Long structureId = forestSpec.getStructureId();
    if (structureId != null)
      return "(structure:" + structureId + ")";
    ForestSpec.SQuery query = forestSpec.getSQuery();
    if (query != null)
      return "(query:" + query.getType() + ")";
    String clipboardSessionId = forestSpec.getClipboardSessionId();
    if (clipboardSessionId != null)
      return "(clipboard)";
    return forestSpec.toString();
  }

  private GfsAuthContext getAuthContext(GeneratorDriver driver) {
    return driver.isProducer() ? myProducerContext : myTransformerContext;
  }

  private void preloadRowVisibilityCache() {
    // Recursive drivers in breadth-first mode preload the whole level once, and a later recursive
    // driver on the same level skips the work. Any other driver preloads only its input rows and
    // clears the flag.
    boolean preloadLevel = isBreadthFirstTraversalEnabled() && myRunningGenerator.isRecursive();
    if (preloadLevel && myLevelAlreadyPreloaded) {
      return; // all rows are cached already
    }

    assert !preloadLevel || myCurrentLevelNodes != null;
    myLevelAlreadyPreloaded = preloadLevel;

    LongList rows = preloadLevel ? myCurrentLevelNodes : myCurrentInput.getRows();
    // The set is cleared and reused when its threshold allows the new row count; otherwise a new
    // set sized for the rows is created.
    if (myCheckedRows.getThreshold() >= rows.size()) {
      myCheckedRows.clear();
    } else {
      myCheckedRows = LongOpenHashSet.createForAdd(rows.size());
    }
    myCheckedRows.addAll(rows);

    // Under an overridden security context every preloaded row is visible.
    if (myRunningAuthContext.isSecurityOverridden()) {
      myLastCheckedRows = null;
      myInvisibleRows = LongSet.EMPTY;
      return;
    }

    LongArray checkedRows = null;
    for (LongIterator it : rows) {
      // Only persistent rows and rows that have a sub-structure driver are sent to the permissions
      // cache. Other preloaded rows count as visible.
      if (IdPartitioning.isPersistentId(it.value()) || getSubstructure(it.value()) != null) {
        if (checkedRows == null) checkedRows = new LongArray();
        checkedRows.add(it.value());
      }
    }

    if (checkedRows == null) {
      myLastCheckedRows = null;
      myInvisibleRows = LongSet.EMPTY;
    } else if (!checkedRows.equals(myLastCheckedRows)) {
      myLastCheckedRows = checkedRows;
      myInvisibleRows = myPermissionsCache.getInvisibleRows(checkedRows, myRunningAuthContext.getUser());
    }
  }

  @NotNull
  ProvenanceMap getTouches() {
    return myTouches;
  }

  @NotNull
  LongSet getAdjustedRows() {
    return myAdjustedRows;
  }

  @Nullable
  LongIntMap getInserterAttachments() {
    return myInserterAttachments;
  }

  /**
   * putIfAbsent keeps the first state recorded for an inserter, +1 for attached and -1 for
   * detached, during the rest of this refresh.
   */
  private void setInsertersAttachment(List<AutomationDriver> inserters, boolean attached) {
    if (!inserters.isEmpty()) {
      if (myInserterAttachments == null)
        myInserterAttachments = new LongIntHppcOpenHashMap();
      int attachment = attached ? +1 : -1;
      for (AutomationDriver inserter : inserters)
        myInserterAttachments.putIfAbsent(inserter.getRowId(), attachment);
    }
  }

  @Override
  public void recordDetachedInserters(LongList detachedInserters) {
    if (!detachedInserters.isEmpty()) {
      if (myInserterAttachments == null) {
        myInserterAttachments = new LongIntHppcOpenHashMap();
      }
      int sizeBefore = myInserterAttachments.size();
      // Marks every listed inserter -1. The assertion expects none of them to be recorded already
      // and no duplicates in the list.
      myInserterAttachments.putAllKeys(detachedInserters, IntIterators.repeat(-1));
      assert myInserterAttachments.size() == sizeBefore + detachedInserters.size() : detachedInserters + " " + myInserterAttachments;
    }
  }

  /**
   * Reuses a matching row if findRow finds one and otherwise creates a transient row. Either way
   * the row is marked used, its provenance is reset to [creatorId], and its parent is recorded
   * when under >= 0.
   */
  private long createRow(ItemIdentity itemId, long semantics, long creatorId, long originalId, long under) {
    long result = findRow(itemId, semantics, creatorId, originalId, under);
    if (result == 0) {
      result = myRowStore.createTransientRow(itemId, semantics, creatorId, originalId);
    } else {
      myParameters.markRowUsed(result);
    }
    myUsedRows.add(result);
    myTouches.put(result, LongArray.create(creatorId));
    if (under >= 0) {
      myRowParents.put(result, under);
    }
    return result;
  }

  private long findRow(ItemIdentity itemId, long semantics, long creatorId, long originalId, long under) {
    LongRef result = new LongRef();
    result.value = 0;
    // Candidates must match semantics and original id and must not be used yet. A row whose parent
    // is unknown or equals under, or any row when under < 0, is taken at once and stops the scan.
    // Otherwise the first row shouldReuseRow allows is kept as a fallback; for example, under 9
    // with r1 (parent 5, allowed) then r2 (parent 9) returns r2.
    myRowStore.findRows(itemId, creatorId, rowId -> {
      StructureRow row = getRowUnchecked(rowId);
      if (row.getSemantics() != semantics || TransientRow.getOriginalId(row) != originalId || myUsedRows.contains(rowId)) {
        return true;
      }
      long parent = myRowParents.getOrDefault(rowId, -1L);
      if (under < 0 || parent < 0 || parent == under) {
        result.value = rowId;
        return false;
      } else if (result.value == 0 && myParameters.shouldReuseRow(rowId)) {
        result.value = rowId;
      }
      return true;
    });
    return result.value;
  }

  @Override
  public long createRow(ItemIdentity itemId, long semantics, long under) {
    return createRow(itemId, semantics, myRunningGeneratorRowId, 0, under);
  }

  @Override
  public ItemIdentity checkCycle(ItemIdentity itemId) {
    // Walks the path from the deepest row upward. If a row the running driver touched already
    // shows the same item, a loop marker for that row is returned in place of the item.
    for (int i = myCurrentPath.size() - 1; i >= 0; i--) {
      long rowId = myCurrentPath.get(i);
      if (isTouchedBy(rowId, myRunningGeneratorRowId) && itemId.equals(getRow(rowId).getItemId()))
        return CoreIdentities.loopMarker(rowId);
    }
    return itemId;
  }

  @Override
  public long copyRow(StructureRow row, long under) {
    // The source row's id becomes the original id, so findRow only reuses copies of that same row.
    return createRow(row.getItemId(), row.getSemantics(), myRunningGeneratorRowId, row.getRowId(), under);
  }

  @Override
  public void importRow(long rowId, LongList pv) {
    // Replaces the provenance with a copy of pv, then appends the running generator through touch.
    myTouches.put(rowId, new LongArray(pv));
    touch(rowId);
  }

  private boolean isTouchedBy(long rowId, long genId) {
    return myTouches.isTouchedBy(rowId, genId);
  }

  @Override
  public void touch(long rowId) {
    myTouches.touch(rowId, myRunningGeneratorRowId);
  }

  @Override
  public WritableIntObjMap<AdjustmentTransientData> getAdjustmentData() {
    return myAdjustmentData;
  }

  @Override
  public boolean isAdjusted(long rowId) {
    return myAdjustedRows.contains(rowId);
  }

  @Override
  public void markAdjusted(long rowId) {
    myAdjustedRows.add(rowId);
  }

  @Override
  public void extraEffects(ActionEffect effect, ActionEffect inverse) {
    // The context records the effect's immediate runnable, if any. That runnable is run right away
    // and then registered with the generation parameters.
    Effects effects = new ExtraEffectsContext().apply(myRunningGeneratorRowId, effect, inverse);
    if (effects != null) {
      effects.runImmediate();
      myParameters.addExtraEffects(effects);
    }
  }

  @Override
  public int getInputDepth() {
    return myCurrentInputDepth;
  }

  @Override
  public LongList getCurrentPath() {
    return myCurrentPath;
  }

  @Override
  public void addItemChangeFilter(ItemChangeFilter filter) {
    // Tagged with the running driver's row and generator id and, when an auth context is active,
    // wrapped by it. The traversal later appends it under the current node.
    myNodeItemChangeFilters.add(
      new GeneratorItemChangeFilter(
        myRunningGeneratorRowId,
        myRunningGeneratorId,
        myRunningAuthContext == null ? filter : myRunningAuthContext.wrap(filter)));
  }

  @Override
  public void addUpdateChecker(UpdateChecker checker) {
    myNodeUpdateCheckers.add(
      new GeneratorUpdateChecker(
        myRunningGeneratorRowId,
        myRunningGeneratorId,
        myRunningAuthContext == null ? checker : myRunningAuthContext.wrap(checker)));
  }

  FilterAndCheckerMap getFiltersAndCheckers() {
    return myFiltersAndCheckers;
  }

  ArrayForest getFinalForest(Forest latestTransformed) {
    // A non-null but empty generator set means a static structure, so no rearranging is done.
    // Fragments are spliced into a copy, which leaves latestTransformed unchanged.
    final boolean isStaticStructure = myGeneratorRows != null && myGeneratorRows.isEmpty();
    ArrayForest forest = new ArrayForest(latestTransformed);
    for (Map.Entry<Long, Forest> e : myFragments.entrySet()) {
      if (!isStaticStructure) rearrangeGenerators(e.getValue());
      forest.replaceSubtrees(e.getKey(), e.getValue());
    }
    return forest;
  }

  ArrayForest applyManualAdjustments(@NotNull ArrayForest forest, @Nullable ManualAdjuster adjuster) {
    if (adjuster == null) return forest;
    // Runs the adjuster as a pseudo-generator with id -3 and no auth context. Its filters are
    // copied under RECALC_ADJUSTMENTS_ROW_ID because the node list is reused.
    myNodeItemChangeFilters.clear();
    myRunningGeneratorRowId = adjuster.getRowId();
    myRunningGeneratorId = -3;
    myRunningAuthContext = null;
    try {
      if (adjuster.willGenerate(this)) {
        // The adjuster edits a copy, made only when it agrees to generate.
        forest = new ArrayForest(forest);
        adjuster.generate(forest, this);
      }
    } finally {
      myRunningGeneratorRowId = 0;
      myRunningGeneratorId = 0;
    }
    myFiltersAndCheckers.append(RECALC_ADJUSTMENTS_ROW_ID, new ArrayList<>(myNodeItemChangeFilters), null);
    return forest;
  }

  /**
   * First collects the rows whose children some sorter orders. Then, for each parent, moves
   * independent generator and effector children to the top in ORDER, while inserters only get an
   * attachment state: attached when the parent is not sorted.
   */
  @Override
  public void rearrangeGenerators(Forest forest) {
    LongOpenHashSet sortedRoots = new LongOpenHashSet();
    forest.scanDownwards((control, row) -> {
      GeneratorDriver<?> driver = getGenerator(row);
      if (driver instanceof SorterDriver && getSubstructure(row) == null) {
        Integer from = StructureUtil.getSingleParameterInteger(driver.getParameters(), "from");
        Integer to = StructureUtil.getSingleParameterInteger(driver.getParameters(), "to");
        long parent = control.getParent();
        // With no "from" value or "from" = 1, the sorter's parent has its own children sorted.
        if (from == null || from == 1) {
          sortedRoots.add(parent);
        }
        // A root-level sorter that covers all levels marks every row and ends the scan.
        if (parent == 0 && (from == null || from == 1) && to == null) {
          sortedRoots.addAll(control.getForest().getRows());
          control.cancel();
        } else if (from == null && to == null) {
          assert control.getDepth() > 0 : control + " " + parent + " " + control.getParentIndex();
          int parentIndex = control.getParentIndex();
          // Marks the rows of the parent's subtree, from the parent's index up to the index where
          // that subtree ends.
          int nextIndex = control.skipParentSubtree(control.getDepth() - 1);
          sortedRoots.addAll(control.getForest().getRows().subList(parentIndex, nextIndex));
        } else {
          Forest forest1 = parent == 0 ? control.getForest() : control.getForest().copySubforest(parent);
          assert forest1 != null;
          int size = forest1.size();
          for (int i = 0; i < size; i++) {
            // A row at depth d counts as having its children at level d + 2, with the roots at
            // level 1. For example, with parent 0, from=2 and to=2, only root rows are marked.
            int nextLevel = forest1.getDepth(i) + 2;
            if ((from == null || nextLevel >= from) && (to == null || nextLevel <= to))
              sortedRoots.add(forest1.getRow(i));
          }
        }
      }
    });

    ForestParentChildrenVisitor rearranger = new ForestParentChildrenVisitor() {
      final List<AutomationDriver> independent = new ArrayList<>();
      final List<AutomationDriver> inserters = new ArrayList<>();
      final List<AutomationDriver> moveToTop = new ArrayList<>();

      @Override
      public boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children) {
        if (!children.isEmpty()) {
          collectIndependent(children);
          if (!independent.isEmpty()) rearrangeIndependent(forest, parent, !sortedRoots.contains(parent));
        }
        return true;
      }

      private void collectIndependent(LongList children) {
        independent.clear();
        for (LongIterator it : children) {
          StructureRow row = getRowUnchecked(it.value());
          AutomationDriver driver;
          if (StructureRows.isGenerator(row)) {
            driver = NullDriver.wrap(getGenerator(it.value()), it.value());
          } else if (StructureRows.isEffector(row)) {
            // An effector is wrapped as a driver that only supplies its row id.
            driver = row::getRowId;
          } else continue;
          GeneratorDriver creator = getSubstructure(it.value());
          // Children created by a sub-structure are left where they are.
          if (creator == null) independent.add(driver);
        }
      }

      private void rearrangeIndependent(Forest forest, long parent, boolean insertersAttached) {
        inserters.clear();
        moveToTop.clear();
        for (AutomationDriver driver : independent) {
          if (driver instanceof InserterDriver) inserters.add(driver);
          else moveToTop.add(driver);
        }
        moveToTop.sort(GeneratingForestSource.ORDER);
        setInsertersAttachment(inserters, insertersAttached);
        // Zero means the first position. Each moved driver becomes the anchor for the next one,
        // and the anchor advances even when a move fails.
        long after = 0;
        for (AutomationDriver driver : moveToTop) {
          try {
            ((ArrayForest) forest).moveSubtree(driver.getRowId(), parent, after);
          } catch (StructureException ignored) {
          }
          after = driver.getRowId();
        }
      }
    };
    forest.visitParentChildrenUpwards(rearranger);
    // The roots are visited separately, with parent 0.
    rearranger.visit(forest, 0, forest.getRoots());
  }

  @Override
  @NotNull
  public ItemForest previewForest() {
    // The forest set by withPreviewForest wins. Otherwise an immutable copy of the running
    // driver's input is used.
    Forest forest = myPreviewForest != null ? myPreviewForest : new ArrayForest(myCurrentInput).makeImmutable();
    return new ContextBackedItemForest(forest, this);
  }

  @Nullable
  public ItemForest inputForest() {
    // Null outside withInputForest.
    if (myInputForest == null) return null;
    return new ContextBackedItemForest(myInputForest instanceof ArrayForest
      ? ((ArrayForest) myInputForest).makeImmutable()
      : new ArrayForest(myInputForest).makeImmutable(), this);
  }

  @Override
  public <T, E extends Exception> T withPreviewForest(Forest forest, CallableE<T, E> code) throws E {
    // Reset to null afterwards, not to any earlier value, so an enclosing call loses its forest.
    myPreviewForest = forest;
    try {
      return code.call();
    } finally {
      myPreviewForest = null;
    }
  }

  @Override
  public <T, E extends Exception> T withInputForest(Forest forest, CallableE<T, E> code) throws E {
    myInputForest = forest;
    try {
      return code.call();
    } finally {
      myInputForest = null;
    }
  }

  @Override
  public void addHitLimit(int limit) {
    // Limits are recorded per generator id, not per row.
    myHitLimits.add(myRunningGeneratorId, limit);
  }

  @Override
  public ForestSpec getForestSpecBeingTransformed() {
    // Returns the spec's last transformed spec, or null if there is no spec.
    return myForestSpec == null ? null : myForestSpec.getLastTransformedSpec();
  }

  @NotNull
  @Override
  public ItemVersionUpdate itemsUpdate() {
    return myItemsUpdate;
  }

  @NotNull
  @Override
  public ItemVersionUpdate itemsUpdate(DataVersion fromVersion) {
    return myItemTracker.getUpdate(fromVersion);
  }

  @Nullable
  @Override
  public <T> T getObject(@Nullable Object key) {
    // Objects are keyed by the running driver's row. With soft objects, the value may have been
    // collected and null is returned.
    Supplier<T> ref = getObject(myRunningGeneratorRowId, key);
    return ref == null ? null : ref.get();
  }

  @Override
  public void putObject(@Nullable Object key, @Nullable Object value) {
    putObject(myRunningGeneratorRowId, key, value == null ? null : ref(value));
  }

  @NotNull
  private <T> Supplier<T> ref(@NotNull T object) {
    // A soft reference's get becomes the supplier when mySoftObjects is set. Otherwise the object
    // is captured directly.
    return mySoftObjects ? new SoftReference<>(object)::get : () -> object;
  }

  @Nullable
  @Override
  public <T> T getTempObject(@Nullable Object key) {
    return myTempObjects.getObject(myRunningGeneratorRowId, key);
  }

  @Override
  public void putTempObject(@Nullable Object key, @Nullable Object value) {
    myTempObjects.putObject(myRunningGeneratorRowId, key, value);
  }

  @Override
  public String toString() {
    return "GFS " +
      myForestSpec.toRest().toString() +
      " myRunningGeneratorRowId = " + myRunningGeneratorRowId +
      " myRunningAuthContext = " + myRunningAuthContext;
  }

  /**
   * Captures the immediate runnable of an action effect. block and yield are ignored, and effect
   * keeps the last explanation and runnable. apply pairs the effect and its optional inverse under
   * the generator row, applies the effect to this context, and returns Effects only when a
   * runnable was recorded.
   */
  static class ExtraEffectsContext implements StructureGenerator.EffectContext {
    private String myExplanation;
    private RunnableE<? extends StructureException> myImmediate;

    @Override
    public void block(String explanation) {}

    @Override
    public void yield(String explanation) {}

    @Override
    public void effect(String explanation, RunnableE<? extends StructureException> effect) {
      myExplanation = explanation;
      myImmediate = effect;
    }

    public Effects apply(long generatorRowId, ActionEffect effect, ActionEffect inverse) {
      EffectPair pair = new EffectPair(generatorRowId, false,
        new SafeEffect(0, effect),
        inverse == null ? null : new SafeEffect(0, inverse));
      pair.effect.apply(this);
      return myImmediate != null ? new Effects(pair, myImmediate, myExplanation) : null;
    }
  }

}
