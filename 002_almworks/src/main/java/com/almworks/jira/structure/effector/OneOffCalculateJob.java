/*
 * Builds an effect preview for one effector named by module key, using parameters and a forest
 * spec taken from the process parameters. makePreview builds the effector function and then loads
 * a consistent snapshot of the forest and of the attribute values the context requires. It wraps
 * the whole forest for item access and runs the inherited advanceEffectCalculation once. That run
 * is wrapped as a single sub-process tagged with the module key, and progress goes straight to the
 * given sink.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.attribute.ConsistentRowValues;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perfstats.observers.EffectObserver;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OneOffCalculateJob extends CalculateJob {
  private final String myEffectorModuleKey;
  private final Map<String, Object> myEffectorParams;
  private final ForestSpec myForestSpec;
  private final EffectorContextImpl myEffectorContext;

  public OneOffCalculateJob(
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
    // Key, parameters and spec are read once here; only the spec is asserted non-null.
    myEffectorModuleKey = EffectorProcessParameters.getOneOffEffectorModuleKey(process);
    myEffectorParams = EffectorProcessParameters.getOneOffParameters(process);
    myForestSpec = EffectorProcessParameters.getOneOffForestSpec(process);
    assert myForestSpec != null;
    // One context per job, shared by the effector function and by the required-spec query in
    // makePreview.
    myEffectorContext = new EffectorContextImpl(myForestSpec);
  }

  @NotNull
  @Override
  protected ForestSpec getForestSpec() {
    return myForestSpec;
  }

  @NotNull
  @Override
  protected EffectorPreview makePreview(ProgressSink progress, EffectObserver.EffectHandle palHandle) throws StructureException {
    EffectorPreviewImpl preview = new EffectorPreviewImpl();
    // Called before getAttributeValues, so an unknown module key fails before any attribute values
    // are loaded.
    EffectorFunctionResponse efr = getEffectorFunction();
    ConsistentRowValues crv = getAttributeValues(myEffectorContext.getRequiredSpecs());
    final Forest forest = crv.getForest();
    final RowValues rowValues = crv.getValues();
    // Unlike the instance job, the effector sees the entire forest of the spec rather than a
    // subforest.
    ItemForest itemForest = new ManagerBackedItemForest(forest, myRowManager);
    palHandle.startSubProcess();
    // The sink is passed as is, so this single calculation owns the whole progress range.
    advanceEffectCalculation(efr, itemForest, rowValues, preview, progress);
    palHandle.finishSubProcess(myEffectorModuleKey);
    return preview;
  }

  /**
   * Throws a StructureException whose localized message names the key when no effector is
   * registered under it. Otherwise it asks the effector for its function, passing the stored
   * parameters and the shared context.
   */
  private EffectorFunctionResponse getEffectorFunction() throws StructureException {
    ExtensionService.StructureEffectors effectors = myExtensionService.getStructureEffectors();
    Effector effector = effectors.getEffector(myEffectorModuleKey);
    if (effector == null) {
      throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.effector.process.error.effector-not-supported",myEffectorModuleKey);
    }
    return effector.getEffectorFunction(myEffectorParams, myEffectorContext);
  }
}
