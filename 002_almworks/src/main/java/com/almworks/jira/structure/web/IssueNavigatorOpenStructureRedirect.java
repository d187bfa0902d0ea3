/*
 * Answers every request it filters with a redirect to the structure board and never passes the
 * request down the chain. The target comes from the request URI first, then the jqlQuery
 * parameter, and otherwise falls back to the plain board URL. The JIRA base URL is put in front of
 * the target.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.http.JiraUrl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssueNavigatorOpenStructureRedirect extends AbstractStructureServletFilter {
  private static final String PREFIX = "/sr/com.almworks.jira.structure:srv-open-in-structure/";
  private static final String STRUCTURE_BOARD = "/secure/StructureBoard.jspa";

  @Override
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    String url = getRedirectUrl(request);
    if (url == null)
      url = getStructureBoardUrl();
    String baseUrl = JiraUrl.constructBaseUrl(request);
    response.sendRedirect(baseUrl + url);
  }

  private String getStructureBoardUrl() {
    return STRUCTURE_BOARD;
  }

  private String getRedirectUrl(HttpServletRequest request) {
    String uri = request.getRequestURI();
    int index = uri.indexOf(PREFIX);
    if (index < 0) {
      return null;
    }
    String s = uri.substring(index + PREFIX.length());
    index = s.indexOf('/');
    if (index >= 0) {
      // For a path ending ".../srv-open-in-structure/10010/x", the filter id 10010 gives
      // "?q=filter:10010". A segment that yields the Long.MIN_VALUE default falls through to
      // jqlQuery, as does a path with no further slash.
      long filterId = Util.lv(s.substring(0, index), Long.MIN_VALUE);
      if (filterId != Long.MIN_VALUE) {
        return getStructureBoardWithFilterUrl(filterId);
      }
    }
    String jqlQuery = request.getParameter("jqlQuery");
    if (jqlQuery != null) {
      return getStructureBoardWithJQLQuery(jqlQuery);
    }
    return null;
  }

  private String getStructureBoardWithJQLQuery(String query) {
    // A blank query becomes the encoded "*" search, while any other query gets "jql:" in front
    // before encoding.
    if (query.trim().isEmpty()) {
      return STRUCTURE_BOARD + "?q=" + Util.encodeURL("*");
    }
    return STRUCTURE_BOARD + "?q=" + Util.encodeURL("jql:" + query);
  }

  private String getStructureBoardWithFilterUrl(long filterId) {
    return STRUCTURE_BOARD + "?q=filter:" + filterId;
  }
}
