/*
 * Reaches the agile RapidViewService through a field on a plugin module and finds its getRapidView
 * and getRapidViews methods by reflection. It offers single-board lookup, visibility filtering of
 * board ids, the full board list, and reads of single board properties. Each method is tried first
 * with an ApplicationUser parameter and then with the directory User type. user() converts the
 * caller's ApplicationUser to whichever parameter type was found. Public lookups go through
 * resolve() and answer null, an empty set or an empty list when resolution fails, and all of them
 * run inside code synchronized on this wrapper.
 */
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.util.JiraUsers;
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

public class RapidViewServiceWrapper extends GhServiceWrapper<RapidViewServiceWrapper.State> implements RapidViewProvider {
  private static final Logger logger = LoggerFactory.getLogger(RapidViewServiceWrapper.class);

  @Override
  protected State doResolve() {
    try {
      Object service =
        GreenHopperHacks.getGHObjectFromModuleField("greenhopper-rapid-view-creation-api", "rapidViewService");
      Method getRapidView = getGetRapidViewMethod(service);
      Method getRapidViews = getGetRapidViewsMethod(service);
      if (service == null || getRapidView == null || getRapidViews == null) {
        return null;
      } else {
        return new State(service, getRapidView, getRapidViews);
      }
    } catch (GreenHopperHacks.NullValueException e) {
      // Only the message is logged for a null module value, because it carries no cause.
      logResolutionProblem(e.getMessage(), null);
    } catch (InvocationTargetException e) {
      logResolutionProblem("Error obtaining RapidViewService instance", e.getCause());
    }

    return null;
  }

  @Nullable
  private Method getGetRapidViewMethod(Object service) {
    // The ApplicationUser signature is tried first. If both signatures fail, both errors are
    // logged and null is returned, which makes doResolve return no State.
    try {
      return GreenHopperHacks.getMethod(service, "getRapidView", ApplicationUser.class, Long.class);
    } catch (InvocationTargetException applicationUserError) {
      try {
        return GreenHopperHacks.getMethod(service, "getRapidView", User.class, Long.class);
      } catch (InvocationTargetException userError) {
        logResolutionProblem(applicationUserError.getMessage(), applicationUserError.getCause());
        logResolutionProblem(userError.getMessage(), userError.getCause());
        return null;
      }
    }
  }

  @Nullable
  private Method getGetRapidViewsMethod(Object service) {
    // Three signatures are tried in order: getRapidViews(ApplicationUser), getRapidViews(User),
    // then getRapidViewsWithOutcome(User). All three errors are logged only when every attempt
    // fails.
    try {
      return GreenHopperHacks.getMethod(service, "getRapidViews", ApplicationUser.class);
    } catch (InvocationTargetException applicationUserError) {
      try {
        return GreenHopperHacks.getMethod(service, "getRapidViews", User.class);
      } catch (InvocationTargetException userError) {
        try {
          return GreenHopperHacks.getMethod(service, "getRapidViewsWithOutcome", User.class);
        } catch (InvocationTargetException outcomeError) {
          logResolutionProblem(applicationUserError.getMessage(), applicationUserError.getCause());
          logResolutionProblem(userError.getMessage(), userError.getCause());
          logResolutionProblem(outcomeError.getMessage(), outcomeError.getCause());
          return null;
        }
      }
    }
  }

  @Nullable
  public synchronized com.atlassian.greenhopper.model.rapid.RapidView getRapidView(ApplicationUser user, long rapidViewId) {
    State s = resolve();
    if (s == null) {
      return null;
    }
    // The user is converted to match the first parameter type of the resolved getRapidView method.
    return (com.atlassian.greenhopper.model.rapid.RapidView) getServiceOutcomeValue(s.service, "RapidViewService", s.getRapidView, user(user, s.getRapidView), rapidViewId);
  }

  public synchronized LongSet filterInvisibleRapidViews(ApplicationUser user, LongSet rapidViewIds) {
    State s = resolve();
    if (s == null) {
      // Without a resolved service every board is treated as invisible.
      return LongSet.EMPTY;
    }
    // The user is converted once, outside the loop, and reused for every id.
    final Object resolvedUser = user(user, s.getRapidView);
    final WritableLongSet filteredBoards = new LongOpenHashSet();
    rapidViewIds.forEach(rapidViewId -> {
      // A board is kept only when getRapidView gives a valid outcome for this user. For example,
      // ids {1, 2} where id 2 gives an invalid outcome filter down to {1}.
      if (isServiceOutcomeValid(s.service, "RapidViewService", s.getRapidView, resolvedUser, rapidViewId.value())) {
        filteredBoards.add(rapidViewId.value());
      }
    });
    return filteredBoards;
  }

  @Nullable
  public Long getRapidViewFilterQueryId(ApplicationUser user, long rapidView) {
    return getRapidViewValue(user, rapidView, "getSavedFilterId", Long.class);
  }

  @Nullable
  public String getRapidViewName(ApplicationUser user, long rapidView) {
    return getRapidViewValue(user, rapidView, "getName", String.class);
  }

  @NotNull
  public synchronized List<RapidView> getRapidViews(ApplicationUser user) {
    State s = resolve();
    if (s == null) {
      return Collections.emptyList();
    }
    Object list =
      getServiceOutcomeValue(s.service, "RapidViewService", s.getRapidViews, user(user, s.getRapidViews));
    return RapidViewConverter.INSTANCE.convertAndSort(list instanceof List ? (List<com.atlassian.greenhopper.model.rapid.RapidView>) list : null);
  }

  @Nullable
  private synchronized <T> T getRapidViewValue(ApplicationUser user, long rapidViewId, String getterName,
    Class<T> type)
  {
    // Reuses getRapidView, so a board the user cannot get, or an unresolved service, gives null.
    Object rapidView = getRapidView(user, rapidViewId);
    if (rapidView == null) return null;
    try {
      Object value = CommonHacks.callMethod(rapidView, getterName);
      // For example, if getSavedFilterId returns Long 10100, that value is returned. If it returns
      // null, isInstance is false, so a warning is logged and null is returned.
      if (type.isInstance(value)) return type.cast(value);
      logger.warn(
        "Unexpected return value of RapidView." + getterName + "(): " + value + ", expected a " + type.getSimpleName());
    } catch (InvocationTargetException e) {
      logger.warn("Error calling RapidView", e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling RapidView", e);
    }
    return null;
  }

  private static Object user(ApplicationUser user, Method method) {
    // Only the first parameter is checked. For getRapidViews(User) the caller is converted to a
    // directory user; for any other first parameter type the ApplicationUser is passed unchanged.
    if (User.class.equals(method.getParameterTypes()[0])) {
      return JiraUsers.toDirectoryUser(user);
    }
    return user;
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
}
