/*
 * Base for wrappers that reach agile add-on services through reflection; it caches the resolved
 * state and resolves again once that state is gone. Subclasses implement doResolve using the
 * helpers that read listener fields, object fields and methods. resolve calls doResolve only when
 * the weakly held state was never set or has been cleared, and it must run under the wrapper's
 * monitor. myResolved records the last outcome: null before the first attempt, which makes
 * problems log at warn, then true or false, which moves repeated messages to debug. The static
 * helpers invoke a method and interpret its outcome through isValid and getValue.
 */
package com.almworks.jira.structure.integration.agile;

import com.almworks.structure.commons.util.CommonHacks;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class GhServiceWrapper<S> {
  private static final Logger logger = LoggerFactory.getLogger(GhServiceWrapper.class);

  /**
   * null before any attempt, then the result of the latest doResolve call.
   */
  protected Boolean myResolved;
  /**
   * The weak reference lets the state and the service it points to be garbage collected, after
   * which the next resolve rebuilds it; it starts empty, so the first resolve always calls
   * doResolve.
   */
  protected WeakReference<S> myState = new WeakReference<S>(null);

  /**
   * Triggers resolution if needed, so it has the same logging and caching effects as using the
   * wrapper.
   */
  public final synchronized boolean isResolved() {
    return resolve() != null;
  }

  protected final S resolve() {
    assert Thread.holdsLock(this);
    S state = myState.get();
    if (state != null) return state;
    if (Boolean.TRUE.equals(myResolved))
      logger.debug(this + " is re-resolving");
    state = doResolve();
    if (state != null) {
      logger.debug(this + " is resolved");
      myState = new WeakReference<S>(state);
      myResolved = true;
    } else {
      // Repeated failures log at debug; the first failure, or a failure after a success, logs at
      // warn.
      if (Boolean.FALSE.equals(myResolved))
        logger.debug(this + " did not resolve");
      else
        logger.warn(this + " did not resolve");
      myResolved = false;
    }
    return state;
  }

  protected abstract S doResolve();

  /**
   * A NullValueException is logged by its message alone, other lookup errors with their cause;
   * both give null.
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
      return null;
    }
  }

  protected final Object getField(Object object, String fieldName) {
    try {
      return CommonHacks.getField(object, fieldName);
    } catch (Exception | LinkageError e) {
      logResolutionProblem("Error obtaining " + fieldName, e);
      return null;
    }
  }

  /**
   * Warns only while myResolved is null, that is, during the first resolution; later attempts log
   * at debug so the same warning is not repeated.
   */
  protected final void logResolutionProblem(String message, @Nullable Throwable e) {
    if (myResolved == null)
      logger.warn(message, e);
    else
      logger.debug(message, e);
  }

  /**
   * Returns the outcome's getValue result when isValid returns Boolean.TRUE; a null outcome, an
   * invalid one or any error gives null, so null also covers a valid outcome whose value is null.
   */
  protected static Object getServiceOutcomeValue(Object service, String serviceName, Method method, Object... params) {
    try {
      Object outcome = method.invoke(service, params);
      if (outcome == null) {
        logger.warn("Unexpected return value of " + method.getName() + "(): " + outcome);
        return null;
      }
      Object isValid = CommonHacks.callMethod(outcome, "isValid");
      if (!Boolean.TRUE.equals(isValid))
        return null;
      return CommonHacks.callMethod(outcome, "getValue");
    } catch (InvocationTargetException e) {
      logger.warn("Error calling " + serviceName, e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling " + serviceName, e);
    }
    return null;
  }

  /**
   * Like getServiceOutcomeValue but reports only validity; every failure path returns false.
   */
  protected static boolean isServiceOutcomeValid(Object service, String serviceName, Method method, Object... params) {
    try {
      Object outcome = method.invoke(service, params);
      if (outcome != null) {
        Object isValid = CommonHacks.callMethod(outcome, "isValid");
        return Boolean.TRUE.equals(isValid);
      }
      logger.warn("Unexpected return value of " + method.getName() + "(): " + outcome);
    } catch (InvocationTargetException e) {
      logger.warn("Error calling " + serviceName, e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling " + serviceName, e);
    }
    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
