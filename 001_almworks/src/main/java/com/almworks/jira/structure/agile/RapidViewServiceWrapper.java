/*
 * Wraps a rapid-view (board) service that is found by reflection in a plugin module field, so
 * board lookups work without compile-time types from that plugin. doResolve looks up the service
 * object and its two lookup methods and bundles them into a State, which the public methods get
 * from resolve() before each call. When resolution fails, the public methods return null, an empty
 * set or an empty list instead of throwing. Each call passes either the ApplicationUser or a
 * converted directory User, depending on the first parameter type of the resolved method. Board
 * lists are converted into RapidView values and sorted by name.
 */
package com.almworks.jira.structure.agile;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapidViewServiceWrapper extends GhServiceWrapper<RapidViewServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(RapidViewServiceWrapper.class);

  @Override
  protected State doResolve() {
    try {
      final Object service = GreenHopperHacks.getGHObjectFromModuleField("greenhopper-rapid-view-creation-api", "rapidViewService");
      final Method getRapidView = getGetRapidViewMethod(service);
      final Method getRapidViews = getGetRapidViewsMethod(service);
      // Any missing piece makes the whole State null, so no public method ever works with a partly
      // resolved service.
      if (service == null || getRapidView == null || getRapidViews == null)
        return null;
      return new State(service, getRapidView, getRapidViews);
    } catch (GreenHopperHacks.NullValueException e) {
      logResolutionProblem(e.getMessage(), null);
      return null;
    } catch (InvocationTargetException e) {
      logResolutionProblem("Error obtaining RapidViewService instance", e.getCause());
      return null;
    }
  }

  @Nullable
  private Method getGetRapidViewMethod(Object service) {
    try {
      // Tries the ApplicationUser signature first and then the crowd User one; both failures are
      // logged only when neither exists.
      return GreenHopperHacks.getMethod(service, "getRapidView", ApplicationUser.class, Long.class);
    } catch (InvocationTargetException e1) {
      try {
        return GreenHopperHacks.getMethod(service, "getRapidView", User.class, Long.class);
      } catch (InvocationTargetException e2) {
        logResolutionProblem(e1.getMessage(), e1.getCause());
        logResolutionProblem(e2.getMessage(), e2.getCause());
        return null;
      }
    }
  }

  @Nullable
  private Method getGetRapidViewsMethod(Object service) {
    try {
      // Three signatures are tried in this order and the first one found wins; only when all three
      // fail are all three problems logged.
      return GreenHopperHacks.getMethod(service, "getRapidViews", ApplicationUser.class);
    } catch (InvocationTargetException e1) {
      try {
        return GreenHopperHacks.getMethod(service, "getRapidViews", User.class);
      } catch (InvocationTargetException e2) {
        try {
          return GreenHopperHacks.getMethod(service, "getRapidViewsWithOutcome", User.class);
        } catch (InvocationTargetException e3) {
          logResolutionProblem(e1.getMessage(), e1.getCause());
          logResolutionProblem(e2.getMessage(), e2.getCause());
          logResolutionProblem(e3.getMessage(), e3.getCause());
          return null;
        }
      }
    }
  }

  @Nullable
  public synchronized Object getRapidView(ApplicationUser user, long rapidViewId) {
    State s = resolve();
    return s == null ? null : GhServiceWrapper.getServiceOutcomeValue(s.service, "RapidViewService", s.getRapidView, user(user, s.getRapidView), rapidViewId);
  }

  /**
   * Keeps only the ids whose getRapidView outcome is valid for this user, so ids {1, 2} with board
   * 2 hidden give {1}; an unresolved service hides every board.
   */
  public synchronized LongSet filterInvisibleRapidViews(ApplicationUser user, LongSet rapidViewIds) {
    State s = resolve();
    if (s == null) {
      return LongSet.EMPTY;
    }
    // The user is converted once, outside the loop, using the parameter type of getRapidView, the
    // method called for each id.
    Object resolvedUser = user(user, s.getRapidView);

    WritableLongSet filteredBoards = new LongOpenHashSet();
    rapidViewIds.forEach(rapidViewId -> {
      if (isServiceOutcomeValid(s.service, "RapidViewService", s.getRapidView, resolvedUser, rapidViewId.value())) {
        filteredBoards.add(rapidViewId.value());
      }
    });
    return filteredBoards;
  }

  @Nullable
  public Long getRapidViewFilterQueryId(com.atlassian.jira.user.ApplicationUser user, long rapidView) {
    return getRapidViewValue(user, rapidView, "getSavedFilterId", Long.class);
  }

  @Nullable
  public String getRapidViewName(com.atlassian.jira.user.ApplicationUser user, long rapidView) {
    return getRapidViewValue(user, rapidView, "getName", String.class);
  }

  @NotNull
  public synchronized List<RapidView> getRapidViews(ApplicationUser user) {
    State s = resolve();
    if (s == null) return Collections.emptyList();
    // The user is converted against getRapidViews, whose parameter type may differ from that of
    // getRapidView.
    Object list = GhServiceWrapper.getServiceOutcomeValue(s.service, "RapidViewService", s.getRapidViews, user(user, s.getRapidViews));
    if (!(list instanceof List)) return Collections.emptyList();
    try {
      // A ConversionException from any single element discards the whole list, and an empty list
      // is returned after the warning.
      List<RapidView> rapidViews = new RapidViewConverter().arrayList((List) list, false);
      Collections.sort(rapidViews, RapidView.NAME_ORDER);
      return rapidViews;
    } catch (ConversionException e) {
      logger.warn(e.getMessage(), e.getCause());
    }
    return Collections.emptyList();
  }

  @Nullable
  private synchronized  <T> T getRapidViewValue(ApplicationUser user, long rapidViewId, String getterName, Class<T> type) {
    Object rapidView = getRapidView(user, rapidViewId);
    if (rapidView == null)
      return null;
    try {
      Object value = CommonHacks.callMethod(rapidView, getterName);
      if (type.isInstance(value))
        return type.cast(value);
      logger.warn("Unexpected return value of RapidView." + getterName + "(): " + value + ", expected a " + type.getSimpleName());
    } catch (InvocationTargetException e) {
      logger.warn("Error calling RapidView", e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling RapidView", e);
    }
    return null;
  }

  // Passes a crowd User when the resolved service method expects one instead of an ApplicationUser
  private static Object user(ApplicationUser user, Method method) {
    return User.class.equals(method.getParameterTypes()[0]) ? JiraUsers.toDirectoryUser(user) : user;
  }

  /**
   * Holds the resolved service and its two lookup methods; doResolve only builds it with all three
   * non-null.
   */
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
   * The getter Methods are looked up from the first non-null element and then reused, so every
   * later element is expected to share that element's class.
   */
  private static class RapidViewConverter extends La<Object, RapidView> {
    private Method getId;
    private Method getName;
    private Method isSprintSupportEnabled;

    public RapidViewConverter() {
      super(RapidView.class);
    }

    @Override
    public RapidView la(Object view) {
      if (view == null)
        return null;
      if (getId == null || getName == null || isSprintSupportEnabled == null)
        findMethods(view);
      try {
        final Object id = getId.invoke(view);
        final Object name = getName.invoke(view);
        final Object sprintSupportEnabled = isSprintSupportEnabled.invoke(view);
        // An element whose getters return values of the wrong type becomes null instead of failing
        // the whole conversion.
        if (!(id instanceof Long) || !(name instanceof String) || !(sprintSupportEnabled instanceof Boolean))
          return null;
        return new RapidView((String) name, (Long) id, (Boolean) sprintSupportEnabled);
      } catch (InvocationTargetException e) {
        // Wraps the exception thrown inside the getter rather than the reflective wrapper.
        throw new ConversionException(e.getCause());
      } catch (Exception | LinkageError e) {
        throw new ConversionException(e);
      }
    }

    private void findMethods(Object view) {
      try {
        getId = GreenHopperHacks.getMethod(view, "getId");
        getName = GreenHopperHacks.getMethod(view, "getName");
        isSprintSupportEnabled = GreenHopperHacks.getMethod(view, "isSprintSupportEnabled");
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
