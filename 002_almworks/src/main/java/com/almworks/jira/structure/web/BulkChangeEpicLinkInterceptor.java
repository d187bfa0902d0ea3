/*
 * Servlet filter around JIRA's bulk change wizard that emits issue-updated events when a batch
 * edit touches the epic link field. It reads the bulk edit bean from an existing session, lets the
 * request run down the chain, and then checks whether that bean's actions are keyed by the epic
 * link field id. If they are, it reports one IssueChangeEvent per selected issue through the event
 * bridge. Failures before or after the chain go to handleThrowable, so the request itself always
 * proceeds.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.BulkEditBean;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * This servlet filter instruments JIRA's Bulk Change wizard to report that issues were modified
 * if their epic link was updated in it.
 */
public class BulkChangeEpicLinkInterceptor extends AbstractStructureServletFilter {
  private final GreenHopperIntegration myAgileIntegration;
  private final IssueEventBridge myEventBridge;

  public BulkChangeEpicLinkInterceptor(GreenHopperIntegration agileIntegration, IssueEventBridge eventBridge) {
    myAgileIntegration = agileIntegration;
    myEventBridge = eventBridge;
  }

  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    final String epicLinkFieldId = myAgileIntegration.getEpicLinkFieldId();
    // Null means the agile integration has no epic link field, and the filter is then a plain
    // pass-through.
    if (epicLinkFieldId == null) {
      // no epic link field - nothing to watch for
      chain.doFilter(request, response);
      return;
    }

    BulkEditBean currentBean = null;

    try {
      // Passing false avoids creating a session for requests that have none; with no session no
      // bean is found and no events follow.
      HttpSession session = request.getSession(false);
      if (session != null) {
        // The bean is taken before the chain runs, so the check afterwards uses the instance that
        // was in the session when the request arrived, even if the attribute changes during
        // processing.
        currentBean = getBulkEditBean(session, BulkEditBean.class);
      }
    } catch (Throwable t) {
      // After a lookup failure currentBean stays null: the chain still runs but nothing is
      // reported.
      handleThrowable(t);
    }

    chain.doFilter(request, response);

    try {
      if (currentBean != null && currentBean.getActions() != null && currentBean.getActions().containsKey(epicLinkFieldId)) {
        // user just edited epic link for this batch of selected issues - report change
        for (Issue issue : currentBean.getSelectedIssues())
          myEventBridge.reportEvent(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, issue.getId()));
      }
    } catch (Throwable t) {
      handleThrowable(t);
    }
  }

  @Nullable
  private <B extends BulkEditBean> B getBulkEditBean(HttpSession session, Class<B> beanClass) {
    // The same session key is read by BulkChangeInterceptor. isInstance is false for null, so a
    // missing attribute or a bean of another class both give null.
    Object bean = session.getAttribute("jira.bulkeditbean");
    if (beanClass.isInstance(bean))
      //noinspection unchecked
      return (B) bean;
    else
      return null;
  }
}
