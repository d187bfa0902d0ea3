/*
 * Sets or clears the epic of a set of issues by calling the agile epic service through reflection,
 * supporting two signatures: one taking a directory User and one taking an ApplicationUser.
 * State.resolve picks whichever variant exists for adding and for removing, and resolution fails
 * unless one of each is found. setEpic calls the chosen method and judges the outcome by its
 * isValid result. After any attempt on a resolved state, it reports a GH_EPIC_UPDATED change for
 * the epic and issues to the event bridge. The wrapper also serves as the Effect that logs failed
 * method lookups during resolution.
 */
package com.almworks.jira.structure.integration.agile;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fugue.Effect;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpicServiceWrapper extends GhServiceWrapper<EpicServiceWrapper.State> implements Effect<InvocationTargetException> {
  private static final Logger logger = LoggerFactory.getLogger(EpicServiceWrapper.class);
  /**
   * Receives the change report after every setEpic attempt that got past resolution.
   */
  private final IssueEventBridge myEventBridge;

  protected EpicServiceWrapper(IssueEventBridge eventBridge) {
    myEventBridge = eventBridge;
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

  public synchronized boolean setEpic(ApplicationUser user, Issue epic, Set<Issue> issues) {
    State s = resolve();
    if (s == null) return false;

    try {
      Object outcome;
      // A null epic means removal: the issues lose their epic instead of getting one.
      if (epic != null)
        outcome = s.addIssuesToEpic(user, epic, issues);
      else
        outcome = s.removeEpicFromIssues(user, issues);
      // The outcome's isValid is read reflectively; anything but Boolean.TRUE counts as failure.
      return outcome != null && Boolean.TRUE.equals(CommonHacks.callMethod(outcome, "isValid"));
    } catch (InvocationTargetException e) {
      logger.warn("Error calling EpicService", e.getCause());
      return false;
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling EpicService", e);
      return false;
    } finally {
      // Runs even when the call threw or returned an invalid outcome, so listeners hear of a
      // possible change on failure too; it does not run when resolve returned null.
      reportChanges(epic, issues);
    }
  }

  /**
   * Collects the non-null ids of the epic and issues; e.g. epic 10 with issue 11 and one issue
   * lacking an id reports [10, 11]. A null issue set still reports the epic's id.
   */
  private void reportChanges(Issue epic, Set<Issue> issues) {
    LongArray issueIds = new LongArray();
    if (epic != null && epic.getId() != null) {
      issueIds.add(epic.getId());
    }
    if (issues != null) {
      for (Issue issue : issues) {
        if (issue != null && issue.getId() != null) {
          issueIds.add(issue.getId());
        }
      }
    }
    myEventBridge.reportChanges(issueIds, JiraChangeType.GH_EPIC_UPDATED);
  }

  /**
   * Holds the service and at most one method per operation: the User-based variant is tried first,
   * and the ApplicationUser variant is looked up only when it is missing.
   */
  protected static class State {
    final Object epicService;

    final Method associate;
    final Method addIssues;
    final Method disassociate;
    final Method removeEpic;

    public State(Object epicService, Method associate, Method addIssues, Method disassociate, Method removeEpic) {
      this.epicService = epicService;
      this.associate = associate;
      this.addIssues = addIssues;
      this.disassociate = disassociate;
      this.removeEpic = removeEpic;
    }

    static State resolve(Object epicService, Effect<InvocationTargetException> log) {
      Method associate = null;
      Method addIssues = null;
      try {
        // The ApplicationUser variant is tried only if this lookup fails, so at most one of
        // associate and addIssues is set.
        associate = GreenHopperHacks.getMethod(epicService, "associateIssuesWithEpic", User.class, Issue.class, Set.class);
      } catch (InvocationTargetException e1) {
        try {
          addIssues = GreenHopperHacks.getMethod(epicService, "addIssuesToEpic", ApplicationUser.class, Issue.class, Set.class);
        } catch (InvocationTargetException e2) {
          log.apply(e1);
          log.apply(e2);
        }
      }

      Method disassociate = null;
      Method removeEpic = null;
      try {
        disassociate = GreenHopperHacks.getMethod(epicService, "disassociateEpicFromIssues", User.class, Set.class);
      } catch (InvocationTargetException e1) {
        try {
          removeEpic = GreenHopperHacks.getMethod(epicService, "removeEpicFromIssues", ApplicationUser.class, Set.class);
        } catch (InvocationTargetException e2) {
          log.apply(e1);
          log.apply(e2);
        }
      }

      // Both operations must be available; e.g. finding associate but neither removal method gives
      // null, and the wrapper counts as unresolved.
      if ((associate == null && addIssues == null) || (disassociate == null && removeEpic == null))
        return null;

      return new State(epicService, associate, addIssues, disassociate, removeEpic);
    }

    Object addIssuesToEpic(ApplicationUser user, Issue epic, Set<Issue> issues) throws InvocationTargetException, IllegalAccessException {
      if (associate != null)
        return associate.invoke(epicService, JiraUsers.toDirectoryUser(user), epic, issues);
      if (addIssues != null)
        return addIssues.invoke(epicService, user, epic, issues);
      // Unreachable for a State built by resolve, which rejects states lacking both methods.
      assert false;
      return null;
    }

    Object removeEpicFromIssues(ApplicationUser user, Set<Issue> issues) throws InvocationTargetException, IllegalAccessException {
      if (disassociate != null)
        return disassociate.invoke(epicService, JiraUsers.toDirectoryUser(user), issues);
      if (removeEpic != null)
        return removeEpic.invoke(epicService, user, issues);
      assert false;
      return null;
    }
  }
}
