/*
 * Exposes the agile plugin's issue type service through reflection to find the epic issue type.
 * The service object and its method are located once in doResolve, and getEpicIssueType invokes
 * them under the instance lock. Any failure is logged and turned into null.
 */
package com.almworks.jira.structure.agile;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps GreenHopper's IssueTypeService
 */
class IssueTypeServiceWrapper extends GhServiceWrapper<IssueTypeServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(IssueTypeServiceWrapper.class);

  @Override
  protected State doResolve() {
    // Resolution fails, returning null, when either the service object or its no-argument epic
    // method cannot be found.
    Object issueTypeService = getServiceFromListener("issueTypeService");
    if (issueTypeService != null) {
      Method getOrCreateEpicIssueType = getMethod(issueTypeService, "getOrCreateEpicIssueType");
      if (getOrCreateEpicIssueType != null)
        return new State(issueTypeService, getOrCreateEpicIssueType);
    }
    return null;
  }

  public synchronized IssueType getEpicIssueType() {
    State s = resolve();
    if (s == null)
      return null;
    try {
      // Calls the method reflectively with no arguments; a result of any type other than IssueType
      // is logged and treated as absent.
      Object issueType = s.getOrCreateEpicIssueType.invoke(s.issueTypeService);
      if (issueType instanceof IssueType)
        return (IssueType) issueType;
      logger.warn("Unexpected return value of IssueTypeService.getOrCreateEpicIssueType(): " + issueType);
    } catch (InvocationTargetException e) {
      // InvocationTargetException only wraps the service's own failure, so its cause is logged to
      // show the real error.
      logger.warn("Error calling IssueTypeService", e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling IssueTypeService", e);
    } catch (LinkageError e) {
      logger.warn("Error calling IssueTypeService", e);
    }
    return null;
  }

  /**
   * Holds the service instance together with the method to call on it, so the two are always used
   * as a pair.
   */
  static final class State {
    final Object issueTypeService;
    final Method getOrCreateEpicIssueType;

    State(Object issueTypeService, Method getOrCreateEpicIssueType) {
      this.issueTypeService = issueTypeService;
      this.getOrCreateEpicIssueType = getOrCreateEpicIssueType;
    }
  }
}
