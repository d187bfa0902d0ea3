/*
 * Finds which saved filters a filter id or a JQL string depends on, and renders each one as a leaf
 * node. The clause visitor walks a JQL where-clause, and each "filter" clause hands its operand to
 * the operand visitor. That visitor resolves names or ids to saved filters and walks their queries
 * in turn, recursively. Three maps keep results across calls: requests by id here, and dependency
 * sets by name and by id in the operand visitor, so a repeated filter is fetched and walked once.
 * Results become "id ; name ; query" leaves.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.OperandVisitor;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedFiltersContainer {
  private static final Logger log = LoggerFactory.getLogger(SavedFiltersContainer.class);

  /**
   * Caches lookups by filter id, misses included as empty Optionals, so a missing filter is not
   * queried again; name lookups also store the requests they find here.
   */
  private final Map<Long, Optional<SearchRequest>> myKnownFilters = new HashMap<>();
  private final SearchRequestManager myRequestManager;
  private final JqlQueryParser myJqlParser;
  private final FilterCollectorClauseVisitor myClauseVisitor;
  private final FilterCollectorOperandVisitor myOperandVisitor;

  public SavedFiltersContainer(SearchRequestManager requestManager, JqlQueryParser jqlParser) {
    myRequestManager = requestManager;
    myJqlParser = jqlParser;
    myClauseVisitor = new FilterCollectorClauseVisitor();
    myOperandVisitor = new FilterCollectorOperandVisitor();
  }

  /**
   * The result holds the filter itself plus every filter reached through its query, transitively;
   * an unknown id gives an empty list.
   */
  @NotNull
  public Collection<NodeInfo> leaves(long filterId) {
    return toNodes(myOperandVisitor.getFiltersById(filterId));
  }

  @NotNull
  public Collection<NodeInfo> leaves(String jql) {
    // Unparseable JQL makes parseJql return null, which gives an empty list instead of an
    // exception.
    Query query = parseJql(jql);
    return query == null ? Collections.emptyList() : toNodes(visitQuery(query));
  }

  @NotNull
  private List<NodeInfo> toNodes(@NotNull Set<Long> ids) {
    // Ids whose saved filter cannot be found are dropped by the flatMap, so the list may be
    // shorter than the set; order follows set iteration.
    return ids.stream().map(this::getRequestById).flatMap(SavedFiltersContainer::toStream)
      .map(req -> NodeInfo.leaf(String.format(
        "%s ; %s ; %s",req.getId(), req.getName(), req.getQuery().getQueryString())))
      .collect(Collectors.toList());
  }

  @NotNull
  private Set<Long> visitQuery(@NotNull Query query) {
    // A query with no where clause, such as empty JQL, references no filters.
    final Clause whereClause = query.getWhereClause();
    return whereClause != null ? whereClause.accept(myClauseVisitor) : Collections.emptySet();
  }

  private Optional<SearchRequest> getRequestById(long filterId) {
    return computeIfAbsent(myKnownFilters, filterId,
      id -> Optional.ofNullable(myRequestManager.getSearchRequestById(id)));
  }

  /**
   * Unlike Map.computeIfAbsent, the compute function here may add entries to the same map, which
   * the recursive resolution does; putIfAbsent then keeps any value stored during that nested
   * call. A null computed value is not treated as cached and is recomputed next time.
   */
  private static <K, V> V computeIfAbsent(Map<K, V> map, K id, Function<K, V> compute) {
    V value = map.get(id);
    if (value == null) {
      value = compute.apply(id);
      map.putIfAbsent(id, value);
    }
    return value;
  }

  private static <T> Stream<T> toStream(Optional<T> optional) {
    return optional.map(Stream::of).orElse(Stream.empty());
  }

  //==================================
  // JQL parsing
  //==================================

  private Query parseJql(String jql) {
    try {
      return myJqlParser.parseQuery(jql);
    } catch (JqlParseException e) {
      // Logs at info level and returns null; callers treat null as referencing no filters.
      log.info("Unable to parse query: " + jql);
      return null;
    }
  }

  /**
   * Collects filter ids from a clause tree: AND and OR take the union of their children, and NOT
   * looks through to its sub-clause, so negated filter references still count.
   */
  private class FilterCollectorClauseVisitor implements ClauseVisitor<Set<Long>> {
    @Override
    public Set<Long> visit(AndClause andClause) {
      return visitClauses(andClause.getClauses());
    }

    @Override
    public Set<Long> visit(NotClause notClause) {
      return notClause.getSubClause().accept(this);
    }

    @Override
    public Set<Long> visit(OrClause orClause) {
      return visitClauses(orClause.getClauses());
    }

    @Override
    public Set<Long> visit(TerminalClause terminalClause) {
      // Only a clause whose name equals "filter" exactly, case-sensitively, is resolved; every
      // other terminal clause contributes nothing.
      if ("filter".equals(terminalClause.getName())) {
        return terminalClause.getOperand().accept(myOperandVisitor);
      }
      return Collections.emptySet();
    }

    @Override
    public Set<Long> visit(WasClause wasClause) {
      return Collections.emptySet();
    }

    @Override
    public Set<Long> visit(ChangedClause changedClause) {
      return Collections.emptySet();
    }

    private Set<Long> visitClauses(List<Clause> clauses) {
      // A null child list gives an empty set; the children's sets are merged into one, which
      // removes duplicates.
      return clauses == null ? Collections.emptySet() :
        clauses.stream().map(c -> c.accept(this)).flatMap(Collection::stream).collect(Collectors.toSet());
    }
  }

  private class FilterCollectorOperandVisitor implements OperandVisitor<Set<Long>> {
    /**
     * Memoize resolved dependency sets per normalized filter name and per filter id, shared by
     * every call on the container.
     */
    private final Map<String, Set<Long>> myFiltersByName = new HashMap<>();
    private final Map<Long, Set<Long>> myFiltersById = new HashMap<>();

    @Override
    public Set<Long> visit(EmptyOperand emptyOperand) {
      return Collections.emptySet();
    }

    @Override
    public Set<Long> visit(FunctionOperand functionOperand) {
      // function operands are not resolved to filters
      return Collections.emptySet();
    }

    @Override
    public Set<Long> visit(MultiValueOperand multiValueOperand) {
      final List<Operand> values = multiValueOperand.getValues();
      // Each value in a list such as (10010, "Bugs") is resolved on its own and the results are
      // merged.
      return values == null ? Collections.emptySet() :
        values.stream().map(o -> o.accept(this)).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    public Set<Long> visit(SingleValueOperand singleValueOperand) {
      // A string value wins over a long value; names are trimmed and lowercased with the root
      // locale, so " Bugs " and "bugs" share one cache entry.
      String name = singleValueOperand.getStringValue();
      if (name != null) {
        name = name.trim().toLowerCase(Locale.ROOT);
        return computeIfAbsent(myFiltersByName, name, this::visitFilerName);
      }
      final Long filterId = singleValueOperand.getLongValue();
      // A numeric operand such as filter = 10010 is taken as a filter id rather than a name.
      if (filterId != null) {
        return getFiltersById(filterId);
      }
      return Collections.emptySet();
    }

    @NotNull
    Set<Long> getFiltersById(long id) {
      return computeIfAbsent(myFiltersById, id, this::visitFilterId);
    }

    private Set<Long> visitFilterId(long id) {
      // Example: if filter 5's query is "filter = 7" and filter 7 has no filter clause, id 5
      // yields {7, 5}.
      Function<SearchRequest, Set<Long>> processRequest = request -> {
        final Set<Long> dependentFilters = new HashSet<>(visitQuery(request.getQuery()));
        dependentFilters.add(id);
        return dependentFilters;
      };
      // A missing filter yields an empty set, so its own id is not added to the results.
      return getRequestById(id).map(processRequest).orElse(Collections.emptySet());
    }

    private Set<Long> visitFilerName(String name) {
      // Several filters may share a name ignoring case; the sets for all of them are merged.
      List<SearchRequest> requests = myRequestManager.findByNameIgnoreCase(name);
      if (requests == null) {
        return Collections.emptySet();
      }
      Function<SearchRequest, Set<Long>> processRequest = request -> {
        final Long filterId = request.getId();
        // A request without an id cannot be cached by id, so its query is walked directly.
        if (filterId == null) {
          return visitQuery(request.getQuery());
        }
        // Seeds the id cache with the request already fetched, so getFiltersById does not look it
        // up again.
        myKnownFilters.put(request.getId(), Optional.of(request));
        return getFiltersById(filterId);
      };
      // The collector flattens the per-request sets into one HashSet.
      return requests.stream().map(processRequest).collect(HashSet::new, Set::addAll, Set::addAll);
    }
  }
}
