/*
 * Wraps the listener's epic service so that issues can be put under an epic or have their epic
 * removed. For each operation, State.resolve picks either the User-based method or the
 * ApplicationUser-based one, whichever the service class exposes. setEpic routes the call through
 * State, which converts the User with ApplicationUsers.from when only the ApplicationUser form was
 * found. The wrapper implements Effect so that State.resolve can report lookup failures through
 * logResolutionProblem and so follow the base class's rule of warning only before the first
 * resolution.
 */
package com.almworks.jira.structure.services.gh;

import com.almworks.jira.structure.util.Hacks;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fugue.Effect;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpicServiceWrapper extends GhServiceWrapper<EpicServiceWrapper.State> implements Effect<InvocationTargetException> {
  private static final Logger logger = LoggerFactory.getLogger(EpicServiceWrapper.class);

  EpicServiceWrapper() {
  }

  @Override
  protected State doResolve() {
    Object epicService = getServiceFromListener("epicService");
    if (epicService != null)
      return State.resolve(epicService, this);
    return null;
  }

  @Override
  public void apply(InvocationTargetException e) {
    logResolutionProblem(e.getMessage(), e.getCause());
  }

  /**
   * A null epic removes the epic from all given issues; otherwise the issues are added to the
   * epic. The result is true only when the service call returned a non-null outcome whose isValid
   * call gives Boolean.TRUE. An unresolved service, a failed call or a reflective error all give
   * false.
   */
  public synchronized boolean setEpic(User user, Issue epic, Set<Issue> issues) {
    State s = resolve();
    if (s == null)
      return false;
    try {
      Object outcome;
      if (epic != null) {
        outcome = s.addIssuesToEpic(user, epic, issues);
      } else {
        outcome = s.removeEpicFromIssues(user, issues);
      }
      return outcome != null && Boolean.TRUE.equals(Hacks.callMethod(outcome, "isValid"));
    } catch (InvocationTargetException e) {
      logger.warn("Error calling EpicService", e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling EpicService", e);
    } catch (LinkageError e) {
      logger.warn("Error calling EpicService", e);
    }
    return false;
  }

  static class State {
    final Object epicService;
    final Method associate;
    final Method addIssues;
    final Method disassociate;
    final Method removeEpic;

    State(Object epicService, Method associate, Method addIssues, Method disassociate, Method removeEpic) {
      this.epicService = epicService;
      this.associate = associate;
      this.addIssues = addIssues;
      this.disassociate = disassociate;
      this.removeEpic = removeEpic;
    }

    /**
     * For each operation, at most one of the two Method fields is set, because the second name is
     * tried only when the first is missing. Failures are logged only when both forms are missing,
     * and then with both exceptions, so a service offering just the ApplicationUser form logs
     * nothing. The result is null unless each operation found a form.
     */
    static State resolve(Object epicService, Effect<InvocationTargetException> log) {
      Method associate = null;
      Method addIssues = null;
      try {
        associate = GreenHopperHacks.getMethod(epicService, "associateIssuesWithEpic",
          User.class, Issue.class, Set.class);
      } catch (InvocationTargetException e1) {
        try {
          addIssues = GreenHopperHacks.getMethod(epicService, "addIssuesToEpic",
            ApplicationUser.class, Issue.class, Set.class);
        } catch (InvocationTargetException e2) {
          log.apply(e1);
          log.apply(e2);
        }
      }
      Method disassociate = null;
      Method removeEpic = null;
      try {
        disassociate = GreenHopperHacks.getMethod(epicService, "disassociateEpicFromIssues",
          User.class, Set.class);
      } catch (InvocationTargetException e1) {
        try {
          removeEpic = GreenHopperHacks.getMethod(epicService, "removeEpicFromIssues",
            ApplicationUser.class, Set.class);
        } catch (InvocationTargetException e2) {
          log.apply(e1);
          log.apply(e2);
        }
      }
      if ((associate == null && addIssues == null) || (disassociate == null && removeEpic == null))
        return null;
      return new State(epicService, associate, addIssues, disassociate, removeEpic);
    }

    /**
     * The assert marks a branch that resolve rules out, since it never builds a State in which
     * both methods of an operation are null.
     */
    Object addIssuesToEpic(User user, Issue epic, Set<Issue> issues) throws InvocationTargetException, IllegalAccessException {
      if (associate != null) {
        return associate.invoke(epicService, user, epic, issues);
      } else if (addIssues != null) {
        // Only the user argument is converted for the ApplicationUser form; epic and issues pass
        // through unchanged.
        return addIssues.invoke(epicService, ApplicationUsers.from(user), epic, issues);
      } else {
        assert false;
        return null;
      }
    }

    Object removeEpicFromIssues(User user, Set<Issue> issues) throws InvocationTargetException, IllegalAccessException {
      if (disassociate != null) {
        return disassociate.invoke(epicService, user, issues);
      } else if (removeEpic != null) {
        return removeEpic.invoke(epicService, ApplicationUsers.from(user), issues);
      } else {
        assert false;
        return null;
      }
    }
  }
}
