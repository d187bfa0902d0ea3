/*
 * Sets or clears the epic of a set of issues by calling the agile plugin's epic service through
 * reflection, then reports the touched issues to the event bridge. doResolve takes the service
 * from the event listener. For both adding and removing, State.resolve picks whichever of two
 * signatures the service offers: one taking a directory User, the other an ApplicationUser. The
 * wrapper passes itself to State.resolve as the Effect that logs lookup failures through
 * logResolutionProblem. setEpic is synchronized because resolve requires the wrapper's monitor.
 */
package com.almworks.jira.structure.agile;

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

public class EpicServiceWrapper extends GhServiceWrapper<EpicServiceWrapper.State>
  implements Effect<InvocationTargetException>
{
  private static final Logger logger = LoggerFactory.getLogger(EpicServiceWrapper.class);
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

  /**
   * A null epic means the issues lose their epic. Returns true only when the service returned an
   * outcome whose isValid() is Boolean.TRUE; an unresolved service, a null outcome or any thrown
   * error gives false.
   */
  public synchronized boolean setEpic(ApplicationUser user, Issue epic, Set<Issue> issues) {
    final State state = resolve();
    if (state == null)
      return false;
    try {
      Object outcome;
      if (epic != null)
        outcome = state.addIssuesToEpic(user, epic, issues);
      else
        outcome = state.removeEpicFromIssues(user, issues);
      return outcome != null && Boolean.TRUE.equals(CommonHacks.callMethod(outcome, "isValid"));
    } catch (InvocationTargetException e) {
      logger.warn("Error calling EpicService", e.getCause());
    } catch (Exception | LinkageError e) {
      logger.warn("Error calling EpicService", e);
    } finally {
      // Runs whether the call succeeded, returned an invalid outcome or threw, so listeners
      // refresh the epic and every issue; it is skipped only when the service did not resolve.
      reportChanges(epic, issues);
    }
    return false;
  }

  private void reportChanges(Issue epic, Set<Issue> issues) {
    final LongArray issueIds = new LongArray();
    // Null issues and issues with a null id are left out; for example epic 10 with issues {11,
    // null} reports ids [10, 11].
    if (epic != null && epic.getId() != null)
      issueIds.add(epic.getId());
    if (issues != null) {
      for (Issue issue : issues) {
        if (issue != null && issue.getId() != null)
          issueIds.add(issue.getId());
      }
    }
    myEventBridge.reportChanges(issueIds, JiraChangeType.GH_EPIC_UPDATED);
  }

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
        // The User-based signature is tried first and the ApplicationUser one only when it is
        // absent; both errors are logged only when neither exists.
        associate = GreenHopperHacks.getMethod(epicService, "associateIssuesWithEpic", User.class, Issue.class, Set.class);
      } catch (InvocationTargetException associateError) {
        try {
          addIssues = GreenHopperHacks.getMethod(epicService, "addIssuesToEpic", ApplicationUser.class, Issue.class, Set.class);
        } catch (InvocationTargetException addIssuesError) {
          log.apply(associateError);
          log.apply(addIssuesError);
        }
      }
      Method disassociate = null;
      Method removeEpic = null;
      try {
        disassociate = GreenHopperHacks.getMethod(epicService, "disassociateEpicFromIssues", User.class, Set.class);
      } catch (InvocationTargetException disassociateError) {
        try {
          removeEpic = GreenHopperHacks.getMethod(epicService, "removeEpicFromIssues", ApplicationUser.class, Set.class);
        } catch (InvocationTargetException removeEpicError) {
          log.apply(disassociateError);
          log.apply(removeEpicError);
        }
      }
      // Adding and removing each need one variant; for example, if associate is found but neither
      // remove variant exists, the result is null and the wrapper stays unresolved.
      if ((associate == null && addIssues == null) || (disassociate == null && removeEpic == null))
        return null;
      return new State(epicService, associate, addIssues, disassociate, removeEpic);
    }

    Object addIssuesToEpic(ApplicationUser user, Issue epic, Set<Issue> issues) throws InvocationTargetException, IllegalAccessException {
      if (associate != null)
        return associate.invoke(epicService, JiraUsers.toDirectoryUser(user), epic, issues);
      else if (addIssues != null)
        return addIssues.invoke(epicService, user, epic, issues);
      else {
        assert false;
        return null;
      }
    }

    Object removeEpicFromIssues(ApplicationUser user, Set<Issue> issues) throws InvocationTargetException, IllegalAccessException {
      if (disassociate != null)
        return disassociate.invoke(epicService, JiraUsers.toDirectoryUser(user), issues);
      else if (removeEpic != null)
        return removeEpic.invoke(epicService, user, issues);
      else {
        assert false;
        return null;
      }
    }
  }
}
