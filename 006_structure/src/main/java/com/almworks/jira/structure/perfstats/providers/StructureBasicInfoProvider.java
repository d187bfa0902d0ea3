/*
 * Builds a diagnostic tree of NodeInfo entries covering every structure returned at ADMIN
 * permission level, with its synchronizers, generator rows, effector rows and manual adjustments.
 * getLogs creates one SavedFiltersContainer and hands it to every toNode call, which also uses it
 * for the filter child nodes of synchronizers and automation rows. Automation rows are found by
 * scanning the latest forest of the structure's forest source and are turned into AutomationInfo
 * holders that carry the row ids of their ancestors. Lookup failures are kept out of the tree's
 * shape: they become empty lists or error leaves instead of escaping.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.ext.sync2g.filter.FilterSyncParams;
import com.almworks.jira.structure.forest.gfs.ItemTypeAwareForestSource;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentSerializer;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.perfstats.PerformanceObserversManager;
import com.almworks.jira.structure.perfstats.observers.SyncObserver;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlQueryParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logs all structures with the synchronizers, generators, effectors and manual adjustments set up for each.
 */
public class StructureBasicInfoProvider implements PerformanceLogProvider {
  private final StructureManagerInternals myStructureManager;
  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final EffectorInstanceManager myEffectorInstanceManager;
  private final SyncObserver mySyncObserver;
  private final ManualAdjustmentService myManualAdjustmentService;
  /**
   * This and the JQL parser are only passed on to the SavedFiltersContainer built in getLogs.
   */
  private final SearchRequestManager myRequestManager;
  private final JqlQueryParser myJqlParser;

  public StructureBasicInfoProvider(StructureManagerInternals structureManager, RowManager rowManager,
    GeneratorManager generatorManager, EffectorInstanceManager effectorInstanceManager, SyncObserver syncObserver,
    ManualAdjustmentService manualAdjustmentService, SearchRequestManager requestManager, JqlQueryParser jqlParser) {
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    myEffectorInstanceManager = effectorInstanceManager;
    mySyncObserver = syncObserver;
    myManualAdjustmentService = manualAdjustmentService;
    myRequestManager = requestManager;
    myJqlParser = jqlParser;
  }

  @Override
  public NodeInfo getLogs() {
    List<Structure> allStructures = myStructureManager.getAllStructures(PermissionLevel.ADMIN);
    // One container per call, shared by the nodes of all structures built below.
    SavedFiltersContainer container = new SavedFiltersContainer(myRequestManager, myJqlParser);
    return NodeInfo.branch("Structures",
      allStructures.stream()
        .map(structure -> toNode(structure, container))
        .collect(Collectors.toList())
    );
  }

  private NodeInfo toNode(Structure structure, SavedFiltersContainer container) {
    // Generator rows come from the forest source's own generator-row set, while effector rows are
    // found by their item type key.
    List<AutomationInfo> generatorInfos =
      getAutomationInfos(structure, ItemTypeAwareForestSource::getGeneratorRows, this::createGeneratorInfo);
    List<AutomationInfo> effectorInfos =
      getAutomationInfos(structure, fs -> fs.getRowsByItemType("com.almworks.jira.structure:type-effector"), this::createEffectorInfo);
    List<SyncInstance> syncInstances = mySyncObserver.getSyncInstances(structure.getId());

    // The title uses the structure's string form plus its owner key, and the four child branches
    // always appear, even when empty.
    return NodeInfo.branch(String.format("%s (owner:%s)", structure, structure.getOwnerUserKey()),
      NodeInfo.branch("Synchronizers",
        syncInstances.stream()
          .map(PerformanceObserversManager.logException(s -> synchronizerNode(s, container)))
          .collect(Collectors.toList())),
      NodeInfo.branch("Generators",
        generatorInfos.stream()
          .map(PerformanceObserversManager.logException(g -> automationNode(g, container)))
          .collect(Collectors.toList())),
      NodeInfo.branch("Effectors",
        effectorInfos.stream()
          .map(PerformanceObserversManager.logException(e -> automationNode(e, container)))
          .collect(Collectors.toList())),
      manualAdjustmentsNode(structure)
    );
  }

  private NodeInfo automationNode(AutomationInfo info, SavedFiltersContainer container) {
    // AutomationInfo with an error gets a bare error leaf; otherwise a title is built from id,
    // module key, parameters and ancestor rows.
    if (info.getError() == null) {
      Collection<NodeInfo> filterInfo = Collections.emptyList();
      // Only the single "jql" parameter is inspected; a missing or blank value leaves filterInfo
      // empty, so the node stays a leaf.
      String jql = StructureUtil.getSingleParameter(info.getParameters(), "jql");
      if (StringUtils.isNotBlank(jql)) {
        filterInfo = container.leaves(jql);
      }
      // Holds the ancestor row ids from the top of the forest down, or a single -1 when
      // getParentPath could not resolve them.
      List<Long> ancestorRows = info.getParentPath().toList();
      String title =
        String.format("%d ; %s ; %s ; ancestorRows=%s", info.getId(), info.getModuleKey(), info.getParameters(),
          ancestorRows);
      return filterInfo.isEmpty() ? NodeInfo.leaf(title) : NodeInfo.branch(title, filterInfo);
    } else {
      return NodeInfo.leaf(String.format("%d ; error=%s", info.getId(), info.getError()));
    }
  }

  private NodeInfo synchronizerNode(SyncInstance sync, SavedFiltersContainer container) {
    Collection<NodeInfo> filtersInfo = Collections.emptyList();
    // Filter details are only read for the filter synchronizer; any other module key keeps an
    // empty list.
    if ("com.almworks.jira.structure:sync-filter".equals(sync.getSynchronizerModuleKey())) {
      Object parameters = sync.getParameters();
      // Parameters that are not a Map are skipped without filter children.
      if (parameters instanceof Map) {
        FilterSyncParams params = new FilterSyncParams(StructureUtil.mapType().cast(parameters));
        // A positive saved filter id wins over JQL; with id 0 or below the JQL text is used if it
        // is not blank.
        if (params.getFilterId() > 0) {
          filtersInfo = container.leaves(params.getFilterId());
        } else if (StringUtils.isNotBlank(params.getJql())) {
          filtersInfo = container.leaves(params.getJql());
        }
      }
    }
    boolean enabled = mySyncObserver.isSynchronizerEnabled(sync.getId());
    // For example, sync 12 that is turned off gives "12 ; <module key> ; <parameters> ; <user
    // key>; disabled".
    String title =
      String.format("%d ; %s ; %s ; %s; %s", sync.getId(), sync.getSynchronizerModuleKey(), sync.getParameters(),
        sync.getUserKey(), enabled ? "enabled" : "disabled");
    return filtersInfo.isEmpty() ? NodeInfo.leaf(title) : NodeInfo.branch(title, filtersInfo);
  }

  private NodeInfo manualAdjustmentsNode(Structure structure) {
    boolean enabledGlobally = myManualAdjustmentService.isEnabled();
    boolean enabledForStructure = myManualAdjustmentService.isEnabledForStructure(structure.getId());
    String title;
    // When the global switch is off, the title always says OFF but still reports the per-structure
    // flag, e.g. "Manual adjustments [OFF] (structure: [ON], dark feature: [OFF])".
    if (enabledGlobally) {
      title = String.format("Manual adjustments [%s]", enabledForStructure ? "ON" : "OFF");
    } else {
      title = String.format("Manual adjustments [OFF] (structure: [%s], dark feature: [OFF])", enabledForStructure ?
        "ON" : "OFF");
    }
    ManualAdjustments manualAdjustments = myManualAdjustmentService.getAdjustments(structure.getId());
    // A null adjustments object yields the branch with no children.
    return NodeInfo.branch(title, manualAdjustments == null ? Collections.emptyList() :
      manualAdjustments.getAdjustments().stream()
        .map(PerformanceObserversManager.logException(this::manualAdjustmentNode)).collect(Collectors.toList()));
  }

  private NodeInfo manualAdjustmentNode(Adjustment adjustment) {
    // Each adjustment is converted to its stored form and rendered as one JSON leaf.
    return NodeInfo.leaf(StructureUtil.toJson(AdjustmentSerializer.toStored(adjustment, null)));
  }

  /**
   * Collects AutomationInfo for the rows picked by rowsGetter, in the order the downward scan
   * visits them. Returns an empty list when the source is not item-type aware, when it reports no
   * matching rows, or when a StructureException is thrown while getting the source or its forest.
   */
  private List<AutomationInfo> getAutomationInfos(Structure structure,
    Function<ItemTypeAwareForestSource, LongSet> rowsGetter,
    BiFunction<Long, LongList, AutomationInfo> infoCreator) {
    try {
      ForestSource fs = myStructureManager.getForestSourceNoAccessCheck(structure.getId());
      if (!(fs instanceof ItemTypeAwareForestSource)) {
        return Collections.emptyList();
      }
      LongSet automationRows = rowsGetter.apply((ItemTypeAwareForestSource) fs);
      // Returning early skips loading and scanning the forest for structures without such rows.
      if (automationRows.isEmpty()) {
        return Collections.emptyList();
      }
      Forest forest = fs.getLatest().getForest();
      // The row list is read once so the parent indexes reported during the scan can be mapped
      // back to row ids.
      LongList rows = forest.getRows();
      List<AutomationInfo> infos = new ArrayList<>();
      forest.scanDownwards((control, row) -> {
        // The scan visits every row; only those in the automation set produce an entry, each with
        // its ancestor path taken at that point of the scan.
        if (automationRows.contains(row)) {
          infos.add(infoCreator.apply(row, getParentPath(control, rows)));
        }
      });
      return infos;
    } catch (StructureException e) {
      return Collections.emptyList();
    }
  }

  @NotNull
  private LongList getParentPath(ForestScanControl control, LongList rows) {
    try {
      IntList indexes = control.getParentPathIndexes();
      if (indexes.isEmpty()) {
        return LongList.EMPTY;
      } else {
        LongArray r = new LongArray(indexes.size());
        for (IntIterator ii : indexes) {
          r.add(rows.get(ii.value()));
        }
        return r;
      }
    } catch (NoSuchElementException | IndexOutOfBoundsException e) {
      return LongArray.create(-1L);
    }
  }

  /**
   * Resolves the row's item and, when it is a generator, reads the spec's module key and
   * parameters. If the item is not a generator, the result has id 0, null key and parameters and
   * no error, so automationNode formats it as a normal entry; a missing row or StructureException
   * is stored as the error instead.
   */
  private AutomationInfo createGeneratorInfo(long rowId, @NotNull LongList parentPath) {
    Throwable error = null;
    try {
      StructureRow row = myRowManager.getRow(rowId);
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isGenerator(itemId)) {
        long generatorId = itemId.getLongId();
        GeneratorSpec generatorSpec = myGeneratorManager.getGenerator(generatorId);
        return new AutomationInfo(rowId, parentPath, generatorId, generatorSpec.getModuleKey(), generatorSpec.getParameters(), null);
      }
    } catch (MissingRowException | StructureException e) {
      error = e;
    }
    return new AutomationInfo(rowId, parentPath, 0, null, null, error);
  }

  /**
   * Same as createGeneratorInfo, but checks for an effector item and reads the effector instance's
   * module key and parameters.
   */
  private AutomationInfo createEffectorInfo(long rowId, @NotNull LongList parentPath) {
    Throwable error = null;
    try {
      StructureRow row = myRowManager.getRow(rowId);
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isEffector(itemId)) {
        long effectorId = itemId.getLongId();
        EffectorInstance effectorInstance = myEffectorInstanceManager.getEffectorInstance(effectorId);
        return new AutomationInfo(rowId, parentPath, effectorId, effectorInstance.getModuleKey(),
          effectorInstance.getParameters(), null);
      }
    } catch (MissingRowException | StructureException e) {
      error = e;
    }
    return new AutomationInfo(rowId, parentPath, 0, null, null, error);
  }

  /**
   * Holds one generator or effector row for node building: either a populated id, key and
   * parameters with a null error, or id 0 and nulls with the error that stopped the lookup.
   */
  private static class AutomationInfo {
    private final long myRowId;
    private final LongList myParentPath;
    private final long myId;
    private final String myModuleKey;
    private final Map<String, Object> myParameters;
    private final Throwable myError;

    public AutomationInfo(long rowId, @NotNull LongList parentPath, long id, String moduleKey, Map<String, Object> parameters,
      Throwable error) {
      myRowId = rowId;
      myParentPath = parentPath;
      myId = id;
      myModuleKey = moduleKey;
      myParameters = parameters;
      myError = error;
    }

    public long getRowId() {
      return myRowId;
    }

    @NotNull
    public LongList getParentPath() {
      // Never null; it is an empty list for top-level rows or the single value -1 when the path
      // could not be resolved.
      return myParentPath;
    }

    public long getId() {
      return myId;
    }

    @Nullable
    public Throwable getError() {
      // Non-null only when the row or its generator or effector could not be loaded;
      // automationNode branches on this.
      return myError;
    }

    public String getModuleKey() {
      return myModuleKey;
    }

    public Map<String, Object> getParameters() {
      return myParameters;
    }
  }
}
