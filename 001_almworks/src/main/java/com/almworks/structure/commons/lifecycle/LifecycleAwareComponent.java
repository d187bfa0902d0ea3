/*
 * Runs a component's start and stop hooks at most once each, guarded by one atomic state.
 * onPluginStart moves INITIAL to STARTING, runs startComponent, then sets STARTED. onPluginStop
 * jumps to STOPPED from any state. Subclasses call check or isStopped to refuse work after a stop.
 */
package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

public abstract class LifecycleAwareComponent implements ControlledLifecycleComponent {
  private final AtomicReference<State> myState = new AtomicReference<State>(State.INITIAL);

  @Override
  public final void onPluginStart() throws Exception {
    // A repeat call, or a call after a stop, returns without running startComponent.
    if (!myState.compareAndSet(State.INITIAL, State.STARTING))
      return;
    try {
      startComponent();
    } finally {
      // This runs even if startComponent throws, so a failed start still ends as STARTED. If a
      // stop arrived mid-start, onPluginStop skipped stopComponent, so it runs here once the start
      // is done.
      if (!myState.compareAndSet(State.STARTING, State.STARTED)) {
        // the component was stopped while starting
        if (myState.get() == State.STOPPED) {
          try {
            stopComponent();
          } catch (Exception | LinkageError e) {
            LoggerFactory.getLogger(LifecycleAwareComponent.class).warn("problem following up with stopComponent", e);
          }
        } else {
          assert false : myState + " " + this;
        }      
      }
    }
  }

  @Override
  public final void onPluginStop() throws Exception {
    State oldState = myState.getAndSet(State.STOPPED);
    // From STARTING the stop is left to onPluginStart's finally block, and from STOPPED it has
    // already run.
    if (oldState == State.STARTED || oldState == State.INITIAL)
      stopComponent();
  }

  protected void startComponent() throws Exception {
    
  }

  protected void stopComponent() throws Exception {

  }

  protected void check() {
    if (isStopped())
      throw new StructureStoppedException(this);
  }

  protected boolean isStopped() {
    return myState.get() == State.STOPPED;
  }

  protected boolean isStarted() {
    return myState.get() == State.STARTED;
  }

  /**
   * Starts the delegate if it is a lifecycle-aware component.
   */
  protected static void delegateStart(Object delegate) throws Exception {
    if (delegate instanceof LifecycleAwareComponent) {
      ((LifecycleAwareComponent)delegate).onPluginStart();
    }
  }

  /**
   * Stops the delegate if it is a lifecycle-aware component.
   */
  protected static void delegateStop(Object delegate) throws Exception {
    if (delegate instanceof LifecycleAwareComponent) {
      ((LifecycleAwareComponent)delegate).onPluginStop();
    }
  }

  private static enum State {
    INITIAL, STARTING, STARTED, STOPPED
  }
}
