/*
 * Obtains GreenHopper's epic issue type by reflectively calling getOrCreateEpicIssueType on the
 * issueTypeService taken from the epic-link listener. doResolve finds the service and its
 * no-argument method and bundles them into a State. getEpicIssueType gets that State through the
 * inherited resolve() and invokes the method, logging failures and returning null.
 */
package com.almworks.structure.commons.agile;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IssueTypeServiceWrapper extends GhServiceWrapper<IssueTypeServiceWrapper.State> {
  private static final Logger logger = LoggerFactory.getLogger(IssueTypeServiceWrapper.class);

  @Override
  protected State doResolve() {
    Object issueTypeService = getServiceFromListener("issueTypeService");
    if (issueTypeService != null) {
      Method getOrCreateEpicIssueType = getMethod(issueTypeService, "getOrCreateEpicIssueType");
      // If either the service or the method is missing, doResolve returns null, and
      // getEpicIssueType then returns null.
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
      Object issueType = s.getOrCreateEpicIssueType.invoke(s.issueTypeService);
      // A result that is not an IssueType, null included, is logged and yields null instead of
      // causing a ClassCastException.
      if (issueType instanceof IssueType)
        return (IssueType) issueType;
      else
        logger.warn("Unexpected return value of IssueTypeService.getOrCreateEpicIssueType(): " + issueType);
    } catch (InvocationTargetException e) {
      // Logs the exception thrown inside the service method itself rather than its reflective
      // wrapper.
      logger.warn("Error calling IssueTypeService", e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling IssueTypeService", e);
    } catch (LinkageError e) {
      logger.warn("Error calling IssueTypeService", e);
    }
    return null;
  }

  /**
   * Keeps the service and its Method together, so the method is always invoked on the object it
   * was looked up from.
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
