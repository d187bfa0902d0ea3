package com.almworks.structure.commons.agile;

import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.greenhopper.model.validation.ErrorCollection;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for reflective GreenHopper wrappers: the resolved state is held weakly and rebuilt when it
 * is collected.
 */
abstract class GhServiceWrapper<S> {
  private static final Logger logger = LoggerFactory.getLogger(GhServiceWrapper.class);

  /**
   * Null means never tried, true means the last attempt worked, false means it failed; this
   * controls warn versus debug logging.
   */
  protected Boolean myResolved;
  /**
   * A weak reference lets the state, and the plugin objects it refers to, be collected so they are
   * looked up again later.
   */
  protected WeakReference<S> myState = new WeakReference<>(null);

  /**
   * Calling this runs a resolution attempt when the state has been collected, so it can log and do
   * reflective lookups.
   */
  public final synchronized boolean isResolved() {
    return resolve() != null;
  }

  /**
   * Callers must hold this object's monitor; every public caller is synchronized.
   */
  protected final S resolve() {
    // Checked only when assertions are enabled; without them an unlocked call can race on myState
    // and myResolved.
    assert Thread.holdsLock(this);
    S state = myState.get();
    if (state != null)
      return state;
    if (Boolean.TRUE.equals(myResolved))
      logger.debug(this + " is re-resolving");
    // doResolve runs under this object's monitor, so it must not wait on another thread that needs
    // this lock.
    state = doResolve();
    if (state != null) {
      logger.debug(this + " is resolved");
      myState = new WeakReference<>(state);
      myResolved = true;
    } else {
      // A repeated failure is logged at debug so a missing plugin does not flood the log with
      // warnings.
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
   * Returns null after logging on failure; callers treat null as "not resolved" and must not throw
   * on it.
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

  /**
   * LinkageError is caught as well, so a missing or changed class in the other plug-in gives null
   * rather than an error.
   */
  protected final Object getField(Object object, String fieldName) {
    try {
      return CommonHacks.getField(object, fieldName);
    } catch (Exception | LinkageError e) {
      logResolutionProblem("Error obtaining " + fieldName, e);
      return null;
    }
  }

  protected final void logResolutionProblem(String message, @Nullable Throwable e) {
    // Problems are warned about only before the first resolution result; later attempts log at
    // debug.
    if (myResolved == null)
      logger.warn(message, e);
    else
      logger.debug(message, e);
  }

  /**
   * Returns getValue() of a valid outcome, or null on an invalid or null outcome or any error, so
   * null cannot be told apart from a valid null value.
   */
  protected static Object getServiceOutcomeValue(Object service, String serviceName, Method method, Object... params) {
    try {
      final Object outcome = method.invoke(service, params);
      if (outcome != null) {
        final Object isValid = CommonHacks.callMethod(outcome, "isValid");
        if (Boolean.TRUE.equals(isValid))
          return CommonHacks.callMethod(outcome, "getValue");
        // An invalid outcome is assumed to give a GreenHopper ErrorCollection from getErrors();
        // another type would throw ClassCastException, caught below.
        final ErrorCollection errors = (ErrorCollection) CommonHacks.callMethod(outcome, "getErrors");
        logger.warn(method.getName() + " returned errors: " + errors.toString());
      } else {
        logger.warn("Unexpected return value of " + method.getName() + "(): " + outcome);
      }
    } catch (InvocationTargetException e) {
      logger.warn("Error calling " + serviceName, e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling " + serviceName, e);
    }
    return null;
  }

  /**
   * Unlike getServiceOutcomeValue, an invalid outcome returns false without logging its errors.
   */
  protected static boolean isServiceOutcomeValid(Object service, String serviceName, Method method, Object... params) {
    try {
      final Object outcome = method.invoke(service, params);
      if (outcome != null) {
        final Object isValid = CommonHacks.callMethod(outcome, "isValid");
        return Boolean.TRUE.equals(isValid);
      } else {
        logger.warn("Unexpected return value of " + method.getName() + "(): " + outcome);
      }
    } catch (InvocationTargetException e) {
      logger.warn("Error calling " + serviceName, e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling " + serviceName, e);
    }
    return false;
  }


  @Override
  public String toString() {
    // Used as the prefix of every resolve() log line, e.g. "SomeWrapper did not resolve".
    return getClass().getSimpleName();
  }
}
