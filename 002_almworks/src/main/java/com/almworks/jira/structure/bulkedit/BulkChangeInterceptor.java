/*
 * Intercepts requests made while the session holds a StructureBulkEditBean under
 * "jira.bulkeditbean", so that a JIRA bulk operation started from Structure keeps Structure's bean
 * and search. Before the chain runs, it swaps the session's issue navigator search for the bean's
 * search request. If the bean has a home URL, it also wraps the response so redirects go there.
 * After the chain, it copies the issues selected in any new bulk edit bean JIRA stored into the
 * Structure bean, puts that bean back and restores the old search. Failures in either phase go to
 * handleThrowable, and the chain still runs.
 */
package com.almworks.jira.structure.bulkedit;

import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.web.bean.BulkEditBean;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * The entire purpose of this filter is to intercept the bulk operation performed in JIRA bulk edit dialog and store the originally selected issues in the
 * Structure's bulk edit bean. See also {@link StructureBulkEditBean#getSelectedIssues()}
 */
public class BulkChangeInterceptor extends AbstractStructureServletFilter {
  @Override
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    // Declared outside the try so the finally block after the chain can still see what setup
    // managed to do.
    HttpSession session = null;
    StructureBulkEditBean structureBean = null;
    Object oldSearch = null;
    boolean searchReplaced = false;
    try {
      // Passing false means no session is created; without one the filter only passes the request
      // on.
      session = request.getSession(false);
      if (session != null) {
        structureBean = getBulkEditBean(session, StructureBulkEditBean.class);
        if (structureBean != null) {
          String homeUrl = structureBean.getHomeUrl();
          if (homeUrl != null && !homeUrl.isEmpty())
            response = wrapResponse(response, homeUrl);
          oldSearch = session.getAttribute("jira.issue.navigator.search.request");
          SearchRequest beanSearch = structureBean.getSearchRequest();
          if (beanSearch == null) {
            beanSearch = new SearchRequest();
            structureBean.setSearchRequest(beanSearch);
          }
          // The search stays swapped only while the chain runs; oldSearch, possibly null, is put
          // back afterwards, and setting null removes the attribute.
          session.setAttribute("jira.issue.navigator.search.request", beanSearch);
          searchReplaced = true;
        }
      }
    } catch (Throwable t) {
      handleThrowable(t);
    }

    try {
      chain.doFilter(request, response);
    } finally {
      try {
        if (structureBean != null) {
          // Reached only when structureBean was found, so session is non-null here.
          BulkEditBean newBean = getBulkEditBean(session, BulkEditBean.class);
          // Identity check: if the attribute still holds structureBean, JIRA did not replace the
          // bean and there is nothing to copy.
          if (newBean != structureBean && newBean != null) {
            List<Issue> issues = newBean.getSelectedIssues();
            structureBean.initSelectedIssues(issues);
            structureBean.setIssuesInUse(issues);
            session.setAttribute("jira.bulkeditbean", structureBean);
          }
          if (searchReplaced)
            session.setAttribute("jira.issue.navigator.search.request", oldSearch);
        }
      } catch (Throwable t) {
        handleThrowable(t);
      }
    }
  }

  @Nullable
  private <B extends BulkEditBean> B getBulkEditBean(HttpSession session, Class<B> beanClass) {
    Object bean = session.getAttribute("jira.bulkeditbean");
    // Returns null when the attribute is absent or holds a bean of another class, so the unchecked
    // cast is guarded.
    return beanClass.isInstance(bean) ? (B) bean : null;
  }

  private HttpServletResponse wrapResponse(HttpServletResponse response, final String homeUrl) {
    return new HttpServletResponseWrapper(response) {
      @Override
      public void sendRedirect(String location) throws IOException {
        // this is probably JIRA trying to redirect us to the search page after bulk op
        if (location.contains("/secure/IssueNavigator.jspa"))
          location = homeUrl;
        super.sendRedirect(location);
      }
    };
  }
}
