/* Stand-in for the issue-tracker host's API (no registry serves it): the JQL query builder behind JqlQueryBuilder.newBuilder(). */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * Builds a query's clause from conditions joined by and / or (and binds closer), not, and sub-clauses, and its sorts.
 * Conditions with no operator between them are joined by the default one (and, unless defaultOr() was called).
 */
public class QueryBuilder implements JqlQueryBuilder, JqlClauseBuilder, JqlOrderByBuilder {
    /** One level of nesting: clauses and the operators between them. */
    private static class Level {
        final List<Object> tokens = new ArrayList<>();
        boolean not;
        final boolean negated;

        Level(boolean negated) {
            this.negated = negated;
        }
    }

    private final Deque<Level> levels = new ArrayDeque<>();
    private final List<SearchSort> sorts = new ArrayList<>();
    private String defaultOperator = "AND";

    QueryBuilder(Query copy) {
        levels.push(new Level(false));
        if (copy != null) {
            if (copy.getWhereClause() != null) addClause(copy.getWhereClause());
            if (copy.getOrderByClause() != null) sorts.addAll(copy.getOrderByClause().getSearchSorts());
        }
    }

    /** A sort by a field, ascending or descending. */
    public static final class Sort implements SearchSort {
        private final String field;
        private final SortOrder order;

        Sort(String field, SortOrder order) {
            this.field = field;
            this.order = order;
        }

        @Override
        public String getField() {
            return field;
        }

        public SortOrder getOrder() {
            return order;
        }
    }

    // the query

    @Override
    public JqlClauseBuilder where() {
        return this;
    }

    @Override
    public JqlOrderByBuilder orderBy() {
        return this;
    }

    @Override
    public JqlQueryBuilder endWhere() {
        return this;
    }

    @Override
    public Query buildQuery() {
        Clause where = buildClause();
        List<SearchSort> order = new ArrayList<>(sorts);
        return new Query() {
            @Override
            public Clause getWhereClause() {
                return where;
            }

            @Override
            public OrderBy getOrderByClause() {
                return () -> order;
            }
        };
    }

    // sorts

    @Override
    public JqlOrderByBuilder setSorts(Collection<SearchSort> newSorts) {
        sorts.clear();
        sorts.addAll(newSorts);
        return this;
    }

    @Override
    public JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort) {
        Sort sort = new Sort(fieldName, order);
        if (makePrimarySort) sorts.add(0, sort); else sorts.add(sort);
        return this;
    }

    @Override
    public JqlOrderByBuilder lastViewedDate(SortOrder order) {
        return addSortForFieldName("lastViewed", order, false);
    }

    // joining

    @Override
    public Clause buildClause() {
        if (levels.size() != 1) throw new IllegalStateException("A sub-clause is not ended");
        return build(levels.peek());
    }

    private static Clause build(Level level) {
        List<Clause> any = new ArrayList<>();
        List<Clause> all = new ArrayList<>();
        for (Object token : level.tokens) {
            if ("OR".equals(token)) {
                any.add(join(all, true));
                all = new ArrayList<>();
            } else if (token instanceof Clause) {
                all.add((Clause) token);
            }
        }
        if (!all.isEmpty()) any.add(join(all, true));
        any.removeIf(c -> c == null);
        return join(any, false);
    }

    private static Clause join(List<Clause> clauses, boolean and) {
        if (clauses.isEmpty()) return null;
        if (clauses.size() == 1) return clauses.get(0);
        return and ? new AndClause(clauses) : new OrClause(clauses);
    }

    @Override
    public JqlClauseBuilder addClause(Clause clause) {
        Level level = levels.peek();
        if (!level.tokens.isEmpty() && level.tokens.get(level.tokens.size() - 1) instanceof Clause) level.tokens.add(defaultOperator);
        level.tokens.add(level.not ? new NotClause(clause) : clause);
        level.not = false;
        return this;
    }

    @Override
    public JqlClauseBuilder and() {
        levels.peek().tokens.add("AND");
        return this;
    }

    @Override
    public JqlClauseBuilder or() {
        levels.peek().tokens.add("OR");
        return this;
    }

    @Override
    public JqlClauseBuilder not() {
        levels.peek().not = true;
        return this;
    }

    @Override
    public JqlClauseBuilder defaultAnd() {
        defaultOperator = "AND";
        return this;
    }

    @Override
    public JqlClauseBuilder defaultOr() {
        defaultOperator = "OR";
        return this;
    }

    @Override
    public JqlClauseBuilder sub() {
        Level parent = levels.peek();
        levels.push(new Level(parent.not));
        parent.not = false;
        return this;
    }

    @Override
    public JqlClauseBuilder endsub() {
        if (levels.size() < 2) throw new IllegalStateException("No sub-clause to end");
        Level level = levels.pop();
        Clause clause = build(level);
        if (clause != null) addClause(level.negated ? new NotClause(clause) : clause);
        return this;
    }

    // conditions

    private static Operand values(String... values) {
        return values.length == 1 ? new SingleValueOperand(values[0]) : new MultiValueOperand(values);
    }

    private static Operand numbers(Collection<Long> values) {
        return values.size() == 1 ? new SingleValueOperand(values.iterator().next()) : new MultiValueOperand(new ArrayList<>(values));
    }

    private JqlClauseBuilder condition(String name, Operator operator, Operand operand) {
        return addClause(new TerminalClauseImpl(name, operator, operand));
    }

    @Override
    public JqlClauseBuilder addStringCondition(String clauseName, Operator operator, String... clauseValues) {
        return condition(clauseName, operator, values(clauseValues));
    }

    @Override
    public JqlClauseBuilder addNumberCondition(String clauseName, Operator operator, Collection<Long> clauseValues) {
        return condition(clauseName, operator, numbers(clauseValues));
    }

    @Override
    public JqlClauseBuilder addNumberCondition(String clauseName, Long... clauseValues) {
        return addNumberCondition(clauseName, clauseValues.length == 1 ? Operator.EQUALS : Operator.IN, Arrays.asList(clauseValues));
    }

    @Override
    public JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args) {
        return condition(clauseName, operator, new FunctionOperand(functionName, args));
    }

    @Override
    public JqlClauseBuilder addEmptyCondition(String clauseName) {
        return condition(clauseName, Operator.IS, EmptyOperand.EMPTY);
    }

    @Override
    public JqlClauseBuilder issueType(String... types) {
        return addStringCondition("issuetype", types.length == 1 ? Operator.EQUALS : Operator.IN, types);
    }

    @Override
    public JqlClauseBuilder project(Long... projectIds) {
        return addNumberCondition("project", projectIds);
    }

    @Override
    public JqlClauseBuilder project(String... projects) {
        return addStringCondition("project", projects.length == 1 ? Operator.EQUALS : Operator.IN, projects);
    }

    @Override
    public JqlClauseBuilder addCondition(String clauseName, Operator operator, Operand operand) {
        return condition(clauseName, operator, operand);
    }

    @Override
    public JqlClauseBuilder savedFilter(String... filters) {
        return addStringCondition("filter", filters.length == 1 ? Operator.EQUALS : Operator.IN, filters);
    }

    @Override
    public JqlClauseBuilder issue(String... keys) {
        return addStringCondition("issuekey", keys.length == 1 ? Operator.EQUALS : Operator.IN, keys);
    }

    @Override
    public JqlClauseBuilder summary(String value) {
        return addStringCondition("summary", Operator.LIKE, value);
    }

    @Override
    public JqlClauseBuilder issueTypeIsSubtask() {
        return addFunctionCondition("issuetype", Operator.IN, "subTaskIssueTypes");
    }

    @Override
    public JqlClauseBuilder issueTypeIsStandard() {
        return addFunctionCondition("issuetype", Operator.IN, "standardIssueTypes");
    }

    /** A condition on one field, its operator and values to come. */
    private ConditionBuilder field(String name) {
        return new ConditionBuilder() {
            public JqlClauseBuilder eq(String value) { return condition(name, Operator.EQUALS, new SingleValueOperand(value)); }
            public JqlClauseBuilder eq(Long value) { return condition(name, Operator.EQUALS, new SingleValueOperand(value)); }
            public JqlClauseBuilder in(String... values) { return condition(name, Operator.IN, new MultiValueOperand(values)); }
            public JqlClauseBuilder notEq(String value) { return condition(name, Operator.NOT_EQUALS, new SingleValueOperand(value)); }
            public JqlClauseBuilder isNotEmpty() { return condition(name, Operator.IS_NOT, EmptyOperand.EMPTY); }
            public JqlClauseBuilder isEmpty() { return condition(name, Operator.IS, EmptyOperand.EMPTY); }
            public JqlClauseBuilder notIn(Long... values) { return condition(name, Operator.NOT_IN, new MultiValueOperand(Arrays.asList(values))); }
            public JqlClauseBuilder in(Long... values) { return condition(name, Operator.IN, new MultiValueOperand(Arrays.asList(values))); }
            public JqlClauseBuilder inNumbers(Collection<Long> values) { return condition(name, Operator.IN, new MultiValueOperand(new ArrayList<>(values))); }
        };
    }

    @Override public ConditionBuilder issueType() { return field("issuetype"); }
    @Override public ConditionBuilder project() { return field("project"); }
    @Override public ConditionBuilder customField(Long customFieldId) { return field("cf[" + customFieldId + "]"); }
    @Override public ConditionBuilder assignee() { return field("assignee"); }
    @Override public ConditionBuilder component() { return field("component"); }
    @Override public ConditionBuilder labels() { return field("labels"); }
    @Override public ConditionBuilder priority() { return field("priority"); }
    @Override public ConditionBuilder reporter() { return field("reporter"); }
    @Override public ConditionBuilder resolution() { return field("resolution"); }
    @Override public ConditionBuilder status() { return field("status"); }
    @Override public ConditionBuilder issue() { return field("issuekey"); }

    /** A field equal to one value, or in several. */
    private JqlClauseBuilder equalsOrIn(String name, String... values) {
        return addStringCondition(name, values.length == 1 ? Operator.EQUALS : Operator.IN, values);
    }

    @Override public JqlClauseBuilder status(String... values) { return equalsOrIn("status", values); }
    @Override public JqlClauseBuilder priority(String... values) { return equalsOrIn("priority", values); }
    @Override public JqlClauseBuilder resolution(String... values) { return equalsOrIn("resolution", values); }
    @Override public JqlClauseBuilder affectedVersion(String... versions) { return equalsOrIn("affectedVersion", versions); }
    @Override public JqlClauseBuilder affectedVersionIsEmpty() { return addEmptyCondition("affectedVersion"); }
    @Override public JqlClauseBuilder fixVersion(String... versions) { return equalsOrIn("fixVersion", versions); }
    @Override public JqlClauseBuilder fixVersionIsEmpty() { return addEmptyCondition("fixVersion"); }
    @Override public JqlClauseBuilder reporterInGroup(String groupName) { return addFunctionCondition("reporter", Operator.IN, "membersOf", groupName); }
    @Override public JqlClauseBuilder reporterIsEmpty() { return addEmptyCondition("reporter"); }
    @Override public JqlClauseBuilder assigneeInGroup(String groupName) { return addFunctionCondition("assignee", Operator.IN, "membersOf", groupName); }
    @Override public JqlClauseBuilder assigneeIsEmpty() { return addEmptyCondition("assignee"); }
    @Override public JqlClauseBuilder labelsIsEmpty() { return addEmptyCondition("labels"); }
    @Override public JqlClauseBuilder componentIsEmpty() { return addEmptyCondition("component"); }
}
