/*
 * Keeps effect batches in a concurrent in-memory map, keyed by a long id whose high 32 bits hold a
 * per-runtime signature and whose low 32 bits hold a counter. recordBatch stores a batch under a
 * new id. loadBatch returns a batch only for ids carrying this runtime's signature, and only to
 * the batch's own user or under overridden security. On start, the Starter schedules a job every
 * five minutes that evicts batches older than the configured lifetime. stopComponent cancels that
 * job by its stored id.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.Starter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.util.concurrent.atomic.AtomicInteger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * By default, effects are kept in heap for at most 1 day (configurable by "structure.effect.lifetime" sysprop).
 * The service is indifferent to structure permissions, it just keeps effect batches in heap, and users
 * have access to them if security is overridden or the user key is the same.
 */
public class InMemoryEffectService extends StructureLifecycleAwareComponent implements EffectService {
  private static final Logger logger = LoggerFactory.getLogger(InMemoryEffectService.class);

  private static final long DEFAULT_LIFETIME = TimeUnit.DAYS.toMillis(1);
  private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(5);

  private final StructureJobManager myJobManager;

  /**
   * Masked to the low 16 bits. It becomes bits 32–47 of every id this instance issues, so ids from
   * another runtime can be told apart.
   */
  private final int mySignature = StructureUtil.createRuntimeSignature() & 0xffff;
  private final AtomicInteger myNextEffectId = new AtomicInteger();
  private final ConcurrentMap<Long, EffectBatch> myBatches = new ConcurrentHashMap<Long, EffectBatch>();
  /**
   * Written when the job is scheduled and read by stopComponent, which may run on another thread.
   */
  private volatile long myCleanUpJobId;
  private final Starter myStarter = new Starter("InMemoryEffectService") {
    @Override
    protected void doStart() {
      // Skips scheduling if the component was stopped before the starter ran, so no clean-up job
      // outlives the component.
      if (isStopped()) return;
      startCleanUpJob();
    }
  };

  public InMemoryEffectService(PluginAccessor pluginAccessor, PluginEventManager pluginEventManager,
    StructureJobManager jobManager) {
    super(pluginAccessor, pluginEventManager, "effect-service", true);
    myJobManager = jobManager;
  }

  protected void startComponent() throws Exception {
    myStarter.start();
  }

  private void startCleanUpJob() {
    try {
      myCleanUpJobId = myJobManager.schedule(CHECK_INTERVAL, CHECK_INTERVAL, new SystemStructureJob() {
        protected void doJob() throws Exception {
          cleanUp();
        }
      });
    } catch (StructureJobException e) {
      logger.error("could not start the clean-up job", e);
    }
  }

  private void cleanUp() {
    // The property is read again on every run, so a changed lifetime applies without a restart. It
    // is converted to nanoseconds to match System.nanoTime.
    long lifetime = TimeUnit.MILLISECONDS.toNanos(Long.getLong("structure.effect.lifetime", DEFAULT_LIFETIME));
    long now = System.nanoTime();
    for (Iterator<Map.Entry<Long, EffectBatch>> it = myBatches.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Long, EffectBatch> entry = it.next();
      // The age is compared as a difference of nanoTime values. Removing through the entry-set
      // iterator is allowed by ConcurrentHashMap while other threads record batches.
      if (now - entry.getValue().timestamp > lifetime)
        it.remove();
    }
  }

  protected void stopComponent() {
    myJobManager.cancel(myCleanUpJobId);
  }

  public static long longId(int signature, int shortId) {
    // For example, signature 0x1234 and counter 5 give 0x0000123400000005.
    return (long) signature << 32 | shortId;
  }

  public static int signature(long longId) {
    // The arithmetic shift returns the high half, so the id above yields 0x1234.
    return (int) (longId >> 32);
  }

  public long recordBatch(@NotNull EffectBatch batch) {
    long batchId = longId(mySignature, myNextEffectId.incrementAndGet());
    myBatches.put(batchId, batch);
    return batchId;
  }

  @Nullable
  public EffectBatch loadBatch(long batchId) {
    // Ids with a foreign signature return null without a map lookup.
    if (signature(batchId) == mySignature) {
      EffectBatch batch = myBatches.get(batchId);
      if (batch != null && (StructureAuth.isSecurityOverridden() || Util.equals(StructureAuth.getUserKey(), batch.userKey)))
        return batch;
    }
    return null;
  }
}
