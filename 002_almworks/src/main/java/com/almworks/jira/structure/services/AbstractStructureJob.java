/*
 * Tracks a job's state from pending to running to finished under one lock: job() moves it around
 * the subclass's doJob(), and reset() returns it to pending so the job can run again.
 */
package com.almworks.jira.structure.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStructureJob implements StructureJob {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractStructureJob.class);
  private StructureJob.State myState = StructureJob.State.PENDING;
  protected final Object myLock = new Object();

  @Override
  public final StructureJob.State getState() {
    synchronized (myLock) {
      return myState;
    }
  }

  /**
   * Changes state only when the current one equals oldState; otherwise it logs a warning and keeps
   * the current state without throwing, so job() still goes on to call doJob().
   */
  private void setState(StructureJob.State oldState, StructureJob.State state) {
    synchronized (myLock) {
      if (myState == oldState) {
        myState = state;
      } else {
        logger.warn(this + ": state inconsistency, expected " + oldState + " actual " + myState);
      }
    }
  }

  @Override
  public void reset() {
    synchronized (myLock) {
      if (myState == StructureJob.State.RUNNING) {
        logger.warn("resetting state of a running job " + this);
      }
      myState = StructureJob.State.PENDING;
    }
  }

  @Override
  public final void job() throws Exception {
    setState(StructureJob.State.PENDING, StructureJob.State.RUNNING);
    try {
      doJob();
    } finally {
      setState(StructureJob.State.RUNNING, StructureJob.State.FINISHED);
    }
  }

  protected abstract void doJob() throws Exception;
}
