/*
 * Keeps effect batches in a concurrent in-memory map keyed by ids that recordBatch issues, and
 * loadBatch hands them back only to the recording user or under a security override. A periodic
 * system job drops batches older than a configurable lifetime. The job is scheduled when the
 * component starts, unless the component is already stopped by then, and stopping the component
 * cancels it.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effectbatch.EffectBatch;
import com.almworks.jira.structure.api.effectbatch.EffectService;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.atlassian.util.concurrent.atomic.AtomicInteger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryEffectService extends LifecycleAwareComponent implements EffectService {
  private static final Logger logger = LoggerFactory.getLogger(InMemoryEffectService.class);
  /**
   * Dark-feature values can override both defaults. The lifetime is read on every clean-up, while
   * the interval is read only when the job is scheduled. With the defaults, a batch is removed
   * between 71 and about 106 seconds after its timestamp, because checks run every 35 seconds.
   */
  private static final long DEFAULT_LIFETIME = TimeUnit.SECONDS.toMillis(71);
  private static final long DEFAULT_CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(35);

  private final StructureJobManager myJobManager;
  /**
   * Only the low 16 bits are kept, so the signature is non-negative and comes back unchanged
   * through the arithmetic shift in signature().
   */
  private final int mySignature = StructureUtil.createRuntimeSignature() & 0xFFFF;
  private final AtomicInteger myNextEffectId = new AtomicInteger();
  private final ConcurrentMap<Long, EffectBatch> myBatches = new ConcurrentHashMap<>();
  private volatile long myCleanUpJobId;
  private final Starter myStarter = new Starter("InMemoryEffectService") {
    @Override
    protected void doStart() {
      if (InMemoryEffectService.this.isStopped())
        return;
      startCleanUpJob();
    }
  };

  public InMemoryEffectService(StructureJobManager jobManager) {
    myJobManager = jobManager;
  }

  @Override
  protected void startComponent() throws Exception {
    myStarter.start();
  }

  private void startCleanUpJob() {
    try {
      long checkInterval = DarkFeatures.getLong("structure.effect.lifetime.checkInterval", DEFAULT_CHECK_INTERVAL);
      myCleanUpJobId = myJobManager.schedule(checkInterval, checkInterval, new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          InMemoryEffectService.this.cleanUp();
        }
      });
    } catch (StructureJobException e) {
      logger.error("could not start the clean-up job", e);
    }
  }

  private void cleanUp() {
    // Ages are measured on the System.nanoTime clock, so batch timestamps are compared as nanoTime
    // values. The subtraction form stays correct across nanoTime wraparound.
    long lifetime = TimeUnit.MILLISECONDS.toNanos(DarkFeatures.getLong("structure.effect.lifetime", DEFAULT_LIFETIME));
    long now = System.nanoTime();
    myBatches.entrySet().removeIf(longEffectBatchEntry -> now - longEffectBatchEntry.getValue().getTimestamp() > lifetime);
  }

  @Override
  protected void stopComponent() {
    myJobManager.cancel(myCleanUpJobId);
  }

  /**
   * Packs the signature into the upper 32 bits and the counter into the lower 32. For example,
   * signature 0x1A2B and counter 5 give 0x00001A2B00000005, and signature() recovers 0x1A2B from
   * it.
   */
  public static long longId(int signature, int shortId) {
    return ((long) signature << 32) | ((long) shortId);
  }

  public static int signature(long longId) {
    return (int) (longId >> 32);
  }

  @Override
  public long recordBatch(@NotNull EffectBatch batch) {
    long batchId = longId(mySignature, myNextEffectId.incrementAndGet());
    myBatches.put(batchId, batch);
    return batchId;
  }

  @Override
  @Nullable
  public EffectBatch loadBatch(long batchId) {
    // An id not issued under this instance's signature is rejected before the map lookup.
    if (signature(batchId) != mySignature)
      return null;
    EffectBatch batch = myBatches.get(batchId);
    if (batch == null)
      return null;
    // Without a security override, a batch is returned only when the current user key equals the
    // one stored with the batch.
    if (!StructureAuth.isSecurityOverridden() && !Util.equals(StructureAuth.getUserKey(), batch.getUserKey()))
      return null;
    return batch;
  }
}
