/*
 * Builds an effect preview for a process that runs effector instances kept as rows of one
 * structure. makePreview first builds one effector function per instance, then loads one
 * consistent snapshot of forest and attribute values and orders the instances by row depth,
 * shallowest first. For each instance it runs the inherited advanceEffectCalculation on a copy of
 * the forest taken at that row's parent, and all instances add to one shared preview. Setup errors
 * stop the job with a StructureException before any effect is calculated: an unknown effector
 * module, or an instance row that is missing or duplicated.
 */
package com.almworks.jira.structure.effector;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.attribute.ConsistentRowValues;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.LongFilteringIterator;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perfstats.observers.EffectObserver;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class InstanceCalculateJob extends CalculateJob {
  /**
   * Read from the process parameters; their order does not matter because makePreview reorders
   * them by forest position.
   */
  private final List<EffectorInstance> myEffectorInstances;
  /**
   * Always the spec of the structure whose id comes from the process parameters; the constructor
   * asserts that this id is present.
   */
  private final ForestSpec myForestSpec;
  private final EffectorContextImpl myEffectorContext;

  public InstanceCalculateJob(
    StructureAttributeService attributeService,
    RowManager rowManager,
    ExtensionService extensionService,
    ForestService forestService,
    ProcessHandleManager processHandleManager,
    EffectorProcessIO effectorProcessIO,
    AOBasedEffectorProcessManager.ProgressTracker progressTracker,
    EffectObserver effectObserver,
    StructureStatisticsManager statisticsManager,
    EffectorProcess process,
    boolean requiresConfirmation)
  {
    super(attributeService, rowManager, extensionService, forestService, processHandleManager, effectorProcessIO, progressTracker, effectObserver, statisticsManager, process, requiresConfirmation);
    myEffectorInstances = EffectorProcessParameters.getEffectorInstances(process);
    Long structureId = EffectorProcessParameters.getStructureId(process);
    assert structureId != null;
    myForestSpec = ForestSpec.structure(structureId);
    // One context per job; it is passed to every effector function and later asked for required
    // attribute specs, and makePreview calls prepareFunctions before reading those specs.
    myEffectorContext = new EffectorContextImpl(myForestSpec);
  }

  @NotNull
  @Override
  public ForestSpec getForestSpec() {
    return myForestSpec;
  }

  @NotNull
  @Override
  public EffectorPreview makePreview(ProgressSink progress, EffectObserver.EffectHandle palHandle) throws StructureException {
    Map<Long, EffectorFunctionResponse> eiFunctions = prepareFunctions();
    // Forest and values come from one snapshot, so every instance is calculated against the same
    // rows and values.
    ConsistentRowValues crv = getAttributeValues(myEffectorContext.getRequiredSpecs());
    final Forest forest = crv.getForest();
    final RowValues rowValues = crv.getValues();

    // now, process all effector instances starting from the upmost level to avoid multiple re-calculations of forest
    // hope rows are unique
    Map<Integer, EffectorInstance> indexedInstances = sortEffectorInstances(forest);

    // Each instance gets 100 units through a delegated sink; for example, three instances give a
    // total of 300.
    progress.initialize(myEffectorInstances.size() * 100);
    EffectorPreviewImpl preview = new EffectorPreviewImpl();
    for (Map.Entry<Integer, EffectorInstance> entry : indexedInstances.entrySet()) {
      // Cancellation is checked only between instances, and effects already added stay in the
      // returned preview.
      if (progress.isCancelled()) {
        return preview;
      }
      // A top-level row has parent index -1, so its instance sees a copy of the whole forest;
      // otherwise it sees the subforest copied at its parent's index.
      int parentIdx = forest.getParentIndex(entry.getKey());
      Forest subForest = parentIdx == -1 ? forest.copy() : forest.copySubforestAtIndex(parentIdx);
      Util.requireNonNull(subForest, "Effector subforest");
      ItemForest itemForest = new ManagerBackedItemForest(subForest, myRowManager);
      // Looked up by instance id; prepareFunctions stored an entry for each instance.
      EffectorFunctionResponse efr = eiFunctions.get(entry.getValue().getId());
      // Each instance's calculation is wrapped as its own sub-process and tagged with its module
      // key.
      palHandle.startSubProcess();
      advanceEffectCalculation(efr, itemForest, rowValues, preview, progress.delegate(100));
      palHandle.finishSubProcess(entry.getValue().getModuleKey());
    }
    return preview;
  }

  /**
   * Fails on the first instance whose module key has no registered effector, before functions for
   * later instances are built.
   */
  private Map<Long, EffectorFunctionResponse> prepareFunctions() throws StructureException {
    Map<Long, EffectorFunctionResponse> eiFunctions = new HashMap<>();
    ExtensionService.StructureEffectors effectors = myExtensionService.getStructureEffectors();
    for (EffectorInstance ei : myEffectorInstances) {
      Effector effector = effectors.getEffector(ei.getModuleKey());
      if (effector == null) {
        throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.effector.process.error.effector-not-supported", ei.getModuleKey());
      }
      EffectorFunctionResponse efr = effector.getEffectorFunction(ei.getParameters(), myEffectorContext);
      eiFunctions.put(ei.getId(), efr);
    }
    return eiFunctions;
  }

  private Map<Integer, EffectorInstance> sortEffectorInstances(Forest forest) throws StructureException {
    // Orders row indices by depth and then by index, so shallower rows come first. For example,
    // index 5 at depth 0 comes before index 2 at depth 1.
    TreeMap<Integer, EffectorInstance> results = new TreeMap<>((idx1, idx2) -> {
      if (idx1.equals(idx2)) {
        return 0;
      }
      int depth1 = forest.getDepth(idx1);
      int depth2 = forest.getDepth(idx2);
      if (depth1 == depth2) {
        // trick to distinguish non-overlapping rows
        return idx1 > idx2 ? 1 : -1;
      } else {
        return depth1 > depth2 ? 1 : -1;
      }
    });
    for (EffectorInstance ei : myEffectorInstances) {
      ItemIdentity itemId = CoreIdentities.effector(ei.getId());
      // findRows can return rows that lie outside this forest, so the filter keeps only rows the
      // forest contains.
      LongIterator allRows = myRowManager.findRows(itemId);
      LongIterator rows = new LongFilteringIterator(allRows, La.adapt(forest.getRows()::contains));
      if (!rows.hasNext()) {
        throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.effector.process.error.no-instance-row", ei.getId());
      }
      // Takes the first matching row; the check below rejects an instance that has more than one.
      int rowIdx = forest.indexOf(rows.nextValue());
      if (rowIdx == -1) {
        throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.effector.process.error.no-instance-in-structure", ei.getId(), ei.getOwningStructure());
      }
      if (rows.hasNext()) {
        throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.effector.process.error.multiple-instance-rows", ei.getId());
      }
      // Keyed by row index, so makePreview iterates in comparator order.
      results.put(rowIdx, ei);
    }
    return results;
  }
}
