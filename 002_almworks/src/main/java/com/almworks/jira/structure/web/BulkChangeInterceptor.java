/*
 * Swaps session state around a single pass down the filter chain when the session holds a
 * StructureBulkEditBean, and undoes it in a finally block. Before the chain it may wrap the
 * response to reroute redirects, saves the current navigator search attribute and substitutes the
 * bean's own search request. After the chain, even if it threw, it reinstates the bean if another
 * has taken its place and restores the saved search. Both phases send any Throwable to
 * handleThrowable, so a failure here never blocks the request.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.web.actions.StructureBulkEditBean;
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
 * This servlet filter lets JIRA's Bulk Change wizard run on a Structure bulk edit bean: it puts the bean's
 * search request into the session, redirects the issue navigator to the bean's home URL, and keeps the
 * Structure bean in the session if the wizard replaces it.
 */
public class BulkChangeInterceptor extends AbstractStructureServletFilter {
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpSession session = null;
    StructureBulkEditBean structureBean = null;
    Object oldSearch = null;
    // The restore step runs only if the substitution really happened; an exception before
    // setAttribute leaves the original attribute untouched.
    boolean searchReplaced = false;
    try {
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
            // A new search request is created and stored back in the bean, so the navigator
            // attribute is never null and later requests reuse the same object.
            beanSearch = new SearchRequest();
            structureBean.setSearchRequest(beanSearch);
          }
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
        // A non-null structureBean implies the session was non-null, so session is safe to use
        // here.
        if (structureBean != null) {
          // the wizard replaced our bean: carry over the selected issues and put ours back
          BulkEditBean newBean = getBulkEditBean(session, BulkEditBean.class);
          // The comparison is by identity. If the wizard swapped in a plain BulkEditBean holding 5
          // selected issues, those 5 are copied into ours and ours goes back into the session. If
          // the attribute is unchanged or removed, nothing is copied.
          if (newBean != structureBean && newBean != null) {
            List<Issue> issues = newBean.getSelectedIssues();
            structureBean.initSelectedIssues(issues);
            structureBean.setIssuesInUse(issues);
            session.setAttribute("jira.bulkeditbean", structureBean);
          }
          if (searchReplaced) {
            // oldSearch may be null; by the servlet API, setting a null attribute removes it,
            // which matches the state before the request.
            session.setAttribute("jira.issue.navigator.search.request", oldSearch);
          }
        }
      } catch (Throwable t) {
        handleThrowable(t);
      }
    }
  }

  @Nullable
  private <B extends BulkEditBean> B getBulkEditBean(HttpSession session, Class<B> beanClass) {
    Object bean = session.getAttribute("jira.bulkeditbean");
    if (beanClass.isInstance(bean))
      //noinspection unchecked
      return (B) bean;
    else
      return null;
  }

  private HttpServletResponse wrapResponse(HttpServletResponse response, final String homeUrl) {
    return new HttpServletResponseWrapper(response) {
      @Override
      public void sendRedirect(String location) throws IOException {
        // This is a substring test, so any redirect whose location contains the navigator path,
        // with or without a query string, goes to homeUrl; other redirects pass unchanged.
        if (location.contains("/secure/IssueNavigator.jspa"))
          location = homeUrl;
        super.sendRedirect(location);
      }
    };
  }

}
