/*
 * After the filter chain finishes successfully, checks the request parameters. When they describe
 * a single-field edit of the Epic Link field on a positive issue id, it reports an ISSUE_UPDATED
 * change for that issue to the event bridge.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports an issue update when the Epic Link field has been edited directly via single field edit.
 */
public class EpicLinkSingleFieldEditInterceptor extends AbstractStructureServletFilter {
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final IssueEventBridge myIssueEventBridge;

  public EpicLinkSingleFieldEditInterceptor(IssueEventBridge issueEventBridge,
    GreenHopperIntegration greenHopperIntegration)
  {
    myIssueEventBridge = issueEventBridge;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  @Override
  protected void doAfter(HttpServletRequest request, HttpServletResponse response, boolean chainSuccess) {
    if (!chainSuccess)
      return;
    String epicLinkFieldId = myGreenHopperIntegration.getEpicLinkFieldId();
    // The -1 default is used when issueId gives no value, and the id > 0 test below rejects it.
    long id = Util.lv(request.getParameter("issueId"), -1L);
    // All four conditions must hold: an Epic Link field id exists, the request is a single-field
    // edit, the forced field is exactly that field id, and the issue id is positive.
    if (epicLinkFieldId != null && "true".equals(request.getParameter("singleFieldEdit")) &&
      epicLinkFieldId.equals(request.getParameter("fieldsToForcePresent")) && id > 0)
    {
      myIssueEventBridge.reportEvent(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, id, null));
    }
  }
}
