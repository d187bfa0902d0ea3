package com.almworks.jira.structure.api.job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the job's state: {@link #job()} moves it from PENDING to RUNNING and, when
 * {@link #doJob()} ends (normally or not), to FINISHED.
 */
public abstract class AbstractStructureJob implements StructureJob {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractStructureJob.class);

  private State myState = State.PENDING;
  protected final Object myLock = new Object();

  @Override
  public final State getState() {
    synchronized (myLock) {
      return myState;
    }
  }

  /**
   * Moves to the new state only if the current state equals the expected one; a mismatch is logged
   * and the state is left unchanged.
   */
  private void setState(State oldState, State state) {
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
      if (myState == State.RUNNING) {
        logger.warn("resetting state of a running job " + this);
      }
      myState = State.PENDING;
    }
  }

  @Override
  public final void job() throws Exception {
    setState(State.PENDING, State.RUNNING);
    try {
      doJob();
    } finally {
      setState(State.RUNNING, State.FINISHED);
    }
  }

  protected abstract void doJob() throws Exception;
}
