/* Stand-in for the issue-tracker host (no registry serves it): the seed's saved filters, in memory. */
package launcher.jira;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Saved filters of the seed: {@code "filters": [{"id": 10100, "name": "My open issues", "owner": "alice", "jql":
 * "project = DES", "shares": ["logged-in"], "favourite": ["alice"]}]}. A filter is seen by its owner and by those it
 * is shared with (user names, {@code logged-in}, {@code anyone}; {@code "shared": true} is {@code anyone}); a user's
 * favourites are those of them the user sees (without a {@code favourite} list: the owner's).
 * Also the filter manager, which finds any filter by its id.
 */
class HostFilters implements SearchRequestService, com.atlassian.jira.issue.search.SearchRequestManager {
    private final Map<Long, Filter> filters = new LinkedHashMap<>();

    HostFilters(Path seed, JqlQueryParser parser) throws IOException {
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode f : root.path("filters")) {
            Filter filter;
            try {
                filter = new Filter(parser.parseQuery(f.path("jql").asText("")), f.path("owner").asText(null));
            } catch (JqlParseException e) {
                throw new IOException("Filter " + f.path("id") + " of the seed: " + e.getMessage(), e);
            }
            filter.setId(f.path("id").asLong(filters.size() + 10000L));
            filter.setName(f.path("name").asText());
            for (JsonNode s : f.path("shares")) filter.shares.add(s.asText());
            if (f.path("shared").asBoolean(false)) filter.shares.add("anyone");
            for (JsonNode u : f.path("favourite")) filter.favourite.add(u.asText());
            if (!f.has("favourite") && filter.owner != null) filter.favourite.add(filter.owner);
            filters.put(filter.getId(), filter);
        }
    }

    @Override
    public SearchRequest getFilter(JiraServiceContext context, Long filterId) {
        // An unknown id, or a filter the user may not see, gives null here with no error added to
        // the context; Jira's service adds one there.
        Filter filter = filterId == null ? null : filters.get(filterId);
        return filter != null && filter.visibleTo(context.getLoggedInApplicationUser()) ? filter : null;
    }

    /** Any filter by its id, whoever may see it. */
    @Override
    public SearchRequest getSearchRequestById(Long id) {
        return id == null ? null : filters.get(id);
    }

    @Override
    public Collection<SearchRequest> getFavouriteFilters(ApplicationUser user) {
        List<SearchRequest> result = new ArrayList<>();
        for (Filter filter : filters.values()) {
            if (user != null && filter.favourite.contains(user.getName()) && filter.visibleTo(user)) result.add(filter);
        }
        return result;
    }

    /** The filters the user sees whose name contains the parameters' name (case ignored; all when none), a page of them. */
    @Override
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext context, SharedEntitySearchParameters parameters,
            int pagePosition, int pageWidth) {
        // Only the name is read from the parameters here; Jira's search also applies the others,
        // such as owner, description, favourites and sort.
        String name = parameters.getName() == null ? "" : parameters.getName().toLowerCase(Locale.ROOT);
        List<SearchRequest> found = new ArrayList<>();
        for (Filter filter : filters.values()) {
            if (filter.visibleTo(context.getLoggedInApplicationUser()) && filter.getName().toLowerCase(Locale.ROOT).contains(name)) found.add(filter);
        }
        int from = Math.min(found.size(), Math.max(0, pagePosition) * Math.max(0, pageWidth));
        int to = Math.min(found.size(), from + Math.max(0, pageWidth));
        return new SharedEntitySearchResult<>(new ArrayList<>(found.subList(from, to)), to < found.size(), found.size());
    }

    private static class Filter extends SearchRequest {
        final String owner;
        final Set<String> shares = new HashSet<>();
        final Set<String> favourite = new HashSet<>();

        Filter(com.atlassian.query.Query query, String owner) {
            super(query);
            this.owner = owner;
        }

        boolean visibleTo(ApplicationUser user) {
            if (shares.contains("anyone")) return true;
            return user != null && (user.getName().equals(owner) || shares.contains("logged-in") || shares.contains(user.getName()));
        }
    }
}
