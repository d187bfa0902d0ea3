/*
 * Watches HTTP requests that create or delete Jira issue links, turns each into JiraChangeEvents,
 * and reports them to the IssueEventBridge after the request has gone through the rest of the
 * filter chain. doHttpFilter picks a parser by method, URI suffix and content type. Form posts and
 * REST DELETE are parsed before the chain runs. Multipart edit forms and JSON link creation have
 * their bodies held in a CapturingRequestWrapper and parsed after the chain. Issue ids come from
 * numeric values or key lookups through IssueManager, and link types from descriptions or names
 * through IssueLinkTypeManager.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.AbstractStructureServletFilter;
import com.almworks.jira.structure.web.CapturingRequestWrapper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueLinksInterceptor extends AbstractStructureServletFilter {
  private static final Logger logger = LoggerFactory.getLogger(IssueLinksInterceptor.class);

  /**
   * Captures the multipart boundary: 1 to 70 characters from the allowed set, the last one not a
   * space; the delimiter lines in the body are this value prefixed with "--".
   */
  private static final Pattern MULTIPART_FORM_DATA =
    Pattern.compile("multipart/form-data;\\s+boundary=([\\w\\.,:?'()/\\-+= ]{0,69}[\\w\\.,:?'()/\\-+=])", Pattern.CASE_INSENSITIVE);
  /**
   * Runs of CR and LF count as one break, so blank lines inside a multipart part disappear when it
   * is split into lines.
   */
  private static final Pattern CR_LF = Pattern.compile("[\\r\\n]+");
  private static final Pattern CONTENT_FORM_DATA = Pattern.compile("Content-Disposition:\\s+form-data;", Pattern.CASE_INSENSITIVE);
  private static final Pattern PARAM_NAME = Pattern.compile("name=\"([\\w\\-]+)\"");
  /**
   * Only these multipart field names, plus the epic link field id when one is configured, are kept
   * by extractMultipartParameters; every other field is dropped.
   */
  private static final Set<String> MULTIPART_PARAMS = ImmutableSet.of("id", "issuelinks", "issuelinks-linktype", "issuelinks-issues");
  /**
   * Matches "application/json" alone or followed by parameters such as a charset, but not a longer
   * type such as "application/jsonp".
   */
  private static final Pattern APPLICATION_JSON = Pattern.compile("^application/json(?:$|;)", Pattern.CASE_INSENSITIVE);

  private final IssueLinkTypeManager myTypeManager;
  private final IssueLinkManager myLinkManager;
  private final IssueManager myIssueManager;
  private final IssueEventBridge myEventBridge;
  private final GreenHopperIntegration myAgileIntegration;

  public IssueLinksInterceptor(IssueLinkTypeManager typeManager, IssueLinkManager linkManager, IssueManager issueManager,
                               IssueEventBridge eventBridge, GreenHopperIntegration ghIntegration)
  {
    myTypeManager = typeManager;
    myLinkManager = linkManager;
    myIssueManager = issueManager;
    myEventBridge = eventBridge;
    myAgileIntegration = ghIntegration;
  }

  @Override
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // req is swapped for a capturing wrapper when the body must be read after the chain; the
    // wrapper, not the original, is what the chain receives and what is read back afterwards.
    HttpServletRequest req = request;
    boolean multipartEditIssue = false;
    String partBoundary = null;
    boolean applicationJson = false;
    List<JiraChangeEvent> events = null;
    boolean processResponse = false;
    // Any failure in this phase leaves processResponse false, so no events are reported for this
    // request.
    try {
      String method = req.getMethod();

      String uri = req.getRequestURI();
      if ("POST".equals(method)) {
        Matcher matcher = MULTIPART_FORM_DATA.matcher(Util.nn(req.getContentType()));
        if (matcher.find()) { // capture the body, parse params after the request is processed
          // Only these two pages are parsed from multipart bodies; other multipart posts keep the
          // original request and produce no events.
          if (uri.endsWith("/EditIssue.jspa") || uri.endsWith("/CommentAssignIssue.jspa")) {
            multipartEditIssue = true;
            partBoundary = "--" + matcher.group(1);
            // The body is read back from this wrapper after the chain, and
            // extractEventsFromJspaMultipart also checks its overflow flag.
            req = new CapturingRequestWrapper(req, 2048, 100*1024);
          }
        } else if (uri.endsWith("LinkJiraIssue.jspa") || uri.endsWith("LinkExistingIssue.jspa")) {
          // The linked issues are taken from issueKeys, or from linkKey when issueKeys names no
          // issue.
          events = extractEventsFromJspaCreate(req, "id", "linkDesc", "issueKeys", "linkKey");
        } else if (uri.endsWith("DeleteLink.jspa")) {
          events = extractEventsFromJspaDelete(req);
        } else if (uri.endsWith("QuickEditIssue.jspa") || uri.endsWith("CommentAssignIssue.jspa")) {
          // A CommentAssignIssue post lands here only when it is not multipart, since the
          // multipart case is taken by the first branch.
          events = extractEventsFromJspaCreate(req, "id", "issuelinks-linktype", "issuelinks-issues");
        } else if (uri.endsWith("IssueAction.jspa")) {
          events = extractEventsFromJspaCreate(req, "issueId", "issuelinks-linktype", "issuelinks-issues");
        } else if (uri.endsWith("/issueLink") && APPLICATION_JSON.matcher(Util.nn(req.getContentType())).find()) {
          applicationJson = true;
          req = new CapturingRequestWrapper(req, 20*1024);
        }
      } else if ("DELETE".equals(method)) {
        // The link is looked up by id before the chain runs, so the event is built from the link
        // as it stood before this request was handled.
        events = extractEventsFromRestDelete(uri);
      }
      processResponse = true;
    } catch (Throwable e) {
      handleThrowable(e);
    }
    // The chain runs whether or not the first phase found anything to report.
    chain.doFilter(req, response);
    if (processResponse) {
      try {
        // parse params afterwards
        if (applicationJson) {
          events = extractEventsFromRestCreate((CapturingRequestWrapper) req);
        } else if (multipartEditIssue)
          events = extractEventsFromJspaMultipart((CapturingRequestWrapper) req, partBoundary);
        // Events are reported in list order; the response status is not examined first.
        if (events != null)
          for (JiraChangeEvent event : events)
            myEventBridge.reportEvent(event);
      } catch (Throwable e) {
        handleThrowable(e);
      }
    }
  }

  /**
   * Builds link-creation events from a form post. The issue parameter must resolve to exactly one
   * issue, else null. When an epic link field exists, an ISSUE_UPDATED event for that issue comes
   * first, even if no link is found. The link type must match a description, which also fixes the
   * direction, and the first key parameter that names any issue supplies the other ends. Example:
   * id=100, a description equal to the inward text of type 7 and issues 200 and 300 give
   * LINK_CREATED(7, 200→100) and LINK_CREATED(7, 300→100).
   */
  private List<JiraChangeEvent> extractEventsFromJspaCreate(HttpServletRequest hsr, String idParam, String descParam,
    String ... keyParams)
  {
    long id = getOneIssueFromParameter(hsr, idParam);
    if (id <= 0)
      return null;

    List<JiraChangeEvent> result = new ArrayList<JiraChangeEvent>();
    String epicLinkFieldId = myAgileIntegration.getEpicLinkFieldId();
    if (epicLinkFieldId != null)
      result.add(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, id, null));

    // null here means no single matching description; any epic event already added is still
    // returned.
    Pair<Long, Boolean> typeAndDir = getLinkTypeAndDirection(hsr, descParam);
    if (typeAndDir == null)
      return result;

    long typeId = typeAndDir.first();
    boolean idIsSource = typeAndDir.second();

    LongList others = LongList.EMPTY;
    for (String keyParam : keyParams) {
      others = getIssuesFromParameter(hsr, keyParam);
      if (!others.isEmpty())
        break;
    }
    if (others.isEmpty())
      return result;

    for (LongIterator it : others) {
      long srcId = idIsSource ? id : it.value();
      long dstId = idIsSource ? it.value() : id;
      result.add(new LinkChangeEvent(JiraChangeType.LINK_CREATED, typeId, srcId, dstId));
    }

    return result;
  }

  /**
   * Exactly one value is required; a missing parameter or several values yield null.
   */
  private Pair<Long, Boolean> getLinkTypeAndDirection(HttpServletRequest hsr, String param) {
    String[] descs = hsr.getParameterValues(param);
    if (descs == null || descs.length != 1)
      // missing or multiple link types?..
      return null;
    return getLinkTypeAndDirection(descs[0]);
  }

  /**
   * Compares the text with each non-system type that has a positive id. Outward text makes the
   * issue the source (true), inward text makes it the destination (false). The first matching type
   * in the manager's order wins, and outward is checked before inward. Empty text gives null.
   */
  private Pair<Long, Boolean> getLinkTypeAndDirection(String desc) {
    if (StringUtils.isNotEmpty(desc))
      for (IssueLinkType type : myTypeManager.getIssueLinkTypes()) {
        Long typeId = type.getId();
        if (type.isSystemLinkType() || typeId == null || typeId <= 0)
          continue;
        if (desc.equals(type.getOutward()))
          return Pair.of(typeId, true);
        if (desc.equals(type.getInward()))
          return Pair.of(typeId, false);
      }
    return null;
  }

  /**
   * Exactly one of sourceId and destId must name an issue, and the issue from id fills the other
   * end. Example: id=5, sourceId=9 gives a deleted link 9→5; id=5, destId=9 gives 5→9. Both or
   * neither present, a non-positive link type or no single id issue gives null.
   */
  private List<JiraChangeEvent> extractEventsFromJspaDelete(HttpServletRequest hsr) {
    long typeId = getOneLongFromParameter(hsr, "linkType");
    long id = getOneIssueFromParameter(hsr, "id");
    long srcId = getOneIssueFromParameter(hsr, "sourceId");
    long dstId = getOneIssueFromParameter(hsr, "destId");

    if (typeId <= 0 || id <= 0 || (srcId > 0) == (dstId > 0))
      return null;
    if (srcId > 0) {
      dstId = id;
    } else if (dstId > 0) {
      srcId = id;
    }
    return Collections.singletonList((JiraChangeEvent) new LinkChangeEvent(JiraChangeType.LINK_DELETED, typeId, srcId, dstId));
  }

  /**
   * Returns the first non-empty value whose Util.lv result is positive, ignoring the rest; -1 when
   * there is none.
   */
  private long getOneLongFromParameter(HttpServletRequest hsr, String param) {
    String[] values = hsr.getParameterValues(param);
    if (values != null && values.length > 0) {
      for (String value : values) {
        if (value != null && !value.isEmpty()) {
          long id = Util.lv(value, -1);
          if (id > 0)
            return id;
        }
      }
    }
    return -1;
  }

  /**
   * Duplicates collapse first, so id=10&id=10 still counts as one issue, while two different
   * issues give -1.
   */
  private long getOneIssueFromParameter(HttpServletRequest hsr, String param) {
    LongList issues = getIssuesFromParameter(hsr, param);
    if (issues.size() == 1)
      return issues.get(0);
    return -1;
  }

  private LongList getIssuesFromParameter(HttpServletRequest hsr, String param) {
    String[] values = hsr.getParameterValues(param);
    if (values != null && values.length > 0) {
      return getIssuesFromStrings(values);
    }
    return LongList.EMPTY;
  }

  /**
   * A value whose Util.lv result is negative is treated as an issue key and looked up; results
   * that are not positive are dropped. The list is sorted and deduplicated, so order and repeats
   * in the request do not matter.
   */
  private LongList getIssuesFromStrings(String[] values) {
    LongArray result = new LongArray();
    for (String value : values) {
      if (value != null && !value.isEmpty()) {
        long id = Util.lv(value, -1);
        if (id < 0)
          id = getIssueIdByKey(value);
        if (id > 0)
          result.add(id);
      }
    }
    result.sortUnique();
    return result;
  }

  /**
   * Lookup failures are logged and treated like an unknown key, giving -1.
   */
  private long getIssueIdByKey(String key) {
    if (key == null || key.isEmpty())
      return -1;
    Issue issue = null;
    try {
      issue = myIssueManager.getIssueObject(key);
    } catch (Exception e) {
      logger.warn(this + ": cannot access issue by key [" + key + "]: " + e);
    }
    if (issue == null)
      return -1;
    return Util.nn(issue.getId(), -1L);
  }


  /**
   * Accepts URIs ending in /issueLink/<id>, for example /rest/api/2/issueLink/12345 gives link
   * 12345. The link must exist and have a positive type, source and destination, otherwise null.
   */
  private List<JiraChangeEvent> extractEventsFromRestDelete(String uri) {
    int slash = uri.lastIndexOf('/');
    if (slash < 0 || slash >= uri.length() - 1 || !uri.substring(0, slash).endsWith("/issueLink"))
      return null;
    long linkId = Util.lv(uri.substring(slash + 1), -1);
    if (linkId <= 0)
      return null;
    IssueLink link = null;
    try {
      link = myLinkManager.getIssueLink(linkId);
    } catch (Exception e) {
      logger.warn(this + ": cannot access issue link by id [" + linkId + "]: " + e);
    }
    if (link == null)
      return null;
    long type = Util.nnl(link.getLinkTypeId());
    long src = Util.nnl(link.getSourceId());
    long dst = Util.nnl(link.getDestinationId());
    if (type <= 0 || src <= 0 || dst <= 0)
      return null;
    return Collections.singletonList((JiraChangeEvent) new LinkChangeEvent(JiraChangeType.LINK_DELETED, type, src, dst));
  }

  /**
   * Reads the captured JSON, with inwardIssue as the source and outwardIssue as the destination.
   * Any missing or unresolved part gives null. Unreadable or malformed content is logged and also
   * gives null.
   */
  private List<JiraChangeEvent> extractEventsFromRestCreate(CapturingRequestWrapper hsr) {
    try {
      String content = hsr.getString();
      JSONObject json = new JSONObject(content);
      long type = getLinkTypeFromJsonRef(json.optJSONObject("type"));
      long src = getIssueFromJsonRef(json.optJSONObject("inwardIssue"));
      long dst = getIssueFromJsonRef(json.optJSONObject("outwardIssue"));
      if (type <= 0 || src <= 0 || dst <= 0)
        return null;
      return Collections.singletonList((JiraChangeEvent) new LinkChangeEvent(JiraChangeType.LINK_CREATED, type, src, dst));
    } catch (IOException e) {
      logger.warn(this + ": cannot read request content", e);
      return null;
    } catch (JSONException e) {
      logger.warn(this + ": cannot parse JSON", e);
      return null;
    }
  }

  /**
   * A numeric id is preferred, and the key is looked up only when the id is absent or negative. A
   * zero id is returned unchanged and rejected by the caller's positive check.
   */
  private long getIssueFromJsonRef(JSONObject ref) {
    if (ref == null)
      return -1;
    long id = ref.optLong("id", -1);
    if (id < 0)
      id = getIssueIdByKey(ref.optString("key", null));
    return id;
  }

  /**
   * A name is used only when it matches exactly one link type; an unknown or ambiguous name leaves
   * -1.
   */
  private long getLinkTypeFromJsonRef(JSONObject ref) {
    if (ref == null)
      return -1;
    long id = ref.optLong("id", -1);
    if (id < 0) {
      String name = ref.optString("name", null);
      if (name != null) {
        Collection<IssueLinkType> types = myTypeManager.getIssueLinkTypesByName(name);
        if (types != null && types.size() == 1)
          id = Util.nn(types.iterator().next().getId(), -1L);
      }
    }
    return id;
  }

  /**
   * Multipart counterpart of extractEventsFromJspaCreate, using parameters parsed from the
   * captured body. When the wrapper reports overflow, no per-link events are built. Instead the
   * issue gets ISSUE_UPDATED, plus an issue-level LINK_CREATED if any link field or resolved link
   * data is present. Otherwise the events match the form path: an epic ISSUE_UPDATED when
   * configured, then one LINK_CREATED per other issue if both a type and issues were found.
   */
  private List<JiraChangeEvent> extractEventsFromJspaMultipart(CapturingRequestWrapper hsr, String partBoundary) {
    String epicLinkFieldId = myAgileIntegration.getEpicLinkFieldId();
    Map<String, List<String>> params;
    try {
      // The epic link field id is passed so that field's value is kept too; a configured epic link
      // field also triggers the ISSUE_UPDATED event below.
      params = extractMultipartParameters(hsr, partBoundary, epicLinkFieldId);
    } catch (IOException e) {
      logger.warn(this + ": cannot read request content", e);
      return null;
    }

    long id = Util.lv(StructureUtil.getSingleParameter(params, "id"), -1);
    if (id <= 0)
      return null;

    Pair<Long, Boolean> typeAndDir = getLinkTypeAndDirection(StructureUtil.getSingleParameter(params, "issuelinks-linktype"));
    List<String> issues = params.get("issuelinks-issues");
    LongList others = issues == null ? LongList.EMPTY : getIssuesFromStrings(issues.toArray(new String[issues.size()]));

    if (hsr.isOverflow()) {
      List<JiraChangeEvent> result = new ArrayList<JiraChangeEvent>(2);
      result.add(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, id, null));
      if (params.containsKey("issuelinks") || typeAndDir != null || !others.isEmpty())
        result.add(new IssueChangeEvent(JiraChangeType.LINK_CREATED, id)); // report link creation for the issue as a whole
      return result;
    }

    List<JiraChangeEvent> result = new ArrayList<JiraChangeEvent>(others.size() + 1);
    if (epicLinkFieldId != null)
      result.add(new IssueChangeEvent(JiraChangeType.ISSUE_UPDATED, id, null));

    if (typeAndDir != null && !others.isEmpty()) {
      long typeId = typeAndDir.first();
      boolean idIsSource = typeAndDir.second();
      for (LongIterator it : others) {
        long srcId = idIsSource ? id : it.value();
        long dstId = idIsSource ? it.value() : id;
        result.add(new LinkChangeEvent(JiraChangeType.LINK_CREATED, typeId, srcId, dstId));
      }
    }

    return result;
  }

  /**
   * Splits the body on the literal boundary, so characters such as '+' or '(' in it are not read
   * as regex syntax. Each part whose first line is a form-data header with a kept name adds its
   * last non-blank line, trimmed, as a value, and repeated names collect several values. Example:
   * a part made of the header for name "id", a blank line and "10001" yields id → ["10001"]. The
   * closing "--" after the last boundary has no header and is skipped.
   */
  private Map<String, List<String>> extractMultipartParameters(CapturingRequestWrapper hsr, String partBoundary, String epicLinkFieldId)
    throws IOException
  {
    Map<String, List<String>> result = new HashMap<String, List<String>>();
    for (String part : Pattern.compile(partBoundary, Pattern.LITERAL).split(hsr.getString())) {
      String[] lines = CR_LF.split(part.trim());
      if (lines.length == 0 || !CONTENT_FORM_DATA.matcher(lines[0]).find())
        continue;

      Matcher matcher = PARAM_NAME.matcher(lines[0]);
      if (matcher.find()) {
        String name = matcher.group(1);
        if (MULTIPART_PARAMS.contains(name) || name.equals(epicLinkFieldId)) {
          List<String> values = result.get(name);
          if (values == null) {
            values = new ArrayList<String>(3);
            result.put(name, values);
          }
          // Only the last line is kept, so a multi-line value keeps just its final line; a part
          // with only a header gives "".
          values.add(lines.length > 1 ? lines[lines.length - 1].trim() : "");
        }
      }
    }
    return result;
  }
}
