/*
 * Forwards each cache event to every registered listener in turn. The copy-on-write list lets
 * listeners be added or removed while an event is being dispatched. An exception from one listener
 * is logged at info level through ConsiderateLogger, so the others still receive the event.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.util.ConsiderateLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueCacheObserver implements ValueCacheListener {

  private static final Logger logger = LoggerFactory.getLogger(ValueCacheObserver.class);

  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Iteration works on a snapshot, so a listener removed during dispatch may still receive the
   * current event.
   */
  private final List<ValueCacheListener> myListeners = new CopyOnWriteArrayList<>();

  public void addListener(ValueCacheListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(ValueCacheListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public void onNewCachedValue(int generation) {
    for (ValueCacheListener listener : myListeners) {
      try {
        listener.onNewCachedValue(generation);
      } catch (Exception e) {
        considerateLogger.info("ValueCacheObserver", listener.toString(), e);
      }
    }
  }

  @Override
  public void onCachedValueGenerationChange(int oldGeneration, int newGeneration) {
    for (ValueCacheListener listener : myListeners) {
      try {
        listener.onCachedValueGenerationChange(oldGeneration, newGeneration);
      } catch (Exception e) {
        considerateLogger.info("ValueCacheObserver", listener.toString(), e);
      }
    }
  }

}
