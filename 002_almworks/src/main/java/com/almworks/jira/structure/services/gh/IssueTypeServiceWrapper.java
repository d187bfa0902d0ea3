/*
 * Reaches GreenHopper's issue type service by reflection to get the epic issue type. doResolve
 * finds the service object and its no-argument getOrCreateEpicIssueType method, and the base
 * class's resolve() hands that pair back as a State or null. getEpicIssueType invokes the method
 * and checks that the result really is an IssueType.
 */
package com.almworks.jira.structure.services.gh;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IssueTypeServiceWrapper extends GhServiceWrapper<IssueTypeServiceWrapper.State> {
  private final static Logger logger = LoggerFactory.getLogger(IssueTypeServiceWrapper.class);

  @Override
  protected State doResolve() {
    // If either the service or the method cannot be found, this yields null, so getEpicIssueType
    // returns null.
    Object issueTypeService = getServiceFromListener("issueTypeService");
    if (issueTypeService != null) {
      Method getOrCreateEpicIssueType = getMethod(issueTypeService, "getOrCreateEpicIssueType");
      if (getOrCreateEpicIssueType != null) {
        return new State(issueTypeService, getOrCreateEpicIssueType);
      }
    }
    return null;
  }

  /**
   * Every failure mode (unresolved service, wrong return type, exception or linkage error) is
   * logged and answered with null, never thrown.
   */
  public synchronized IssueType getEpicIssueType() {
    State s = resolve();
    if (s == null)
      return null;
    try {
      Object issueType = s.getOrCreateEpicIssueType.invoke(s.issueTypeService);
      if (issueType instanceof IssueType) {
        return (IssueType) issueType;
      } else {
        logger.warn("Unexpected return value of IssueTypeService.getOrCreateEpicIssueType(): " + issueType);
      }
    } catch (InvocationTargetException e) {
      // Reflection wraps the service's own exception, so the cause is logged instead of the
      // wrapper.
      logger.warn("Error calling IssueTypeService", e.getCause());
    } catch (Exception e) {
      logger.warn("Error calling IssueTypeService", e);
    } catch (LinkageError e) {
      logger.warn("Error calling IssueTypeService", e);
    }
    return null;
  }

  static final class State {
    final Object issueTypeService;
    final Method getOrCreateEpicIssueType;

    State(Object issueTypeService, Method getOrCreateEpicIssueType) {
      this.issueTypeService = issueTypeService;
      this.getOrCreateEpicIssueType= getOrCreateEpicIssueType;
    }
  }
}
