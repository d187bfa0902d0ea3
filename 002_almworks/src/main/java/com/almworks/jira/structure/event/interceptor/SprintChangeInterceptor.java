/*
 * Servlet filter that reports the sprints touched by a request to the item tracker as changed
 * items. Before passing the request down the chain, it takes a sprint id from the
 * "/sprint/<digits>" part of the URI. When the URI contains "swap", it wraps the request so the
 * body is captured, and after the chain it reads a second sprint id from that JSON body. The
 * collected identities are recorded whether the chain completes or throws, and a thrown error is
 * rethrown afterwards. Each preparation, extraction and recording step sits in its own try block,
 * and its failures go to handleThrowable.
 */
package com.almworks.jira.structure.event.interceptor;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.almworks.jira.structure.util.servlet.CapturingRequestWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SprintChangeInterceptor extends AbstractStructureServletFilter {
  private static final Logger logger = LoggerFactory.getLogger(SprintChangeInterceptor.class);

  /**
   * Payload keys tried in this order for the swap partner; the first key holding a Number wins.
   */
  private static final List<String> OTHER_SPRINT_ID_KEYS = Arrays.asList("otherSprintId", "sprintToSwapWith");
  /**
   * find() uses the first match anywhere in the URI, so ".../sprint/42/swap" yields group "42".
   */
  private static final Pattern SPRINT_ID = Pattern.compile("/sprint/([0-9]+)");

  private final ItemTracker myItemTracker;

  public SprintChangeInterceptor(ItemTracker itemTracker) {
    myItemTracker = itemTracker;
  }

  @Override
  protected void doHttpFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
    ServletRequest request = req;
    // Set only once preparation has finished; it guards the later casts, because if building the
    // wrapper threw, swap is already true while request is still the raw request.
    boolean prepareSuccess = false;
    List<ItemIdentity> items = null;
    boolean swap = false;
    try {
      String uri = req.getRequestURI();
      // Room for at most two identities: one sprint from the URI and one from the payload.
      items = new ArrayList<ItemIdentity>(2);
      addSprintToItems(uri, items);
      swap = uri.contains("swap");
      if (swap) {
        // Wrapping has to happen before chain.doFilter so the body read downstream is captured and
        // can be read again here once the chain returns.
        request = new CapturingRequestWrapper(req, 128, 1024);
      }
      prepareSuccess = true;
    } catch (Throwable e) {
      handleThrowable(e);
    }

    try {
      chain.doFilter(request, resp);
    } catch (Throwable e) {
      // Even when the chain fails, the partner sprint is still collected and everything is
      // recorded before the original error is rethrown.
      if (prepareSuccess) {
        try {
          if (swap) {
            CapturingRequestWrapper requestWrapper = (CapturingRequestWrapper) request;
            addOtherSprintToItems(requestWrapper.getString(), items);
          }
        } catch (Throwable e2) {
          handleThrowable(e2);
        }
      }

      try {
        myItemTracker.recordChanges(items);
      } catch (Throwable e2) {
        handleThrowable(e2);
      }
      throw e;
    }
    try {
      // Same extraction as the failure path, reached only when the chain completed normally.
      if (prepareSuccess && swap) {
        CapturingRequestWrapper requestWrapper = (CapturingRequestWrapper) request;
        addOtherSprintToItems(requestWrapper.getString(), items);
      }
    } catch (Throwable e) {
      handleThrowable(e);
    }
    try {
      myItemTracker.recordChanges(items);
    } catch (Throwable e) {
      handleThrowable(e);
    }
  }

  /**
   * Parses the captured body as JSON and adds one sprint for the first listed key holding a
   * Number, truncated to long; for example {"sprintToSwapWith": 7} adds sprint 7.
   */
  private void addOtherSprintToItems(String json, List<ItemIdentity> items) {
    Map<String, Object> payload = StructureUtil.fromJson(json);
    for (String key : OTHER_SPRINT_ID_KEYS) {
      Object otherSprintId = payload.get(key);
      // Values that are not Numbers, such as the string "7", are skipped and the next key is
      // tried.
      if (otherSprintId != null && (otherSprintId instanceof Number)) {
        long sprintId = ((Number) otherSprintId).longValue();
        items.add(ItemIdentity.longId("com.almworks.jira.structure:type-sprint", sprintId));
        // Returning here adds only one partner sprint even when both keys are present, and it
        // skips the warning below.
        return;
      }
    }
    logger.warn("can't extract other sprint id from request payload");
  }

  /**
   * A URI with no "/sprint/<digits>" part adds nothing and logs nothing; a digit run too long for
   * a long fails to parse and is only logged.
   */
  private void addSprintToItems(String requestURI, List<ItemIdentity> items) {
    Matcher matcher = SPRINT_ID.matcher(requestURI);
    if (matcher.find()) {
      String sprintIdText = matcher.group(1);
      try {
        long id = Long.parseLong(sprintIdText);
        items.add(ItemIdentity.longId("com.almworks.jira.structure:type-sprint", id));
      } catch (NumberFormatException e) {
        logger.warn("can't extract sprint id from URI");
      }
    }
  }
}
