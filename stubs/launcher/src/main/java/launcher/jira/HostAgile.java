/* Stand-in for the issue-tracker host's agile add-on (no registry serves it): boards, sprints, epics and rank from the seed file, in memory. */
package launcher.jira;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuelink.ManagedIssueLinkTypesService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.greenhopper.api.rank.RankChange;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.model.validation.ErrorCollection;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequest;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.issuelink.EpicService;
import com.atlassian.greenhopper.service.issuelink.IssueLinkRequest;
import com.atlassian.greenhopper.service.issuelink.IssueUnlinkRequest;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintIssueService;
import com.atlassian.greenhopper.service.sprint.SprintQuery;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.joda.time.DateTime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The agile add-on of the issue tracker, as the launcher's plug-in {@value #PLUGIN_KEY} (descriptor
 * {@code launcher/jira/agile/atlassian-plugin.xml}, loaded when the seed has "agile"). Seed file (JSON):
 * <pre>"agile": {"version": "8.0.0", "epicIssueType": "10003", "epicLinkType": 102,
 *   "fields": {"sprint": 10400, "epicLink": 10401, "epicName": 10402, "rank": 10403},
 *   "boards": [{"id": 1, "name": "Design board", "filter": 10100}],
 *   "sprints": [{"id": 1, "name": "Sprint 1", "board": 1, "state": "active|future|closed", "issues": ["DES-1"]}],
 *   "epicNames": {"DES-5": "Branding"}, "rank": ["DES-2", "DES-1"]}</pre>
 * An issue's epic is the source of its inward link of the epic link type (seed "links"); an issue missing from
 * "rank" ranks after the ranked ones, by id. The custom fields are the add-on's: sprint (its sprints), epic link
 * (the epic issue), epic name, rank (the rank as text); the index holds the sprint ids, the epic id and the rank.
 */
public class HostAgile {
    public static final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";

    private final HostData data;
    private final HostIssues issues;
    private final HostFields fields;
    private final EventPublisher events;
    final String epicIssueType;
    final long epicLinkType;
    final long sprintField, epicLinkField, epicNameField, rankField;
    final Map<Long, Board> boards = new LinkedHashMap<>();
    final Map<Long, GhSprint> sprints = new LinkedHashMap<>();
    /** Issue id to the ids of its sprints, oldest first. */
    final Map<Long, List<Long>> sprintsOfIssue = new LinkedHashMap<>();
    final Map<String, String> epicNames = new LinkedHashMap<>();
    /** Issue ids in rank order. */
    final List<Long> rank = new ArrayList<>();

    HostAgile(Path seed, HostData data, HostIssues issues, HostFields fields, HostIndex index, EventPublisher events) throws IOException {
        this.data = data;
        this.issues = issues;
        this.fields = fields;
        this.events = events;
        JsonNode agile = new ObjectMapper().readTree(seed.toFile()).path("agile");
        epicIssueType = agile.path("epicIssueType").asText(null);
        epicLinkType = agile.path("epicLinkType").asLong();
        sprintField = agile.path("fields").path("sprint").asLong();
        epicLinkField = agile.path("fields").path("epicLink").asLong();
        epicNameField = agile.path("fields").path("epicName").asLong();
        rankField = agile.path("fields").path("rank").asLong();
        for (JsonNode b : agile.path("boards")) {
            Board board = new Board(b.path("id").asLong(), b.path("name").asText(), b.path("filter").asLong());
            boards.put(board.id, board);
        }
        long sequence = 1;
        for (JsonNode s : agile.path("sprints")) {
            String state = s.path("state").asText("future");
            GhSprint sprint = new GhSprint(s.path("id").asLong(), s.path("name").asText(), s.path("board").asLong(), sequence++, state);
            sprints.put(sprint.id, sprint);
            for (JsonNode key : s.path("issues")) {
                sprintsOfIssue.computeIfAbsent(data.issue(key.asText()).getId(), i -> new ArrayList<>()).add(sprint.id);
            }
        }
        agile.path("epicNames").fields().forEachRemaining(e -> epicNames.put(e.getKey(), e.getValue().asText()));
        for (JsonNode key : agile.path("rank")) {
            rank.add(data.issue(key.asText()).getId());
        }
        fields.addPluginField(sprintField, "Sprint", PLUGIN_KEY + ":gh-sprint", issue -> {
            List<Sprint> own = sprintsOf(issue.getId());
            return own.isEmpty() ? null : own;
        });
        fields.addPluginField(epicLinkField, "Epic Link", PLUGIN_KEY + ":gh-epic-link", issue -> epicOf(issue.getId()));
        fields.addPluginField(epicNameField, "Epic Name", PLUGIN_KEY + ":gh-epic-label", issue -> epicNames.get(issue.getKey()));
        fields.addPluginField(rankField, "Rank", PLUGIN_KEY + ":gh-lexo-rank", issue -> rankText(issue.getId()));
        index.indexers.add((issue, document) -> {
            for (Sprint sprint : sprintsOf(issue.getId())) {
                document.add(new StringField("customfield_" + sprintField, String.valueOf(sprint.getId()), Field.Store.YES));
            }
            Issue epic = epicOf(issue.getId());
            if (epic != null) {
                document.add(new StringField("customfield_" + epicLinkField, String.valueOf(epic.getId()), Field.Store.YES));
            }
            document.add(new StringField("customfield_" + rankField, rankText(issue.getId()), Field.Store.YES));
        });
    }

    synchronized List<Sprint> sprintsOf(Long issueId) {
        List<Sprint> result = new ArrayList<>();
        for (Long id : sprintsOfIssue.getOrDefault(issueId, List.of())) result.add(sprints.get(id));
        return result;
    }

    /** The source of the issue's inward epic link whose source is an epic. */
    Issue epicOf(Long issueId) {
        for (IssueLink link : issues.getInwardLinks(issueId)) {
            if (link.getIssueLinkType().getId() == epicLinkType && epicIssueType.equals(link.getSourceObject().getIssueTypeId())) {
                return link.getSourceObject();
            }
        }
        return null;
    }

    /** The issue's place in rank order as sortable text ("0|" and six digits); unranked issues after, by id. */
    synchronized String rankText(Long issueId) {
        int place = rank.indexOf(issueId);
        long position = place >= 0 ? place : rank.size() + issueId;
        return String.format("0|%09d", position);
    }

    private synchronized int comparePosition(Issue a, Issue b) {
        return rankText(a.getId()).compareTo(rankText(b.getId()));
    }

    /** Moves the issue next to the other one (after it or before it) in rank order. */
    private synchronized void rank(Issue issue, Issue other, boolean after) {
        // Every issue gets a place in rank here, so after one move the by-id tail no longer
        // applies; the add-on changes only the moved issue's rank value.
        List<Long> order = new ArrayList<>(data.issues.values().stream().map(Issue::getId)
            .sorted((a, b) -> rankText(a).compareTo(rankText(b))).toList());
        order.remove(issue.getId());
        int at = order.indexOf(other.getId());
        order.add(after ? at + 1 : at, issue.getId());
        rank.clear();
        rank.addAll(order);
    }

    private void changed(Issue issue, ApplicationUser user) {
        if (events != null) {
            events.publish(new IssueEvent(issue, user, EventType.ISSUE_UPDATED_ID, new LinkedHashMap<>()));
        }
    }

    private CustomField field(long id) {
        return fields.getCustomFieldObject(id);
    }

    // the add-on's outcomes

    static <T> ServiceOutcome<T> ok(T value) {
        return new Outcome<>(value, null);
    }

    static <T> ServiceOutcome<T> error(ErrorCollection.Reason reason, String message) {
        return new Outcome<>(null, new Errors(reason, message));
    }

    static <T> com.atlassian.jira.bc.ServiceOutcome<T> jiraOutcome(T value, String missing) {
        return new com.atlassian.jira.bc.ServiceOutcome<T>() {
            public T get() { return value; }
            // Validity follows the value here: a null value always counts as an error, while the
            // host's outcomes are valid whenever their error collection is empty.
            public boolean isValid() { return value != null; }
            public com.atlassian.jira.util.ErrorCollection getErrorCollection() {
                com.atlassian.jira.util.SimpleErrorCollection errors = new com.atlassian.jira.util.SimpleErrorCollection();
                if (value == null) errors.addErrorMessage(missing);
                return errors;
            }
        };
    }

    public static final class Outcome<T> implements ServiceOutcome<T> {
        private final T value;
        private final ErrorCollection errors;

        Outcome(T value, ErrorCollection errors) {
            this.value = value;
            this.errors = errors;
        }

        public boolean isValid() { return errors == null; }
        public T getValue() { return value; }
        public ErrorCollection getErrors() { return errors == null ? new Errors(null, null) : errors; }
    }

    static final class Errors implements ErrorCollection {
        private final Reason reason;
        private final String message;

        Errors(Reason reason, String message) {
            this.reason = reason;
            this.message = message;
        }

        public boolean hasAnyErrors() { return reason != null; }
        public Set<Reason> getReasons() { return reason == null ? Set.of() : Set.of(reason); }
        public String toString() { return message == null ? "[]" : "[" + message + "]"; }
    }

    /** A board: its name and saved filter. */
    public static final class Board implements com.atlassian.greenhopper.model.rapid.RapidView {
        final long id;
        final String name;
        final long filter;

        Board(long id, String name, long filter) {
            this.id = id;
            this.name = name;
            this.filter = filter;
        }

        public Long getId() { return id; }
        public String getName() { return name; }
        public Long getSavedFilterId() { return filter; }
        /**
         * Always true, unlike the add-on, where a kanban board has no sprint support.
         */
        public boolean isSprintSupportEnabled() { return true; }
    }

    public static final class GhSprint implements Sprint {
        final long id;
        final String name;
        final long board;
        final long sequence;
        final String state;

        GhSprint(long id, String name, long board, long sequence, String state) {
            this.id = id;
            this.name = name;
            this.board = board;
            this.sequence = sequence;
            this.state = state;
        }

        public Long getId() { return id; }
        public String getName() { return name; }
        public Long getRapidViewId() { return board; }
        public Long getSequence() { return sequence; }
        /**
         * Goal and dates are always null, whereas in the add-on a started sprint carries its start
         * and end dates.
         */
        public String getGoal() { return null; }
        public DateTime getStartDate() { return null; }
        public DateTime getEndDate() { return null; }
        public DateTime getCompleteDate() { return null; }
        public boolean isClosed() { return "closed".equals(state); }
        public boolean isFuture() { return "future".equals(state); }
        public boolean isActive() { return "active".equals(state); }
    }

    // the add-on's components (descriptor launcher/jira/agile/atlassian-plugin.xml)

    /** The sprint service; its sprint manager answers without a user (the add-on's own module field "sprintManager"). */
    public static class Sprints implements SprintService {
        private final HostAgile agile;
        private final SprintManager sprintManager;

        public Sprints(HostAgile agile) {
            this.agile = agile;
            this.sprintManager = new SprintManager(agile);
        }

        public ServiceOutcome<Sprint> getSprint(ApplicationUser user, long sprintId) {
            return sprintManager.getSprint(sprintId);
        }

        public ServiceOutcome<Page<Sprint>> getSprints(ApplicationUser user, com.atlassian.greenhopper.model.rapid.RapidView rapidView,
                                                       PageRequest pageRequest, SprintQuery sprintQuery) {
            List<Sprint> result = new ArrayList<>();
            for (GhSprint sprint : agile.sprints.values()) {
                // The sprint query and the user are ignored, so every sprint of the board is
                // listed whatever states the query names.
                if (sprint.board == rapidView.getId()) result.add(sprint);
            }
            List<Sprint> page = result.subList(Math.min(pageRequest.getStart(), result.size()),
                (int) Math.min(result.size(), (long) pageRequest.getStart() + pageRequest.getLimit()));
            return ok(() -> page);
        }

        public ServiceOutcome<List<Sprint>> findSprintsByName(ApplicationUser user, String query, int maxResults, boolean excludeCompleted) {
            List<Sprint> result = new ArrayList<>();
            for (GhSprint sprint : agile.sprints.values()) {
                if (result.size() < maxResults && sprint.name.toLowerCase().contains(query.toLowerCase()) && !(excludeCompleted && sprint.isClosed())) {
                    result.add(sprint);
                }
            }
            return ok(result);
        }
    }

    public static class SprintManager {
        private final HostAgile agile;

        SprintManager(HostAgile agile) {
            this.agile = agile;
        }

        public ServiceOutcome<Sprint> getSprint(long sprintId) {
            Sprint sprint = agile.sprints.get(sprintId);
            return sprint == null ? error(ErrorCollection.Reason.NOT_FOUND, "No sprint " + sprintId) : ok(sprint);
        }

        public ServiceOutcome<Collection<Sprint>> getAllSprints() {
            return ok(new ArrayList<>(agile.sprints.values()));
        }
    }

    /** Moving issues to a sprint takes them out of their other open sprints; a closed sprint takes no issues. */
    public static class SprintIssues implements SprintIssueService {
        private final HostAgile agile;

        public SprintIssues(HostAgile agile) {
            this.agile = agile;
        }

        public ServiceOutcome<?> moveIssuesToSprint(ApplicationUser user, Sprint sprint, Collection<Issue> issues) {
            if (sprint.isClosed()) return error(ErrorCollection.Reason.VALIDATION_FAILED, "Sprint " + sprint.getName() + " is closed");
            synchronized (agile) {
                for (Issue issue : issues) {
                    List<Long> own = agile.sprintsOfIssue.computeIfAbsent(issue.getId(), i -> new ArrayList<>());
                    own.removeIf(id -> !agile.sprints.get(id).isClosed());
                    own.add(sprint.getId());
                }
            }
            issues.forEach(issue -> agile.changed(issue, user));
            return ok(sprint);
        }

        public ServiceOutcome<?> removeIssuesFromSprint(ApplicationUser user, Sprint sprint, Collection<Issue> issues) {
            synchronized (agile) {
                for (Issue issue : issues) {
                    agile.sprintsOfIssue.getOrDefault(issue.getId(), new ArrayList<>()).remove(sprint.getId());
                }
            }
            issues.forEach(issue -> agile.changed(issue, user));
            return ok(sprint);
        }
    }

    /** The epic issue type, the epic link type and the add-on's custom fields. */
    public static class Managed implements ManagedCustomFieldsService, ManagedIssueTypesService, ManagedIssueLinkTypesService {
        private final HostAgile agile;

        public Managed(HostAgile agile) {
            this.agile = agile;
        }

        public com.atlassian.jira.bc.ServiceOutcome<CustomField> getEpicNameCustomField() {
            return jiraOutcome(agile.field(agile.epicNameField), "No epic name field");
        }

        public com.atlassian.jira.bc.ServiceOutcome<CustomField> getEpicLinkCustomField() {
            return jiraOutcome(agile.field(agile.epicLinkField), "No epic link field");
        }

        public com.atlassian.jira.bc.ServiceOutcome<CustomField> getSprintCustomField() {
            return jiraOutcome(agile.field(agile.sprintField), "No sprint field");
        }

        public com.atlassian.jira.bc.ServiceOutcome<IssueType> getEpicIssueType() {
            IssueType type = null;
            for (IssueType t : agile.fields.getAllIssueTypeObjects()) {
                if (t.getId().equals(agile.epicIssueType)) type = t;
            }
            return jiraOutcome(type, "No epic issue type");
        }

        public com.atlassian.jira.bc.ServiceOutcome<IssueLinkType> getEpicLinkIssueLinkType() {
            IssueLinkType type = null;
            for (IssueLinkType t : agile.issues.getIssueLinkTypes(false)) {
                if (t.getId() == agile.epicLinkType) type = t;
            }
            return jiraOutcome(type, "No epic link type");
        }
    }

    /** An issue's epic is the source of its epic link: linking replaces the issue's epic link, unlinking removes it. */
    public static class Epics implements EpicService {
        private final HostAgile agile;

        public Epics(HostAgile agile) {
            this.agile = agile;
        }

        public ServiceOutcome<?> addIssuesToEpic(IssueLinkRequest request) {
            if (!agile.epicIssueType.equals(request.getEpic().getIssueTypeId())) {
                return error(ErrorCollection.Reason.VALIDATION_FAILED, request.getEpic().getKey() + " is not an epic");
            }
            for (Issue issue : request.getIssues()) {
                unlink(issue, request.getUser());
                agile.issues.createIssueLink(request.getEpic().getId(), issue.getId(), agile.epicLinkType, 0L, request.getUser());
                agile.changed(issue, request.getUser());
            }
            return ok(request.getEpic());
        }

        public ServiceOutcome<?> removeEpicFromIssues(IssueUnlinkRequest request) {
            for (Issue issue : request.getIssues()) {
                unlink(issue, request.getUser());
                agile.changed(issue, request.getUser());
            }
            return ok(request.getIssues());
        }

        private void unlink(Issue issue, ApplicationUser user) {
            for (IssueLink link : new ArrayList<>(agile.issues.getInwardLinks(issue.getId()))) {
                if (link.getIssueLinkType().getId() == agile.epicLinkType) agile.issues.removeIssueLink(link, user);
            }
        }
    }

    /** One rank field, the seed's; ranking moves an issue next to another. */
    public static class Ranks implements RankService {
        private final HostAgile agile;

        public Ranks(HostAgile agile) {
            this.agile = agile;
        }

        public com.atlassian.jira.bc.ServiceOutcome<RankChange> rankAfter(ApplicationUser user, long customFieldId, Issue issueToRank, Issue rankAfterIssue) {
            return rank(user, customFieldId, issueToRank, rankAfterIssue, true);
        }

        public com.atlassian.jira.bc.ServiceOutcome<RankChange> rankBefore(ApplicationUser user, long customFieldId, Issue issueToRank, Issue rankBeforeIssue) {
            return rank(user, customFieldId, issueToRank, rankBeforeIssue, false);
        }

        public com.atlassian.jira.bc.ServiceOutcome<RankChange> rankAfter(com.atlassian.crowd.embedded.api.User user, long customFieldId, Issue issueToRank, Issue rankAfterIssue) {
            return rank(agile.data.getUserByName(user.getName()), customFieldId, issueToRank, rankAfterIssue, true);
        }

        public com.atlassian.jira.bc.ServiceOutcome<RankChange> rankBefore(com.atlassian.crowd.embedded.api.User user, long customFieldId, Issue issueToRank, Issue rankBeforeIssue) {
            return rank(agile.data.getUserByName(user.getName()), customFieldId, issueToRank, rankBeforeIssue, false);
        }

        private com.atlassian.jira.bc.ServiceOutcome<RankChange> rank(ApplicationUser user, long fieldId, Issue issue, Issue other, boolean after) {
            if (!isRankField(fieldId)) return jiraOutcome(null, "Field " + fieldId + " is not a rank field");
            agile.rank(issue, other, after);
            agile.changed(issue, user);
            return jiraOutcome(new RankChange() { }, null);
        }

        public boolean isRankField(Long customFieldId) {
            return customFieldId != null && customFieldId == agile.rankField;
        }

        public int compareIssuePosition(Long rankFieldId, Issue issue1, Issue issue2) {
            // The rank field id is ignored; the seed's single rank order decides.
            return agile.comparePosition(issue1, issue2);
        }

        public com.atlassian.jira.bc.ServiceOutcome<CustomField> getDefaultRankField() {
            return jiraOutcome(agile.field(agile.rankField), "No rank field");
        }

        public Collection<CustomField> getRankFields() {
            CustomField field = agile.field(agile.rankField);
            return field == null ? Collections.emptyList() : List.of(field);
        }
    }

    /** The module that holds the board service (module field "rapidViewService"). */
    public static class RapidViewApi {
        private final RapidViews rapidViewService;

        public RapidViewApi(HostAgile agile) {
            rapidViewService = new RapidViews(agile);
        }
    }

    /** Boards: every board is visible to every user. */
    public static class RapidViews {
        private final HostAgile agile;

        RapidViews(HostAgile agile) {
            this.agile = agile;
        }

        public ServiceOutcome<com.atlassian.greenhopper.model.rapid.RapidView> getRapidView(ApplicationUser user, Long id) {
            Board board = agile.boards.get(id);
            return board == null ? error(ErrorCollection.Reason.NOT_FOUND, "No board " + id) : ok(board);
        }

        public ServiceOutcome<List<com.atlassian.greenhopper.model.rapid.RapidView>> getRapidViews(ApplicationUser user) {
            return ok(new ArrayList<>(agile.boards.values()));
        }
    }

    /** Boards of a project: the boards whose filter finds an issue of the project. */
    public static class ProjectRapidViews implements com.atlassian.greenhopper.service.rapid.ProjectRapidViewService {
        private final HostAgile agile;
        private final com.atlassian.jira.issue.search.SearchRequestManager filters;

        public ProjectRapidViews(HostAgile agile, com.atlassian.jira.issue.search.SearchRequestManager filters) {
            this.agile = agile;
            this.filters = filters;
        }

        public ServiceOutcome<List<com.atlassian.greenhopper.model.rapid.RapidView>> findRapidViewsByProject(ApplicationUser user, com.atlassian.jira.project.Project project) {
            List<com.atlassian.greenhopper.model.rapid.RapidView> result = new ArrayList<>();
            for (Board board : agile.boards.values()) {
                if (projects(user, board).contains(project)) result.add(board);
            }
            return ok(result);
        }

        public ServiceOutcome<Set<com.atlassian.jira.project.Project>> findProjectsByRapidView(ApplicationUser user, com.atlassian.greenhopper.model.rapid.RapidView rapidView) {
            Board board = agile.boards.get(rapidView.getId());
            return board == null ? error(ErrorCollection.Reason.NOT_FOUND, "No board " + rapidView.getId()) : ok(projects(user, board));
        }

        private Set<com.atlassian.jira.project.Project> projects(ApplicationUser user, Board board) {
            Set<com.atlassian.jira.project.Project> result = new LinkedHashSet<>();
            com.atlassian.jira.issue.search.SearchRequest filter = filters.getSearchRequestById(board.filter);
            if (filter != null) {
                try {
                    for (Issue issue : agile.issues.found(user, filter.getQuery(), true)) result.add(issue.getProjectObject());
                } catch (com.atlassian.jira.issue.search.SearchException e) {
                    // a filter that does not run finds no projects
                }
            }
            return result;
        }
    }
}
