/* Stand-in for the issue-tracker host (no registry serves it): the seed's issues, their links and a small JQL search over them, in memory. */
package launcher.jira;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.ofbiz.core.entity.GenericValue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Seed file (JSON), beside what HostData reads: linkTypes (id, name, inward, outward, style) and links (id,
 * type: link type id, from and to: issue keys; sequence). JQL: clauses {@code project}, {@code key} /
 * {@code issuekey} / {@code issue}, {@code id}, the host's functions {@code subTaskIssueTypes()} and {@code standardIssueTypes()}, {@code summary ~ text}, {@code text ~ words} (summary, description, environment), {@code status}, {@code priority}, {@code resolution}, {@code issuetype} / {@code type} (name or id),
 * with = != in "not in", joined by AND, OR, NOT and parentheses, then ORDER BY key, id, summary or project, ASC or DESC.
 */
class HostIssues implements IssueManager, IssueLinkManager, IssueLinkTypeManager, SearchService, JqlQueryParser,
        com.atlassian.jira.ofbiz.OfBizDelegator {
    final HostData data;
    private final com.atlassian.jira.security.JiraAuthenticationContext loggedIn;
    private final Map<Long, IssueLinkType> linkTypes = new LinkedHashMap<>();
    private final Map<Long, Link> links = new LinkedHashMap<>();
    /** Where link created / deleted events go (none until the host sets it). */
    com.atlassian.event.api.EventPublisher events;

    HostIssues(Path seed, HostData data, com.atlassian.jira.security.JiraAuthenticationContext loggedIn) throws IOException {
        this.data = data;
        this.loggedIn = loggedIn;
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode t : root.path("linkTypes")) {
            LinkType type = new LinkType(t.path("id").asLong(linkTypes.size() + 10000L), t.path("name").asText(),
                    t.path("inward").asText(), t.path("outward").asText(), t.path("style").asText(null));
            linkTypes.put(type.id, type);
        }
        for (JsonNode l : root.path("links")) {
            Link link = new Link(l.path("id").asLong(links.size() + 10000L), data.issue(l.path("from").asText()).getId(),
                    data.issue(l.path("to").asText()).getId(), l.path("type").asLong(), l.path("sequence").asLong(links.size()));
            links.put(link.id, link);
        }
    }

    // issues

    @Override
    public MutableIssue getIssueObject(Long id) {
        for (HostData.SeedIssue issue : data.issues.values()) {
            if (issue.getId().equals(id)) return issue;
        }
        return null;
    }

    @Override
    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        for (HostData.SeedIssue issue : data.issues.values()) {
            if (issue.getKey().equalsIgnoreCase(key)) return issue;
        }
        return null;
    }

    /** The issue's entity: id, key, summary and project id. */
    @Override
    public GenericValue getIssue(Long id) {
        Issue issue = getIssueObject(id);
        if (issue == null) return null;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", issue.getId());
        fields.put("key", issue.getKey());
        fields.put("summary", issue.getSummary());
        fields.put("project", issue.getProjectObject().getId());
        return new GenericValue("Issue", fields);
    }

    /** The seed's issues are not stored anywhere else: the issue object is the stored issue. Sends the issue updated event. */
    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, UpdateIssueRequest updateIssueRequest) {
        // Jira writes the request's changes to the database and records change history. This stub
        // stores nothing and only sends the event, so whatever was set on the issue object is
        // already in force before this call.
        if (events != null) {
            events.publish(new com.atlassian.jira.event.issue.IssueEvent(issue, user,
                    com.atlassian.jira.event.type.EventType.ISSUE_UPDATED_ID, new LinkedHashMap<>()));
        }
        return issue;
    }

    /** Removes the issue and its links, then sends the event the dispatch option names (if any). */
    @Override
    public void deleteIssue(ApplicationUser user, Issue issue, com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        synchronized (this) {
            Map<String, HostData.SeedIssue> issues = new LinkedHashMap<>(data.issues);
            issues.values().removeIf(seed -> seed.getId().equals(issue.getId()));
            data.issues = issues;
            links.values().removeIf(link -> link.source.equals(issue.getId()) || link.destination.equals(issue.getId()));
        }
        // sendMail is ignored and no mail is ever sent, unlike Jira, which mails the issue's
        // watchers when it is true.
        if (events != null && eventDispatchOption.getEventTypeId() != null) {
            events.publish(new com.atlassian.jira.event.issue.IssueEvent(issue, user, eventDispatchOption.getEventTypeId(),
                    new LinkedHashMap<>()));
        }
    }

    /**
     * Stores a new issue under the next id and the next number of its project's keys (neither is used again once
     * given, even if the issue is deleted), then sends the issue created event.
     */
    void store(HostData.SeedIssue issue, ApplicationUser user) {
        synchronized (this) {
            Map<String, HostData.SeedIssue> issues = new LinkedHashMap<>(data.issues);
            String prefix = issue.getProjectObject().getKey() + "-";
            for (HostData.SeedIssue seed : issues.values()) {
                lastId = Math.max(lastId, seed.getId());
                if (seed.getKey().startsWith(prefix)) {
                    lastNumbers.merge(prefix, Long.parseLong(seed.getKey().substring(prefix.length())), Math::max);
                }
            }
            issue.id = ++lastId;
            issue.key = prefix + lastNumbers.merge(prefix, 1L, Long::sum);
            issues.put(issue.key, issue);
            data.issues = issues;
        }
        if (events != null) {
            events.publish(new com.atlassian.jira.event.issue.IssueEvent(issue, user,
                    com.atlassian.jira.event.type.EventType.ISSUE_CREATED_ID, new LinkedHashMap<>()));
        }
    }

    /** The last issue id and, by key prefix, the last key number given. */
    private long lastId;
    private final Map<String, Long> lastNumbers = new java.util.HashMap<>();

    /** Editable by users holding the project's EDIT_ISSUES permission. */
    @Override
    public boolean isEditable(Issue issue, ApplicationUser user) {
        return issue != null && data.hasPermission(new ProjectPermissionKey("EDIT_ISSUES"), issue.getProjectObject(), user);
    }

    @Override
    public boolean isEditable(Issue issue) {
        return isEditable(issue, loggedIn.getLoggedInUser());
    }

    // links

    @Override
    public Collection<IssueLinkType> getIssueLinkTypesByStyle(String style) {
        List<IssueLinkType> result = new ArrayList<>();
        for (IssueLinkType type : linkTypes.values()) if (Objects.equals(style, type.getStyle())) result.add(type);
        return result;
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
        List<IssueLinkType> result = new ArrayList<>();
        for (IssueLinkType type : linkTypes.values()) if (!excludeSystemLinks || !type.isSystemLinkType()) result.add(type);
        return result;
    }

    @Override
    public synchronized IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
        for (Link link : links.values()) {
            if (link.source.equals(sourceId) && link.destination.equals(destinationId) && link.type.equals(issueLinkTypeId)) return link;
        }
        return null;
    }

    @Override
    public synchronized IssueLink getIssueLink(Long issueLinkId) {
        return links.get(issueLinkId);
    }

    @Override
    public synchronized List<IssueLink> getInwardLinks(Long destinationId) {
        List<IssueLink> result = new ArrayList<>();
        for (Link link : links.values()) if (link.destination.equals(destinationId)) result.add(link);
        return result;
    }

    @Override
    public synchronized List<IssueLink> getOutwardLinks(Long sourceId) {
        List<IssueLink> result = new ArrayList<>();
        for (Link link : links.values()) if (link.source.equals(sourceId)) result.add(link);
        return result;
    }

    @Override
    public synchronized Collection<IssueLink> getIssueLinks(Long issueLinkTypeId) {
        List<IssueLink> result = new ArrayList<>();
        for (Link link : links.values()) if (link.type.equals(issueLinkTypeId)) result.add(link);
        return result;
    }

    @Override
    public synchronized void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser) {
        Link removed = links.remove(issueLink.getId());
        if (removed != null && events != null) {
            events.publish(new com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent(removed, java.time.Instant.now()));
        }
    }

    @Override
    public synchronized void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser) {
        if (getIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId) != null) return;
        long id = links.keySet().stream().mapToLong(Long::longValue).max().orElse(9999L) + 1;
        Link link = new Link(id, sourceIssueId, destinationIssueId, issueLinkTypeId, sequence == null ? 0L : sequence);
        links.put(id, link);
        if (events != null) {
            events.publish(new com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent(link, java.time.Instant.now()));
        }
    }

    // the entity engine: direct writes of link rows (no events, as the host's database layer sends none)

    @Override
    public synchronized int removeByAnd(String entityName, Map<String, ?> fields) {
        linkEntity(entityName);
        List<Long> removed = new ArrayList<>();
        for (Link link : links.values()) {
            Map<String, Object> row = Map.of("id", link.id, "source", link.source, "destination", link.destination, "linktype", link.type);
            if (fields.entrySet().stream().allMatch(f -> f.getValue() != null && f.getValue().toString().equals(String.valueOf(row.get(f.getKey()))))) {
                removed.add(link.id);
            }
        }
        removed.forEach(links::remove);
        return removed.size();
    }

    @Override
    public synchronized GenericValue createValue(String entityName, Map<String, Object> fields) {
        linkEntity(entityName);
        long id = links.keySet().stream().mapToLong(Long::longValue).max().orElse(9999L) + 1;
        Object sequence = fields.get("sequence");
        links.put(id, new Link(id, ((Number) fields.get("source")).longValue(), ((Number) fields.get("destination")).longValue(),
                ((Number) fields.get("linktype")).longValue(), sequence == null ? 0L : ((Number) sequence).longValue()));
        Map<String, Object> row = new java.util.HashMap<>(fields);
        row.put("id", id);
        return new GenericValue(entityName, row);
    }

    @Override
    public synchronized List<GenericValue> findByCondition(String entityName, org.ofbiz.core.entity.EntityCondition condition,
            java.util.Collection<String> fieldsToSelect, List<String> orderBy) {
        linkEntity(entityName);
        List<GenericValue> rows = new ArrayList<>();
        for (Link link : links.values()) {
            Map<String, Object> row = Map.of("id", link.id, "source", link.source, "destination", link.destination,
                    "linktype", link.type, "sequence", link.sequence);
            if (condition == null || holds(condition, row)) rows.add(new GenericValue(entityName, row));
        }
        Comparator<GenericValue> order = null;
        for (String field : orderBy == null ? List.<String>of() : orderBy) {
            Comparator<GenericValue> next = Comparator.comparing(v -> (Long) v.get(field.trim().split("\\s+")[0]));
            if (field.trim().toUpperCase(Locale.ROOT).endsWith(" DESC")) next = next.reversed();
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) rows.sort(order);
        return rows;
    }

    /** Whether a row meets a condition: lists joined by AND or OR, a field equal to a value or in a collection. */
    private static boolean holds(org.ofbiz.core.entity.EntityCondition condition, Map<String, Object> row) {
        List<? extends org.ofbiz.core.entity.EntityCondition> parts;
        org.ofbiz.core.entity.EntityOperator operator;
        if (condition instanceof org.ofbiz.core.entity.EntityConditionList) {
            parts = ((org.ofbiz.core.entity.EntityConditionList) condition).getConditions();
            operator = ((org.ofbiz.core.entity.EntityConditionList) condition).getOperator();
        } else if (condition instanceof org.ofbiz.core.entity.EntityExprList) {
            parts = ((org.ofbiz.core.entity.EntityExprList) condition).getExprs();
            operator = ((org.ofbiz.core.entity.EntityExprList) condition).getOperator();
        } else if (condition instanceof org.ofbiz.core.entity.EntityExpr) {
            org.ofbiz.core.entity.EntityExpr expr = (org.ofbiz.core.entity.EntityExpr) condition;
            String own = String.valueOf(row.get(expr.getLhs()));
            // Only IN and EQUALS are understood here. OfBiz also has operators such as LESS_THAN,
            // NOT_EQUAL and LIKE, which throw in this stub.
            if (expr.getOperator() == org.ofbiz.core.entity.EntityOperator.IN) {
                return ((java.util.Collection<?>) expr.getRhs()).stream().anyMatch(v -> own.equals(String.valueOf(v)));
            }
            if (expr.getOperator() == org.ofbiz.core.entity.EntityOperator.EQUALS) return own.equals(String.valueOf(expr.getRhs()));
            throw new IllegalArgumentException("Not an operator of the host stand-in's entity engine: " + expr.getOperator().getCode());
        } else {
            throw new IllegalArgumentException("Not a condition of the host stand-in's entity engine: " + condition);
        }
        boolean and = operator != org.ofbiz.core.entity.EntityOperator.OR;
        for (org.ofbiz.core.entity.EntityCondition part : parts) {
            if (holds(part, row) != and) return !and;
        }
        return and;
    }

    private static void linkEntity(String entityName) {
        if (!"IssueLink".equals(entityName)) throw new IllegalArgumentException("The host stand-in keeps no " + entityName + " rows");
    }

    /**
     * This is empty because nothing here is cached, whereas Jira's delegator clears its entity
     * cache.
     */
    @Override
    public void clearCache() {
    }

    /** Numbers the given links 0, 1, 2... in the given order. */
    @Override
    public synchronized void resetSequences(List<?> issueLinks) {
        long sequence = 0;
        for (Object o : issueLinks) {
            Link link = links.get(((IssueLink) o).getId());
            if (link != null) link.sequence = sequence++;
        }
    }

    @Override
    public boolean isLinkingEnabled() {
        // Jira reads its issue linking option here. This stub instead treats linking as on
        // whenever the seed names at least one link type.
        return !linkTypes.isEmpty();
    }

    // search

    /** The query-language function of an enabled plug-in by its name (any case), or null; the host sets it. */
    java.util.function.Function<String, com.atlassian.jira.plugin.jql.function.JqlFunction> functions = name -> null;
    /** An issue's values of an issue property clause ({@code issue.property[key].path}); the host sets it. */
    java.util.function.BiFunction<Issue, com.atlassian.query.clause.Property, List<String>> propertyValues = (issue, property) -> List.of();
    /** The users' history of viewed issues (the host's issueHistory() function, the sort by lastViewed); the host sets it. */
    com.atlassian.jira.user.UserHistoryManager history;
    /** The values of the function operands of the query being searched, computed once a search. */
    private final ThreadLocal<Map<FunctionOperand, List<String>>> functionValues = new ThreadLocal<>();

    /** A clause on a function the host does not know is an error; the other function clauses are checked by their functions. */
    @Override
    public com.atlassian.jira.util.MessageSet validateQuery(ApplicationUser searcher, Query query) {
        com.atlassian.jira.util.MessageSet messages = new com.atlassian.jira.util.MessageSetImpl();
        for (TerminalClause terminal : functionClauses(query == null ? null : query.getWhereClause(), new ArrayList<>())) {
            FunctionOperand operand = (FunctionOperand) terminal.getOperand();
            if (operand.getName().equalsIgnoreCase("subTaskIssueTypes") || operand.getName().equalsIgnoreCase("standardIssueTypes")
                    || operand.getName().equalsIgnoreCase("issueHistory")) continue;
            com.atlassian.jira.plugin.jql.function.JqlFunction function = functions.apply(operand.getName());
            if (function == null) {
                messages.addErrorMessage("Unable to find JQL function '" + operand.getDisplayString() + "'.");
            } else {
                messages.addMessageSet(function.validate(searcher, operand, terminal));
            }
        }
        return messages;
    }

    private static List<TerminalClause> functionClauses(Clause clause, List<TerminalClause> found) {
        if (clause instanceof TerminalClause) {
            if (((TerminalClause) clause).getOperand() instanceof FunctionOperand) found.add((TerminalClause) clause);
        } else if (clause instanceof com.atlassian.query.clause.MultiClause) {
            for (Clause c : ((com.atlassian.query.clause.MultiClause) clause).getClauses()) functionClauses(c, found);
        } else if (clause instanceof NotClause) {
            functionClauses(((NotClause) clause).getSubClause(), found);
        }
        return found;
    }

    /** The issues the searcher may browse that match the query's clause, in its order (else the seed's), one page. */
    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        List<Issue> found = found(searcher, query, false);
        int start = pager == null ? 0 : Math.min(pager.getStart(), found.size());
        int max = pager == null || pager.getMax() < 0 ? Integer.MAX_VALUE : pager.getMax();
        return new SearchResults<>(new ArrayList<>(found.subList(start, (int) Math.min(found.size(), (long) start + max))));
    }

    /** All issues that match the query, in its order; those the searcher may browse unless security is overridden. */
    List<Issue> found(ApplicationUser searcher, Query query, boolean overrideSecurity) throws SearchException {
        List<Issue> found = new ArrayList<>();
        Map<FunctionOperand, List<String>> values = new HashMap<>();
        for (TerminalClause terminal : functionClauses(query == null ? null : query.getWhereClause(), new ArrayList<>())) {
            FunctionOperand operand = (FunctionOperand) terminal.getOperand();
            // the host's own functions: the sub-task issue types, the standard ones
            boolean subTasks = operand.getName().equalsIgnoreCase("subTaskIssueTypes");
            if (subTasks || operand.getName().equalsIgnoreCase("standardIssueTypes")) {
                List<String> types = new ArrayList<>();
                for (Object type : data.constants.get("issueTypes").values()) {
                    com.atlassian.jira.issue.issuetype.IssueType issueType = (com.atlassian.jira.issue.issuetype.IssueType) type;
                    if (issueType.isSubTask() == subTasks) types.add(issueType.getId());
                }
                values.put(operand, types);
                continue;
            }
            if (operand.getName().equalsIgnoreCase("issueHistory")) {
                List<String> ids = new ArrayList<>();
                for (com.atlassian.jira.user.UserHistoryItem item : history.getHistory(com.atlassian.jira.user.UserHistoryItem.ISSUE, searcher)) {
                    ids.add(item.getEntityId());
                }
                values.put(operand, ids);
                continue;
            }
            com.atlassian.jira.plugin.jql.function.JqlFunction function = functions.apply(operand.getName());
            if (function == null) throw new SearchException("Not a function of the search: " + operand.getName());
            List<String> literals = new ArrayList<>();
            for (com.atlassian.jira.jql.operand.QueryLiteral literal : function.getValues(
                    new com.atlassian.jira.jql.query.QueryCreationContextImpl(searcher, overrideSecurity), operand, terminal)) {
                if (!literal.isEmpty()) literals.add(literal.asString());
            }
            values.put(operand, literals);
        }
        Map<FunctionOperand, List<String>> outer = functionValues.get();
        functionValues.set(values);
        try {
            for (HostData.SeedIssue issue : data.issues.values()) {
                if ((overrideSecurity || data.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), searcher))
                        && (query == null || query.getWhereClause() == null || matches(query.getWhereClause(), issue))) {
                    found.add(issue);
                }
            }
        } finally {
            if (outer == null) functionValues.remove();
            else functionValues.set(outer);
        }
        OrderBy order = query == null ? null : query.getOrderByClause();
        Comparator<Issue> comparator = null;
        for (SearchSort sort : order == null ? List.<SearchSort>of() : order.getSearchSorts()) {
            Comparator<Issue> next = sort.getField().equalsIgnoreCase("lastViewed") ? lastViewed(searcher) : comparator(sort.getField());
            if (sort instanceof Sort && ((Sort) sort).descending || sort instanceof com.atlassian.jira.jql.builder.QueryBuilder.Sort
                    && ((com.atlassian.jira.jql.builder.QueryBuilder.Sort) sort).getOrder() == com.atlassian.query.order.SortOrder.DESC) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) found.sort(comparator);
        return found;
    }

    /** By the time the user last viewed each issue, never-viewed issues first (as the oldest). */
    private Comparator<Issue> lastViewed(ApplicationUser user) {
        Map<String, Long> viewed = new HashMap<>();
        for (com.atlassian.jira.user.UserHistoryItem item : history.getHistory(com.atlassian.jira.user.UserHistoryItem.ISSUE, user)) {
            viewed.put(item.getEntityId(), item.getLastViewed());
        }
        return Comparator.comparingLong(i -> viewed.getOrDefault(String.valueOf(i.getId()), 0L));
    }

    private static Comparator<Issue> comparator(String field) throws SearchException {
        switch (field.toLowerCase(Locale.ROOT)) {
            case "key": case "issuekey": case "issue":
                return Comparator.comparing((Issue i) -> i.getProjectObject().getKey())
                        .thenComparingLong(i -> Long.parseLong(i.getKey().substring(i.getKey().lastIndexOf('-') + 1)));
            case "id":
                return Comparator.comparing(Issue::getId);
            case "summary":
                return Comparator.comparing(Issue::getSummary, String.CASE_INSENSITIVE_ORDER);
            case "project":
                return Comparator.comparing((Issue i) -> i.getProjectObject().getName(), String.CASE_INSENSITIVE_ORDER);
            // Jira can also sort by fields such as priority, created or updated. Here any field
            // other than those above, and lastViewed, throws.
            default:
                throw new SearchException("Not a field to sort by: " + field);
        }
    }

    private boolean matches(Clause clause, Issue issue) throws SearchException {
        if (clause instanceof AndClause) {
            for (Clause c : ((AndClause) clause).getClauses()) if (!matches(c, issue)) return false;
            return true;
        }
        if (clause instanceof OrClause) {
            for (Clause c : ((OrClause) clause).getClauses()) if (matches(c, issue)) return true;
            return false;
        }
        if (clause instanceof NotClause) {
            return !matches(((NotClause) clause).getSubClause(), issue);
        }
        if (!(clause instanceof TerminalClause)) throw new SearchException("Not a clause of the search: " + clause.getName());
        TerminalClause terminal = (TerminalClause) clause;
        List<String> values = values(terminal.getOperand());
        String field = terminal.getName().toLowerCase(Locale.ROOT);
        List<String> own;
        switch (field) {
            case "project":
                own = List.of(issue.getProjectObject().getKey(), issue.getProjectObject().getName(), String.valueOf(issue.getProjectObject().getId()));
                break;
            case "key": case "issuekey": case "issue": case "id":
                own = List.of(issue.getKey(), String.valueOf(issue.getId()));
                break;
            case "status": case "priority": case "resolution": case "issuetype": case "type":
                com.atlassian.jira.issue.IssueConstant constant = field.equals("status") ? issue.getStatusObject()
                        : field.equals("priority") ? issue.getPriorityObject() : field.equals("resolution") ? issue.getResolutionObject()
                        : issue.getIssueTypeObject();
                own = constant == null ? List.of() : List.of(constant.getName(), constant.getId());
                break;
            case "summary":
                String summary = issue.getSummary().toLowerCase(Locale.ROOT);
                boolean contains = values.stream().anyMatch(v -> summary.contains(v.toLowerCase(Locale.ROOT)));
                if (terminal.getOperator() == Operator.LIKE) return contains;
                if (terminal.getOperator() == Operator.NOT_LIKE) return !contains;
                throw new SearchException("summary takes ~ or !~");
            case "issue.property":
                // an issue property at a path (the clause's property), as the host indexes properties
                com.atlassian.query.clause.Property property = terminal instanceof TerminalClauseImpl
                        ? ((TerminalClauseImpl) terminal).getProperty().getOrNull() : null;
                if (property == null) throw new SearchException("issue.property takes a property");
                own = propertyValues.apply(issue, property);
                break;
            case "text":
                // the host's text search: summary, description and environment
                String text = (issue.getSummary() + "\n" + (issue.getDescription() == null ? "" : issue.getDescription()) + "\n"
                        + (issue.getEnvironment() == null ? "" : issue.getEnvironment())).toLowerCase(Locale.ROOT);
                boolean found = values.stream().anyMatch(v -> text.contains(v.toLowerCase(Locale.ROOT)));
                if (terminal.getOperator() == Operator.LIKE) return found;
                if (terminal.getOperator() == Operator.NOT_LIKE) return !found;
                throw new SearchException("text takes ~ or !~");
            default:
                // Fields Jira searches beyond those listed, such as assignee, reporter or created,
                // fail the whole search here.
                throw new SearchException("Not a field of the search: " + terminal.getName());
        }
        boolean any = values.stream().anyMatch(v -> own.stream().anyMatch(v::equalsIgnoreCase));
        switch (terminal.getOperator()) {
            case EQUALS: case IN: return any;
            case NOT_EQUALS: case NOT_IN: return !any;
            default: throw new SearchException("Not an operator of " + terminal.getName() + ": " + terminal.getOperator());
        }
    }

    private List<String> values(Operand operand) throws SearchException {
        List<String> values = new ArrayList<>();
        if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            values.add(single.getLongValue() != null ? single.getLongValue().toString() : single.getStringValue());
        } else if (operand instanceof MultiValueOperand) {
            for (Object value : ((MultiValueOperand) operand).getValues()) {
                if (value instanceof Operand) values.addAll(values((Operand) value));
                else values.add(String.valueOf(value));
            }
        } else if (operand instanceof FunctionOperand && functionValues.get() != null && functionValues.get().containsKey(operand)) {
            values.addAll(functionValues.get().get(operand));
        } else {
            throw new SearchException("Not a value of the search: " + operand.getDisplayString());
        }
        return values;
    }

    // JQL

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|(!=|!~|=|~|\\(|\\)|,)|([^\\s=!~(),\"']+))");

    @Override
    public Query parseQuery(String jqlQuery) throws JqlParseException {
        Parser parser = new Parser(jqlQuery);
        Clause where = !parser.more() || parser.peekWord("order") ? null : parser.or();
        List<SearchSort> sorts = new ArrayList<>();
        if (parser.peekWord("order")) {
            parser.next();
            parser.expectWord("by");
            do {
                String field = parser.value();
                boolean descending = false;
                if (parser.peekWord("asc") || parser.peekWord("desc")) descending = parser.next().equalsIgnoreCase("desc");
                sorts.add(new Sort(field, descending));
            } while (parser.accept(","));
        }
        if (parser.more()) throw parser.error();
        return new ParsedQuery(where, sorts, jqlQuery);
    }

    /** Recursive descent over the tokens: or := and (OR and)*; and := not (AND not)*; not := NOT not | ( or ) | term. */
    private static class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private final List<Integer> positions = new ArrayList<>();
        private int at;

        Parser(String text) {
            this.text = text == null ? "" : text;
            Matcher m = TOKEN.matcher(this.text);
            int end = 0;
            while (end < this.text.length() && m.find(end) && m.start() == end && m.end() > end) {
                String token = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
                tokens.add(token);
                positions.add(m.start(m.group(1) != null ? 1 : m.group(2) != null ? 2 : 3));
                end = m.end();
            }
            if (!this.text.substring(end).isBlank()) {
                throw new JqlParseException(new JqlParseErrorMessage("jira.jql.parse.illegal.character", 1, end + 1, this.text.substring(end).trim()));
            }
        }

        boolean more() {
            return at < tokens.size();
        }

        String next() {
            if (!more()) throw error();
            return tokens.get(at++);
        }

        boolean peekWord(String word) {
            return more() && tokens.get(at).equalsIgnoreCase(word);
        }

        boolean accept(String token) {
            if (peekWord(token)) {
                at++;
                return true;
            }
            return false;
        }

        void expectWord(String word) {
            if (!accept(word)) throw error();
        }

        JqlParseException error() {
            if (!more()) return new JqlParseException(new JqlParseErrorMessage("jira.jql.parse.unexpected.eof", 1, text.length() + 1));
            return new JqlParseException(new JqlParseErrorMessage("jira.jql.parse.unexpected.text", 1, positions.get(at) + 1, tokens.get(at)));
        }

        Clause or() {
            List<Clause> clauses = new ArrayList<>(List.of(and()));
            while (accept("or")) clauses.add(and());
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
        }

        Clause and() {
            List<Clause> clauses = new ArrayList<>(List.of(not()));
            while (accept("and")) clauses.add(not());
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        Clause not() {
            if (accept("not")) return new NotClause(not());
            if (accept("(")) {
                Clause clause = or();
                if (!accept(")")) throw error();
                return clause;
            }
            String field = value();
            String op = next().toLowerCase(Locale.ROOT);
            if (op.equals("not") && accept("in")) op = "not in";
            Operator operator;
            // Only =, !=, ~, !~, in and not in are parsed. JQL's <, >, <=, >=, is, is not, was and
            // changed give a parse error here rather than a clause.
            switch (op) {
                case "=": operator = Operator.EQUALS; break;
                case "!=": operator = Operator.NOT_EQUALS; break;
                case "~": operator = Operator.LIKE; break;
                case "!~": operator = Operator.NOT_LIKE; break;
                case "in": operator = Operator.IN; break;
                case "not in": operator = Operator.NOT_IN; break;
                default: at--; throw error();
            }
            if (operator != Operator.IN && operator != Operator.NOT_IN) {
                return new TerminalClauseImpl(field, operator, single(value()));
            }
            if (at + 1 < tokens.size() && !tokens.get(at).equals("(") && tokens.get(at + 1).equals("(")) {
                // a function: name(arg, ...)
                String name = value();
                next();
                List<String> args = new ArrayList<>();
                if (!accept(")")) {
                    do args.add(value()); while (accept(","));
                    if (!accept(")")) throw error();
                }
                return new TerminalClauseImpl(field, operator, new FunctionOperand(name, args));
            }
            if (!accept("(")) throw error();
            List<String> values = new ArrayList<>();
            do values.add(value()); while (accept(","));
            if (!accept(")")) throw error();
            return new TerminalClauseImpl(field, operator, new MultiValueOperand(values.toArray(new String[0])));
        }

        /** A word or a quoted text (quotes and escapes taken off). */
        String value() {
            String token = next();
            if (token.length() == 1 && "(),=~".contains(token) || token.equals("!=") || token.equals("!~")) {
                at--;
                throw error();
            }
            if (token.startsWith("\"") || token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            return token;
        }

        private static SingleValueOperand single(String value) {
            return value.matches("-?\\d{1,18}") ? new SingleValueOperand(Long.valueOf(value)) : new SingleValueOperand(value);
        }
    }

    private static class Sort implements SearchSort {
        private final String field;
        final boolean descending;

        Sort(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }

        @Override
        public String getField() {
            return field;
        }
    }

    private static class ParsedQuery implements Query {
        private final Clause where;
        private final List<SearchSort> sorts;
        private final String text;

        ParsedQuery(Clause where, List<SearchSort> sorts, String text) {
            this.where = where;
            this.sorts = sorts;
            this.text = text;
        }

        @Override
        public Clause getWhereClause() {
            return where;
        }

        @Override
        public OrderBy getOrderByClause() {
            return () -> sorts;
        }

        @Override
        public String getQueryString() {
            return text;
        }
    }

    private static class LinkType implements IssueLinkType {
        final Long id;
        private final String name;
        private final String inward;
        private final String outward;
        private final String style;

        LinkType(Long id, String name, String inward, String outward, String style) {
            this.id = id;
            this.name = name;
            this.inward = inward;
            this.outward = outward;
            this.style = style;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getInward() {
            return inward;
        }

        @Override
        public String getOutward() {
            return outward;
        }

        @Override
        public String getStyle() {
            return style;
        }

        @Override
        public boolean isSubTaskLinkType() {
            return "jira_subtask".equals(style);
        }

        @Override
        public boolean isSystemLinkType() {
            return style != null && style.startsWith("jira_");
        }
    }

    private class Link implements IssueLink {
        final Long id;
        final Long source;
        final Long destination;
        final Long type;
        volatile long sequence;

        Link(Long id, Long source, Long destination, Long type, long sequence) {
            this.id = id;
            this.source = source;
            this.destination = destination;
            this.type = type;
            this.sequence = sequence;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getSequence() {
            return sequence;
        }

        @Override
        public Long getSourceId() {
            return source;
        }

        @Override
        public Long getDestinationId() {
            return destination;
        }

        @Override
        public Long getLinkTypeId() {
            return type;
        }

        @Override
        public IssueLinkType getIssueLinkType() {
            return linkTypes.get(type);
        }

        @Override
        public Issue getSourceObject() {
            return getIssueObject(source);
        }

        @Override
        public Issue getDestinationObject() {
            return getIssueObject(destination);
        }
    }
}
