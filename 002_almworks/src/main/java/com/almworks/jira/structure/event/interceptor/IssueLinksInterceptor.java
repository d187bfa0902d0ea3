/*
 * Servlet filter that watches requests which change issue links and, once the request has been
 * handled, reports matching link and issue change events through the event bridge. doHttpFilter
 * picks an extraction path by HTTP method, URI suffix and content type. Plain form posts and REST
 * deletes are read from parameters or looked up before the chain runs. Multipart forms and JSON
 * REST creates are wrapped in a CapturingRequestWrapper so the body can be parsed after the chain
 * has consumed it. Issues may be given as numeric ids or keys, and link types by description, name
 * or id. Failures in preparation or reporting go to handleThrowable and never keep the request
 * from passing down the chain.
 */
package com.almworks.jira.structure.event.interceptor;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.agile.GreenHopperIntegration;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.integration.stagil.StagilIntegration;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.almworks.jira.structure.util.servlet.CapturingRequestWrapper;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.event.JiraChangeType.ISSUE_UPDATED;
import static com.almworks.jira.structure.api.event.JiraChangeType.LINK_CREATED;
import static com.almworks.jira.structure.api.event.JiraChangeType.LINK_DELETED;
import static com.almworks.jira.structure.api.util.StructureUtil.getSingleParameter;
import static com.almworks.jira.structure.api.util.StructureUtil.lv;
import static com.almworks.jira.structure.api.util.StructureUtil.nn;
import static com.almworks.jira.structure.api.util.StructureUtil.nnl;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

/**
 * This is a filter that intercepts certain POST and DELETE calls that change issue links, and generates matching
 * Structure events.
 * <p>&nbsp;</p>
 * <p>
 * In particular, these Jira URLs are being intercepted:
 * </p>
 * <ul>
 *     <li>POST .../EditIssue.jspa (multipart/form-data)</li>
 *     <li>POST .../CommentAssignIssue.jspa</li>
 *     <li>POST .../LinkJiraIssue.jspa</li>
 *     <li>POST .../LinkExistingIssue.jspa</li>
 *     <li>POST .../DeleteLink.jspa</li>
 *     <li>POST .../QuickEditIssue.jspa</li>
 *     <li>POST ...IssueAction.jspa</li>
 *     <li>POST .../issueLink (application/json)</li>
 *     <li>DELETE .../{linkId}</li>
 * </ul>
 */
public class IssueLinksInterceptor extends AbstractStructureServletFilter {
    private static final Logger logger = LoggerFactory.getLogger(IssueLinksInterceptor.class);

    /**
     * Captures the boundary token after "boundary=": up to 70 characters, and the last one may not
     * be a space. doHttpFilter prefixes "--" to form the delimiter as it appears in the body, e.g.
     * "multipart/form-data; boundary=xyz" gives group "xyz" and delimiter "--xyz".
     */
    private static final Pattern MULTIPART_FORM_DATA = Pattern.compile("multipart/form-data;\\s+boundary=([\\w\\.,:?'()/\\-+= ]{0,69}[\\w\\.,:?'()/\\-+=])", Pattern.CASE_INSENSITIVE);
    private static final Pattern CR_LF = Pattern.compile("[\\r\\n]+");
    private static final Pattern CONTENT_FORM_DATA = Pattern.compile("Content-Disposition:\\s+form-data;", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAM_NAME = Pattern.compile("name=\"([\\w\\-]+)\"");
    /**
     * Only parts with these names, plus the epic link field id, are kept by
     * extractMultipartParameters; every other part is dropped.
     */
    private static final Set<String> MULTIPART_PARAMS = ImmutableSet.of("id", "issuelinks", "issuelinks-linktype", "issuelinks-issues");
    /**
     * Matches "application/json" on its own or followed by parameters such as "; charset=UTF-8",
     * but not a longer type like "application/jsonp".
     */
    private static final Pattern APPLICATION_JSON = Pattern.compile("^application/json(?:$|;)", Pattern.CASE_INSENSITIVE);

    private final IssueLinkTypeManager myTypeManager;
    private final IssueLinkManager myLinkManager;
    private final IssueManager myIssueManager;
    private final IssueEventBridge myEventBridge;
    private final GreenHopperIntegration myAgileIntegration;
    private final StagilIntegration myStagil;

    public IssueLinksInterceptor(IssueLinkTypeManager typeManager, IssueLinkManager linkManager, IssueManager issueManager, IssueEventBridge eventBridge,
        GreenHopperIntegration ghIntegration, StagilIntegration stagil)
    {
        myTypeManager = typeManager;
        myLinkManager = linkManager;
        myIssueManager = issueManager;
        myEventBridge = eventBridge;
        myAgileIntegration = ghIntegration;
        myStagil = stagil;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // May be replaced by a capturing wrapper. The same object is passed to the chain and later
        // cast back, so the captured body is exactly what the chain read.
        HttpServletRequest currentRequest = request;
        boolean capturingJson = false;
        boolean capturingForm = false;
        String partBoundary = null;
        List<JiraChangeEvent> events = null;
        // Stays false if preparation threw. Post-processing is then skipped, because the wrapper,
        // boundary or flags may be only partly set.
        boolean prepareSuccess = false;
        try {
            String method = currentRequest.getMethod();
            String uri = currentRequest.getRequestURI();
            if ("POST".equals(method)) {
                Matcher m = MULTIPART_FORM_DATA.matcher(StructureUtil.nn(currentRequest.getContentType()));
                if (m.find()) {
                    // this looks like multipart/form-data
                    if (uri.endsWith("/EditIssue.jspa") || uri.endsWith("/CommentAssignIssue.jspa")) {
                        capturingForm = true;
                        partBoundary = "--" + m.group(1);
                        // The wrapper records the body while the chain reads it.
                        // extractEventsFromJspaMultipart checks isOverflow and falls back to
                        // coarser events when it reports true.
                        currentRequest = new CapturingRequestWrapper(currentRequest, 2048, 102400);
                    }
                } else if (uri.endsWith("LinkJiraIssue.jspa") || uri.endsWith("LinkExistingIssue.jspa")) {
                    // Linked issues are taken from "issueKeys" first, and from "linkKey" only if
                    // "issueKeys" yields none.
                    events = extractEventsFromJspaCreate(currentRequest, "id", "linkDesc", "issueKeys", "linkKey");
                } else if (uri.endsWith("DeleteLink.jspa")) {
                    events = extractEventsFromJspaDelete(currentRequest);
                } else if (uri.endsWith("QuickEditIssue.jspa") || uri.endsWith("CommentAssignIssue.jspa")) {
                    events = extractEventsFromJspaCreate(currentRequest, "id", "issuelinks-linktype", "issuelinks-issues");
                } else if (uri.endsWith("IssueAction.jspa")) {
                    events = extractEventsFromJspaCreate(currentRequest, "issueId", "issuelinks-linktype", "issuelinks-issues");
                } else if (uri.endsWith("/issueLink")) {
                    String contentType = currentRequest.getContentType();
                    // Only JSON bodies are captured; other content types pass through without
                    // events.
                    if (contentType != null && APPLICATION_JSON.matcher(contentType).find()) {
                        capturingJson = true;
                        currentRequest = new CapturingRequestWrapper(currentRequest, 20480);
                    }
                }
            } else if ("DELETE".equals(method)) {
                // Every DELETE comes here, whatever its path. The link is looked up before the
                // chain runs, while it still exists.
                events = extractEventsFromRestDelete(uri);
            }
            prepareSuccess = true;
        } catch (Throwable t) {
            handleThrowable(t);
        }
        // Runs outside the try, so the request always proceeds. An exception from the chain
        // propagates and skips event reporting.
        chain.doFilter(currentRequest, response);
        if (prepareSuccess) {
            try {
                if (capturingJson) {
                    // The body can be parsed only now, after the chain has read it through the
                    // wrapper.
                    events = extractEventsFromRestCreate((CapturingRequestWrapper) currentRequest);
                } else if (capturingForm) {
                    events = extractEventsFromJspaMultipart((CapturingRequestWrapper) currentRequest, partBoundary);
                }
                // Null means nothing to report, e.g. an unmatched URL or an issue that could not
                // be resolved.
                if (events != null) {
                    for (JiraChangeEvent event : events) {
                        myEventBridge.reportEvent(event);
                    }
                }
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
    }

    /**
     * Resolves exactly one issue from idParam, or returns null. It adds ISSUE_UPDATED for that
     * issue when an epic link field is configured or myStagil matches a parameter name, then one
     * LINK_CREATED per other issue. With id 10 and others [20, 30], an outward description gives
     * links 10→20 and 10→30, and an inward one gives 20→10 and 30→10.
     */
    private List<JiraChangeEvent> extractEventsFromJspaCreate(HttpServletRequest hsr, String idParam, String descParam, String... keyParams) {
        long id = getOneIssueFromParameter(hsr, idParam);
        if (id <= 0L)
            return null;
        List<JiraChangeEvent> result = new ArrayList<>();
        String epicLinkFieldId = myAgileIntegration.getEpicLinkFieldId();
        // Added even when no link type or issues follow, so the result may hold only this event.
        if (epicLinkFieldId != null || myStagil.hasStagilAssetRelation(hsr.getParameterMap().keySet())) {
            result.add(new IssueChangeEvent(ISSUE_UPDATED, id, null));
        }
        Pair<Long, Boolean> typeAndDir = getLinkTypeAndDirection(hsr, descParam);
        if (typeAndDir == null)
            return result;
        long typeId = typeAndDir.first();
        boolean idIsSource = typeAndDir.second();
        LongList others = LongList.EMPTY;
        for (String keyParam : keyParams) {
            others = getIssuesFromParameter(hsr, keyParam);
            if (!others.isEmpty()) // the first parameter with any issues wins
                break;
        }
        if (others.isEmpty())
            return result;
        // others is sorted and unique, so events come in ascending issue id order without repeats.
        for (LongIterator it : others) {
            long srcId = idIsSource ? id : it.value();
            long dstId = idIsSource ? it.value() : id;
            result.add(new LinkChangeEvent(LINK_CREATED, typeId, srcId, dstId));
        }
        return result;
    }

    /**
     * Returns null unless the parameter has exactly one value.
     */
    private Pair<Long, Boolean> getLinkTypeAndDirection(HttpServletRequest hsr, String param) {
        String[] descs = hsr.getParameterValues(param);
        if (descs == null || descs.length != 1)
            return null;
        return getLinkTypeAndDirection(descs[0]);
    }

    /**
     * Scans the link types, skipping system types and ids that are null or not positive. The first
     * type whose outward text equals desc gives (id, true), and its inward text gives (id, false).
     * Outward is checked first, so a type with the same text both ways counts as outward. Matching
     * is exact and case-sensitive, and a null or empty desc gives null.
     */
    private Pair<Long, Boolean> getLinkTypeAndDirection(String desc) {
        if (isNotEmpty(desc)) {
            for (IssueLinkType type : myTypeManager.getIssueLinkTypes()) {
                Long typeId = type.getId();
                if (!type.isSystemLinkType() && typeId != null && typeId > 0L) {
                    if (desc.equals(type.getOutward())) {
                        return Pair.of(typeId, true);
                    } else if (desc.equals(type.getInward())) {
                        return Pair.of(typeId, false);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs a positive linkType and id, and exactly one of sourceId and destId. The given end
     * keeps its role and id fills the other, e.g. id=10 with sourceId=20 gives 20→10, and id=10
     * with destId=30 gives 10→30.
     */
    private List<JiraChangeEvent> extractEventsFromJspaDelete(HttpServletRequest hsr) {
        long typeId = getOneLongFromParameter(hsr, "linkType");
        long id = getOneIssueFromParameter(hsr, "id");
        long srcId = getOneIssueFromParameter(hsr, "sourceId");
        long dstId = getOneIssueFromParameter(hsr, "destId");
        // The equality holds when both or neither of sourceId and destId resolve, and both cases
        // are rejected.
        if (typeId <= 0L || id <= 0L || (srcId > 0L) == (dstId > 0L))
            return null;
        if (srcId > 0L)
            dstId = id;
        else if (dstId > 0L)
            srcId = id;
        return Collections.singletonList(new LinkChangeEvent(LINK_DELETED, typeId, srcId, dstId));
    }

    /**
     * Returns the first value that parses as a positive long, or -1. Unlike
     * getOneIssueFromParameter, it does not resolve issue keys.
     */
    private long getOneLongFromParameter(HttpServletRequest hsr, String param) {
        String[] values = hsr.getParameterValues(param);
        if (values != null && values.length > 0) {
            for (String value : values) {
                if (value != null && !value.isEmpty()) {
                    long id = lv(value, -1L);
                    if (id > 0L) {
                        return id;
                    }
                }
            }
        }
        return -1L;
    }

    /**
     * Gives -1 for zero or several distinct issues. Repeats collapse first, so "10" sent twice
     * counts as one issue.
     */
    private long getOneIssueFromParameter(HttpServletRequest hsr, String param) {
        LongList issues = getIssuesFromParameter(hsr, param);
        if (issues.size() == 1)
            return issues.get(0);
        return -1L;
    }

    private LongList getIssuesFromParameter(HttpServletRequest hsr, String param) {
        String[] values = hsr.getParameterValues(param);
        if (values == null || values.length <= 0)
            return LongList.EMPTY;
        return getIssuesFromStrings(values);
    }

    /**
     * Each non-empty value is parsed as a number. A negative result, including a parse failure, is
     * looked up as an issue key. "0" parses to 0, so it is neither looked up nor kept. The result
     * is sorted and deduplicated.
     */
    private LongList getIssuesFromStrings(String[] values) {
        LongArray result = new LongArray();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                long id = lv(value, -1L);
                if (id < 0L) {
                    id = getIssueIdByKey(value);
                }
                if (id > 0L) {
                    result.add(id);
                }
            }
        }
        result.sortUnique();
        return result;
    }

    /**
     * A null or empty key, a lookup exception (logged), a missing issue or a null issue id all
     * give -1.
     */
    private long getIssueIdByKey(String key) {
        if (key == null || key.isEmpty()) {
            return -1L;
        }
        Issue issue = null;
        try {
            issue = myIssueManager.getIssueObject(key);
        } catch (Exception e) {
            logger.warn(this + ": cannot access issue by key [" + key + "]: " + e);
        }
        if (issue == null) {
            return -1L;
        }
        return nn(issue.getId(), -1L);
    }

    /**
     * Takes the link id from the last path segment, e.g. ".../issueLink/12345" gives 12345. A
     * trailing slash, a non-numeric tail or an id that is not positive returns null before any
     * lookup.
     */
    private List<JiraChangeEvent> extractEventsFromRestDelete(String uri) {
        int slash = uri.lastIndexOf('/');
        if (slash < 0 || slash >= uri.length() - 1)
            return null;
        long linkId = lv(uri.substring(slash + 1), -1L);
        if (linkId <= 0L)
            return null;

        IssueLink link = null;
        try {
            link = myLinkManager.getIssueLink(linkId);
        } catch (Exception e) {
            logger.warn(this + ": cannot access issue link by id [" + linkId + "]: " + e);
        }
        if (link == null) {
            return null;
        }

        long type = nnl(link.getLinkTypeId());
        long src = nnl(link.getSourceId());
        long dst = nnl(link.getDestinationId());
        // An event is produced only when the type, source and destination are all positive.
        if (type <= 0L || src <= 0L || dst <= 0L)
            return null;

        return Collections.singletonList(new LinkChangeEvent(LINK_DELETED, type, src, dst));
    }

    /**
     * Parses the captured body as JSON. "type" is resolved by id or name, "inwardIssue" becomes
     * the source and "outwardIssue" the destination, each by id or key. E.g.
     * {"type":{"id":5},"inwardIssue":{"id":10},"outwardIssue":{"id":20}} yields LINK_CREATED 10→20
     * of type 5. Read or parse errors are logged and give null.
     */
    private List<JiraChangeEvent> extractEventsFromRestCreate(CapturingRequestWrapper hsr) {
        try {
            String content = hsr.getString();
            JSONObject json = new JSONObject(content);
            long type = getLinkTypeFromJsonRef(json.optJSONObject("type"));
            long src = getIssueFromJsonRef(json.optJSONObject("inwardIssue"));
            long dst = getIssueFromJsonRef(json.optJSONObject("outwardIssue"));
            if (type <= 0L || src <= 0L || dst <= 0L) {
                return null;
            }
            return Collections.singletonList(new LinkChangeEvent(LINK_CREATED, type, src, dst));
        } catch (IOException e) {
            logger.warn(this + ": cannot read request content", e);
            return null;
        } catch (JSONException e) {
            logger.warn(this + ": cannot parse JSON", e);
            return null;
        }
    }

    /**
     * A present, non-negative id takes priority, and only a missing or negative id falls back to
     * the key. An id of 0 is returned as is and rejected by the caller.
     */
    private long getIssueFromJsonRef(JSONObject ref) {
        if (ref != null) {
            long id = ref.optLong("id", -1L);
            if (id < 0L) {
                id = getIssueIdByKey(ref.optString("key", null));
            }
            return id;
        }
        return -1L;
    }

    /**
     * A name is used only when it matches exactly one link type; an ambiguous or unknown name
     * leaves -1.
     */
    private long getLinkTypeFromJsonRef(JSONObject ref) {
        if (ref != null) {
            long id = ref.optLong("id", -1L);
            if (id < 0L) {
                String name = ref.optString("name", null);
                if (name != null) {
                    Collection<IssueLinkType> types = myTypeManager.getIssueLinkTypesByName(name);
                    if (types != null && types.size() == 1) {
                        id = nn(types.iterator().next().getId(), -1L);
                    }
                }
            }
            return id;
        }
        return -1L;
    }

    /**
     * Builds events from the captured multipart fields. If the wrapper reports overflow, it emits
     * ISSUE_UPDATED for the issue and, when any link field was seen, one issue-level LINK_CREATED
     * with no link details. Otherwise it adds ISSUE_UPDATED only when an epic link field is
     * configured, plus one LINK_CREATED per linked issue, with direction as in
     * extractEventsFromJspaCreate.
     */
    private List<JiraChangeEvent> extractEventsFromJspaMultipart(CapturingRequestWrapper hsr, String partBoundary) {
        String epicLinkFieldId = myAgileIntegration.getEpicLinkFieldId();
        Map<String, List<String>> params;
        try {
            params = extractMultipartParameters(hsr, partBoundary, epicLinkFieldId);
        } catch (IOException e) {
            logger.warn(this + ": cannot read request content", e);
            return null;
        }
        // The "id" field must parse to a positive number, or nothing is reported.
        long id = lv(getSingleParameter(params, "id"), -1L);
        if (id <= 0L) {
            return null;
        }
        Pair<Long, Boolean> typeAndDir = getLinkTypeAndDirection(getSingleParameter(params, "issuelinks-linktype"));
        List<String> issues = params.get("issuelinks-issues");
        LongList others = issues == null ? LongList.EMPTY : getIssuesFromStrings(issues.toArray(new String[issues.size()]));
        if (hsr.isOverflow()) {
            List<JiraChangeEvent> result = new ArrayList<>(2);
            result.add(new IssueChangeEvent(ISSUE_UPDATED, id, null));
            if (params.containsKey("issuelinks") || typeAndDir != null || !others.isEmpty()) {
                result.add(new IssueChangeEvent(LINK_CREATED, id));
            }
            return result;
        }
        // The extra slot holds the optional ISSUE_UPDATED event.
        List<JiraChangeEvent> result = new ArrayList<>(others.size() + 1);
        if (epicLinkFieldId != null) {
            result.add(new IssueChangeEvent(ISSUE_UPDATED, id, null));
        }
        if (typeAndDir != null && !others.isEmpty()) {
            long typeId = typeAndDir.first();
            boolean idIsSource = typeAndDir.second();
            for (LongIterator it : others) {
                long srcId = idIsSource ? id : it.value();
                long dstId = idIsSource ? it.value() : id;
                result.add(new LinkChangeEvent(LINK_CREATED, typeId, srcId, dstId));
            }
        }
        return result;
    }

    /**
     * Splits the captured body on the boundary. A part counts only if its first line is a
     * form-data Content-Disposition header with a name. For a part "Content-Disposition:
     * form-data; name=\"id\"\r\n\r\n10000\r\n", the lines after trimming and splitting are the
     * header and "10000", so id gets "10000". Repeated names gather their values in order.
     */
    private Map<String, List<String>> extractMultipartParameters(CapturingRequestWrapper hsr, String partBoundary, String epicLinkFieldId) throws IOException {
        Map<String, List<String>> result = new HashMap<>();
        // LITERAL is required because boundary characters such as '+', '(' or '?' are regex
        // metacharacters.
        for (String part : Pattern.compile(partBoundary, Pattern.LITERAL).split(hsr.getString())) {
            String[] lines = CR_LF.split(part.trim());
            if (lines.length == 0 || !CONTENT_FORM_DATA.matcher(lines[0]).find())
                continue;
            Matcher m = PARAM_NAME.matcher(lines[0]);
            if (m.find()) {
                String name = m.group(1);
                // When no epic link field is configured, epicLinkFieldId is null and equals is
                // false, so only the fixed names pass.
                if (MULTIPART_PARAMS.contains(name) || name.equals(epicLinkFieldId)) {
                    List<String> values = result.get(name);
                    if (values == null) {
                        values = new ArrayList<>(3);
                        result.put(name, values);
                    }
                    // Runs of CR/LF are split as one, so blank lines vanish. The last line is
                    // taken, which skips headers such as Content-Type but keeps only the final
                    // line of a multi-line value. A header-only part gives "".
                    values.add(lines.length > 1 ? lines[lines.length - 1].trim() : "");
                }
            }
        }
        return result;
    }
}
