/*
 * Lets matching requests run, then reports the ids of the issues they touched to the event bridge,
 * with a change type chosen from the URI. Rank, subtask reorder and vote/watch requests take their
 * ids from the "id" and "issueKeys" parameters before the chain runs. Epic add/remove PUT requests
 * have their body wrapped, and its "issueKeys" JSON array is read afterwards. Any other request
 * still passes through and reports an empty list as UNKNOWN_CHANGE.
 */
package com.almworks.jira.structure.web;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.servlet.CapturingRequestWrapper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class intercepts requests that change issues (ranking, subtask reordering, voting/watching,
 * adding issues to or removing them from epics) and reports the affected issues to the {@link IssueEventBridge}.
 */
public class IssueChangeInterceptor extends AbstractStructureServletFilter {
  private static final Logger logger = LoggerFactory.getLogger(IssueChangeInterceptor.class);
  private final IssueEventBridge myEventBridge;
  private final IssueManager myIssueManager;

  public IssueChangeInterceptor(IssueEventBridge eventBridge, IssueManager issueManager) {
    myEventBridge = eventBridge;
    myIssueManager = issueManager;
  }

  @Override
  public String toString() {
    return "IssueChangeInterceptor";
  }

  @Override
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    ServletRequest req = request;
    LongArray ids = null;
    JiraChangeType changeType = null;
    boolean preparationSuccessful = false;
    boolean jsonSniffed = false;
    // Any failure here goes to handleThrowable and leaves preparationSuccessful false, so the
    // request still runs but nothing is reported afterwards.
    try {
      ids = new LongArray();
      changeType = JiraChangeType.UNKNOWN_CHANGE;
      String uri = request.getRequestURI();
      String method = request.getMethod();
      if (uri.endsWith("Rank.jspa")) {
        changeType = JiraChangeType.GH_RANK_UPDATED;
        addId(req, ids);
        addKeys(req, ids);
      } else if (uri.endsWith("MoveIssueLink.jspa")) {
        changeType = JiraChangeType.SUBTASKS_REORDERED;
        addId(req, ids);
        addKeys(req, ids);
      } else if (uri.endsWith("VoteOrWatchIssue.jspa")) {
        changeType = JiraChangeType.ISSUE_UPDATED;
        addId(req, ids);
        addKeys(req, ids);
      } else if ("PUT".equals(method) && uri.contains("/rest/greenhopper/1.0/epics/") && (uri.endsWith("/add") || uri.endsWith("/remove"))) {
        // issue keys are in the JSON body, so capture it for reading after the chain
        changeType = JiraChangeType.ISSUE_UPDATED;
        req = new CapturingRequestWrapper(request, 100 * 1024);
        jsonSniffed = true;
      }
      preparationSuccessful = true;
    } catch (Throwable t) {
      handleThrowable(t);
    }

    try {
      // The report runs in finally, so it happens whether the chain completes or throws. A
      // reporting failure is caught on its own and cannot mask the chain's exception.
      chain.doFilter(req, response);
    } finally {
      if (preparationSuccessful) {
        try {
          // For epic requests the id list is empty until here, because the keys are only read from
          // the wrapped body after the chain.
          if (jsonSniffed)
            addKeysFromJson((CapturingRequestWrapper)req, ids);
          myEventBridge.reportChanges(ids, changeType);
        } catch (Throwable t) {
          handleThrowable(t);
        }
      }
    }
  }

  private void addId(ServletRequest request, LongArray ids) {
    // Only positive ids are kept, and the -1 default covers a request with no usable value.
    long id = Util.lv(request.getParameter("id"), -1);
    if (id > 0)
      ids.add(id);
  }

  private void addKeys(ServletRequest request, LongArray ids) {
    String keys = request.getParameter("issueKeys");
    if (keys != null && keys.length() > 0) {
      // "ABC-1, ABC-2," splits into "ABC-1" and " ABC-2", which addIssueByKey trims, and split
      // drops the trailing empty part.
      for (String key : keys.split(",")) {
        addIssueByKey(key, ids);
      }
    }
  }

  private void addIssueByKey(String key, LongArray ids) {
    if (key == null) return;
    key = key.trim();
    if (key.isEmpty()) return;
    Issue issue = null;
    // A lookup failure is logged and only that key is skipped, so the remaining keys are still
    // added. A null issue is skipped the same way.
    try {
      issue = myIssueManager.getIssueObject(key);
    } catch (Exception e) {
      logger.warn(this + ": cannot access issue by key [" + key + "]: " + e);
    }
    if (issue != null) {
      Long id = issue.getId();
      if (id != null)
        ids.add(id);
    }
  }

  // reads the "issueKeys" array from the captured JSON request body
  private void addKeysFromJson(CapturingRequestWrapper wrapper, LongArray ids) {
    // A body that is not valid JSON adds no ids and is logged only at debug level. A null entry
    // from optString is skipped by addIssueByKey.
    try {
      String content = wrapper.getString();
      JSONObject json = new JSONObject(content);
      JSONArray issueKeys = json.optJSONArray("issueKeys");
      if (issueKeys != null) {
        int n = issueKeys.length();
        for (int i = 0; i < n; i++) {
          addIssueByKey(issueKeys.optString(i, null), ids);
        }
      }
    } catch (IOException e) {
      logger.warn(this + ": cannot read request content", e);
    } catch (JSONException e) {
      logger.debug(this + ": cannot parse JSON", e);
    }
  }
}
