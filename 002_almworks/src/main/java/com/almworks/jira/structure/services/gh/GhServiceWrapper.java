/*
 * Serves as the base for the reflective wrappers: subclasses implement doResolve to build a State
 * of looked-up objects and methods, and call resolve only while holding the wrapper's lock. The
 * State is held only through a WeakReference, so once it is garbage-collected the next resolve
 * runs doResolve again. myResolved records the last outcome and drives logging: problems are
 * logged as warnings until the first resolution attempt finishes, and mostly at debug level
 * afterwards.
 */
package com.almworks.jira.structure.services.gh;

import com.almworks.jira.structure.util.Hacks;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class GhServiceWrapper<S> {
  private static final Logger logger = LoggerFactory.getLogger(GhServiceWrapper.class);
  protected Boolean myResolved;
  protected WeakReference<S> myState = new WeakReference<S>(null);

  public final synchronized boolean isResolved() {
    return resolve() != null;
  }

  protected final S resolve() {
    assert Thread.holdsLock(this);
    S state = myState.get();
    if (state != null)
      return state;
    if (Boolean.TRUE.equals(myResolved))
      logger.debug(this + " is re-resolving");
    state = doResolve();
    if (state != null) {
      logger.debug(this + " is resolved");
      myState = new WeakReference<S>(state);
      myResolved = true;
    } else {
      // A failure logs a warning unless the previous attempt also failed, so a re-resolve that
      // fails after an earlier success still warns.
      if (Boolean.FALSE.equals(myResolved)) {
        logger.debug(this + " did not resolve");
      } else {
        logger.warn(this + " did not resolve");
      }
      myResolved = false;
    }
    return state;
  }

  protected abstract S doResolve();

  /**
   * Turns any lookup failure into null plus a log entry; a NullValueException means some step in
   * the chain was null, so it carries no cause.
   */
  protected final Object getServiceFromListener(String fieldName) {
    try {
      return GreenHopperHacks.getFieldFromEpicLinkIssueEventListener(fieldName);
    } catch (GreenHopperHacks.NullValueException e) {
      logResolutionProblem(e.getMessage(), null);
    } catch (InvocationTargetException e) {
      logResolutionProblem("Error obtaining " + fieldName, e.getCause());
    }
    return null;
  }

  protected final Method getMethod(Object object, String methodName, Class<?>... parameterTypes) {
    try {
      return GreenHopperHacks.getMethod(object, methodName, parameterTypes);
    } catch (InvocationTargetException e) {
      logResolutionProblem(e.getMessage(), e.getCause());
    }
    return null;
  }

  protected final Object getField(Object object, String fieldName) {
    try {
      return Hacks.getField(object, fieldName);
    } catch (Exception e) {
      logResolutionProblem("Error obtaining " + fieldName, e);
    } catch (LinkageError e) {
      logResolutionProblem("Error obtaining " + fieldName, e);
    }
    return null;
  }

  protected final void logResolutionProblem(String message, Throwable e) {
    if (myResolved == null) {
      logger.warn(message, e);
    } else {
      logger.debug(message, e);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
