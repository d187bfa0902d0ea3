/*
 * Keeps process snapshots in a HashMap keyed by sequential Long ids, with all access guarded by
 * one lock. createNew() assigns the next id, starting at 1, and stores a PENDING snapshot stamped
 * with the current time and the managing user's key. The setters route through updateProcess(),
 * which looks up the snapshot under the lock and applies a mutation to it in place. Nothing is
 * persisted, so every process is lost when this object is discarded.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryProcessIO implements ProcessIO {
  private final Logger myLogger = LoggerFactory.getLogger(InMemoryProcessIO.class);
  private final Object myLock = new Object();
  private final Map<Long, ProcessSnapshot> myProcesses = Maps.newHashMap();
  /**
   * Next id to hand out; it is read and incremented only inside the lock, so concurrent creators
   * never receive the same id.
   */
  private long myLastId = 1;

  public InMemoryProcessIO() {
  }

  @NotNull
  @Override
  public Long createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters) {
    synchronized (myLock) {
      Long id = myLastId++;
      ProcessSnapshot process = new ProcessSnapshot(ProcessStatus.PENDING, System.currentTimeMillis(), displayParameters,
        JiraUsers.getKeyFor(managingUser), null, -1, false);
      myProcesses.put(id, process);
      return id;
    }
  }

  @Nullable
  @Override
  public ReadonlyProcessSnapshot getSnapshot(@NotNull Long id) throws IOException {
    // Reads and updates go to the map under the same lock that guards creation.
    synchronized (myLock) {
      // Returns the stored snapshot object itself, so later updates through this class change what
      // the caller holds.
      return myProcesses.get(id);
    }
  }

  @Override
  public void setStatus(@NotNull Long id, @NotNull ProcessStatus status) {
    updateProcess(id, p -> {
      p.setStatus(status);
      // Only a status change refreshes the timestamp; parameter, progress and cancellation updates
      // leave it as it was.
      p.setTimestamp(System.currentTimeMillis());
    });
  }

  @Override
  public void setDisplayParameters(@NotNull Long id, @NotNull ProcessDisplayParameters parameters) {
    updateProcess(id, p -> p.setParameters(parameters));
  }

  @Override
  public void setProgress(@NotNull Long id, @Nullable I18nText activity, @Nullable Integer percentComplete) {
    // When both values are null the call returns before any lookup, so an unknown id is not logged
    // in that case.
    if (activity == null && percentComplete == null)
      return;
    updateProcess(id, p -> {
      if (activity != null)
        p.setActivity(activity);
      if (percentComplete != null)
        p.setPercentComplete(percentComplete);
    });
  }

  @Override
  public void setCancelled(@NotNull Long id) {
    updateProcess(id, ProcessSnapshot::setCancelled);
  }

  /**
   * Runs the mutation while holding the lock, which keeps each update atomic with respect to
   * creation, reads and other updates. An unknown id is logged as an error and otherwise ignored.
   */
  private void updateProcess(@NotNull  Long id, Consumer<ProcessSnapshot> code) {
    synchronized (myLock) {
      ProcessSnapshot process = myProcesses.get(id);
      if (process == null) {
        myLogger.error("Cannot find process to update: {}", id);
        return;
      }
      code.accept(process);
    }
  }
}
