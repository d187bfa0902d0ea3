/*
 * Talks to GreenHopper's rapid view service purely by reflection. doResolve finds the service
 * object and its per-board and all-boards methods. Every call goes through getServiceOutcomeValue,
 * which unwraps the service's outcome object only when isValid() is true. Single-board getters
 * read one property from the board object. The list getter converts each board into a RapidView
 * through a converter that looks up getId and getName once. Failures are logged and become null or
 * an empty list.
 */
package com.almworks.jira.structure.services.gh;

import com.almworks.jira.structure.util.Hacks;
import com.almworks.jira.structure.util.La;
import com.atlassian.crowd.embedded.api.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapidViewServiceWrapper extends GhServiceWrapper<RapidViewServiceWrapper.State> {
  private final static Logger logger = LoggerFactory.getLogger(RapidViewServiceWrapper.class);

  @Override
  protected State doResolve() {
    try {
      Object service = GreenHopperHacks.getGHObjectFromModuleField("greenhopper-rapid-view-creation-api", "rapidViewService");
      Method getRapidView =  getMethod(service, "getRapidView", User.class, Long.class);
      Method getRapidViews = getGetRapidViewsMethod(service);

      // The lookups run before this check. Any missing piece makes the whole resolution null, so
      // the public methods fall back to null or an empty list.
      if (service == null || getRapidView == null || getRapidViews == null) return null;
      return new State(service, getRapidView, getRapidViews);
    } catch (GreenHopperHacks.NullValueException e) {
      logResolutionProblem(e.getMessage(), null);
    } catch (InvocationTargetException e) {
      logResolutionProblem("Error obtaining RapidViewService instance", e.getCause());
    }
    return null;
  }

  /**
   * Prefers getRapidViewsWithOutcome(User) and falls back to getRapidViews(User). Only when both
   * lookups fail are both errors logged and null returned.
   */
  private Method getGetRapidViewsMethod(Object service) {
    try {
      return GreenHopperHacks.getMethod(service, "getRapidViewsWithOutcome", User.class);
    } catch (InvocationTargetException e1) {
      try {
        return GreenHopperHacks.getMethod(service, "getRapidViews", User.class);
      } catch (InvocationTargetException e2) {
        logResolutionProblem(e1.getMessage(), e1.getCause());
        logResolutionProblem(e2.getMessage(), e2.getCause());
        return null;
      }
    }
  }

  public Long getRapidViewFilterQueryId(User user, long rapidView) {
    return getRapidViewValue(user, rapidView, "getSavedFilterId", Long.class);
  }

  public String getRapidViewName(User user, long rapidView) {
    return getRapidViewValue(user, rapidView, "getName", String.class);
  }

  /**
   * The result list is fresh on success. Any unresolved service, invalid outcome, non-list value
   * or conversion error returns Collections.emptyList().
   */
  public synchronized List<RapidView> getRapidViews(User user) {
    State s = resolve();
    if (s == null)
      return Collections.emptyList();
    Object list = getServiceOutcomeValue(s.service, s.getRapidViews, user);
    if (list instanceof List) {
      try {
        // A new converter per call, so its cached getId/getName methods come from the first
        // element of this particular list.
        return new RapidViewConverter().arrayList((List<?>) list, false);
      } catch (ConversionException e) {
        logger.warn(e.getMessage(), e.getCause());
      }
    }
    return Collections.emptyList();
  }

  /**
   * Reads one property of a single board by calling its no-argument getter by name. A value that
   * is not an instance of type, including null, is logged and returned as null. For example, a
   * board whose getSavedFilterId() returns null gives null here and a warning.
   */
  private synchronized <T> T getRapidViewValue(User user, long rapidViewId, String getterName, Class<T> type) {
    State s = resolve();
    if (s == null) return null;

    // The long id is boxed by varargs into a Long, matching the getRapidView(User, Long) signature
    // found in doResolve.
    Object rapidView = getServiceOutcomeValue(s.service, s.getRapidView, user, rapidViewId);
    if (rapidView == null) return null;

    try {
      Object value = Hacks.callMethod(rapidView, getterName);
      if (type.isInstance(value)) {
        return type.cast(value);
      } else {
        logger.warn("Unexpected return value of RapidView." + getterName + "(): " + value + ", expected a " + type.getSimpleName());
      }
    } catch (Exception e) {
      logger.warn("Error calling RapidViewService", e);
    }
    return null;
  }

  /**
   * Expects the invoked method to return an outcome object with isValid() and getValue(). A null
   * outcome is logged. Any isValid() result other than Boolean.TRUE, such as false or a
   * non-Boolean, silently yields null.
   */
  private Object getServiceOutcomeValue(Object service, Method method, Object... params) {
    try {
      Object outcome = method.invoke(service, params);
      if (outcome == null) {
        logger.warn("Unexpected return value of " + method.getName()  +"(): " + outcome);
        return null;
      }

      Object isValid = Hacks.callMethod(outcome, "isValid");
      if (!Boolean.TRUE.equals(isValid)) return null;

      return Hacks.callMethod(outcome, "getValue");
    } catch (InvocationTargetException e) {
      logger.warn("Error calling RapidViewService", e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling RapidViewService", e);
    } catch (LinkageError e) {
      logger.warn("Error calling RapidViewService", e);
    }
    return null;
  }

  static class State {
    final Object service;
    final Method getRapidView;
    final Method getRapidViews;

    State(Object service, Method getRapidView, Method getRapidViews) {
      this.service = service;
      this.getRapidView = getRapidView;
      this.getRapidViews = getRapidViews;
    }
  }

  /**
   * Turns a GreenHopper board object into a RapidView. Elements whose id is not a Long or whose
   * name is not a String map to null. Reflection failures are wrapped in the unchecked
   * ConversionException so they can leave la() and be caught in getRapidViews.
   */
  private static class RapidViewConverter extends La<Object, RapidView> {
    private Method getId;
    private Method getName;

    public RapidViewConverter() {
      super(RapidView.class);
    }

    @Override
    public RapidView la(Object view) {
      if (view == null) return null;
      // The methods are found from the first non-null board and then reused for every later
      // element of the same list.
      if (getId == null || getName == null) findMethods(view);
      try {
        Object id = getId.invoke(view);
        Object name = getName.invoke(view);
        if (!(id instanceof Long) || !(name instanceof String)) return null;
        return new RapidView((String) name, (Long) id);
      } catch (IllegalAccessException e) {
        throw new ConversionException(e);
      } catch (InvocationTargetException e) {
        throw new ConversionException(e.getCause());
      } catch (LinkageError e) {
        throw new ConversionException(e);
      }
    }

    private void findMethods(Object view) {
      try {
        getId = GreenHopperHacks.getMethod(view, "getId");
        getName = GreenHopperHacks.getMethod(view, "getName");
      } catch (InvocationTargetException e) {
        throw new ConversionException(e.getMessage(), e.getCause());
      }
    }
  }
  
  private static class ConversionException extends RuntimeException {
    public ConversionException(Throwable cause) {
      super("Error converting RapidView", cause);
    }

    public ConversionException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
