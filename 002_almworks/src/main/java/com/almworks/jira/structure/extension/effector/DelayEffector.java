/*
 * Test effector that slows down preview and apply; it is offered only under a dark feature or dev
 * mode. getEffectorFunction reads two delays in milliseconds. DelayFunction sleeps for the preview
 * delay on each eligible row, and for each such row it emits a delay effect carrying the apply
 * delay. Each form method calls checkAvailable first, so an unavailable effector rejects form
 * handling with EffectorUnavailableException.
 */
package com.almworks.jira.structure.extension.effector;

import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effector.EffectCollector;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.EffectorContext;
import com.almworks.jira.structure.api.effector.EffectorFunction;
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse;
import com.almworks.jira.structure.api.effector.EffectorUnavailableException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.DelayEffectProvider;
import com.atlassian.jira.util.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Effector that serves for testing purposes only. Pauses before processing each row, can imitate slow background
 * computations.
 */
public class DelayEffector implements Effector {
  @Override
  @NotNull
  public EffectorFunctionResponse getEffectorFunction(@NotNull Map<String, Object> parameters, @NotNull EffectorContext context) {
    long previewDelay = StructureUtil.getSingleParameterLong(parameters, "previewDelay");
    long applyDelay = StructureUtil.getSingleParameterLong(parameters, "applyDelay");
    return EffectorFunctionResponse.valid(new DelayFunction(previewDelay, applyDelay));
  }

  @Override
  public boolean isAvailable() {
    return DarkFeatures.getBoolean("structure.testing.effectors.showDelayEffector") || StructureUtil.isDevMode();
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws EffectorUnavailableException {
    checkAvailable();

    // Both delays default to 100 ms.
    form.put("previewDelay", 100);
    form.put("applyDelay", 100);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws EffectorUnavailableException {
    checkAvailable();

    // Stored parameters are copied into the form unchanged.
    form.putAll(parameters);
  }

  @Override
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws EffectorUnavailableException {
    checkAvailable();

    Map<String, Object> params = new HashMap<>();
    // Missing form values become 0 ms; a zero preview delay skips sleeping entirely, since only
    // positive delays pause.
    params.put("previewDelay", StructureUtil.nn(StructureUtil.getSingleParameterLong(form, "previewDelay"), 0L));
    params.put("applyDelay", StructureUtil.nn(StructureUtil.getSingleParameterLong(form, "applyDelay"), 0L));
    return params;
  }

  private void checkAvailable() throws EffectorUnavailableException {
    if (!isAvailable()) {
      throw new EffectorUnavailableException("Dark feature is not set");
    }
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    // The summary receives every stored parameter, which matches the two placeholders registered
    // below.
    summaryParameters.putAll(parameters);
  }

  @Override
  public void addPlaceholdersForSummaryTemplate(@NotNull Map<String, String> templatePlaceholders) {
    // Each placeholder maps a parameter name to a template token of the same name.
    templatePlaceholders.put("previewDelay", "{previewDelay}");
    templatePlaceholders.put("applyDelay", "{applyDelay}");
  }

  private static class DelayFunction implements EffectorFunction {
    private final long myPreviewDelay;
    private final long myApplyDelay;

    public DelayFunction(long previewDelay, long applyDelay) {
      myPreviewDelay = previewDelay;
      myApplyDelay = applyDelay;
    }

    @Override
    public void produceEffects(@NotNull ItemForest itemForest, @NotNull RowValues rowValues, @NotNull EffectCollector effectCollector,
                               @NotNull ProgressSink progressSink)
    {
      int n = itemForest.getForest().size();
      progressSink.initialize(n);
      // Walks rows by index and checks cancellation before each one, so a cancel stops the loop
      // before the next row's sleep.
      for (int i = 0; i < n && !progressSink.isCancelled(); i++) {
        long rowId = itemForest.getForest().getRow(i);
        ItemIdentity itemId = itemForest.getRow(rowId).getItemId();
        if (isGoodItem(itemId)) {
          if (myPreviewDelay > 0) {
            try {
              // Sleeps the preview delay in milliseconds on the calling thread.
              Thread.sleep(myPreviewDelay);
            } catch (InterruptedException e) {
              // Restores the interrupt flag and stops the loop; effects already collected are kept
              // and complete() still runs.
              Thread.currentThread().interrupt();
              break;
            }
          }
          effectCollector.addEffect(DelayEffectProvider.delay(itemId, myApplyDelay));
        }
        progressSink.increment();
      }
      progressSink.complete();
    }

    private boolean isGoodItem(ItemIdentity itemId) {
      // Generator, effector and loop-marker rows are excluded; every other row, of any item type,
      // gets a delay effect.
      return !CoreIdentities.isGenerator(itemId) && !CoreIdentities.isEffector(itemId) && !CoreIdentities.isLoopMarker(itemId);
    }
  }
}
