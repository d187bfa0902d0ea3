/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

public interface JqlClauseBuilder {
    JqlClauseBuilder and();
    ConditionBuilder issueType();
    JqlQueryBuilder endWhere();
    com.atlassian.query.Query buildQuery();
    JqlClauseBuilder addClause(com.atlassian.query.clause.Clause clause);
    JqlClauseBuilder addFunctionCondition(String clauseName, com.atlassian.query.operator.Operator operator, String functionName, String... args);
    JqlClauseBuilder addStringCondition(String clauseName, com.atlassian.query.operator.Operator operator, String... clauseValues);
    JqlClauseBuilder addNumberCondition(String clauseName, com.atlassian.query.operator.Operator operator, java.util.Collection<Long> clauseValues);
    JqlClauseBuilder not();
    JqlClauseBuilder addNumberCondition(String clauseName, Long... clauseValues);
    JqlClauseBuilder defaultAnd();
    ConditionBuilder project();
    JqlClauseBuilder issueType(String... types);
    JqlClauseBuilder or();
    JqlClauseBuilder sub();
    JqlClauseBuilder endsub();
    JqlClauseBuilder project(Long... projectIds);
    JqlClauseBuilder project(String... projects);
    JqlClauseBuilder savedFilter(String... filters);
    JqlClauseBuilder addCondition(String clauseName, com.atlassian.query.operator.Operator operator, com.atlassian.query.operand.Operand operand);
    ConditionBuilder customField(Long customFieldId);
    JqlClauseBuilder issueTypeIsSubtask();
    JqlClauseBuilder issueTypeIsStandard();

    JqlClauseBuilder addEmptyCondition(String clauseName);

    ConditionBuilder assignee();

    ConditionBuilder component();

    ConditionBuilder labels();

    ConditionBuilder priority();

    ConditionBuilder reporter();

    ConditionBuilder resolution();

    ConditionBuilder status();

    ConditionBuilder issue();

    JqlClauseBuilder issue(String... keys);

    JqlClauseBuilder summary(String value);

    JqlClauseBuilder defaultOr();

    com.atlassian.query.clause.Clause buildClause();

    JqlClauseBuilder status(String... values);
    JqlClauseBuilder priority(String... values);
    JqlClauseBuilder resolution(String... values);
    JqlClauseBuilder affectedVersion(String... versions);
    JqlClauseBuilder affectedVersionIsEmpty();
    JqlClauseBuilder fixVersion(String... versions);
    JqlClauseBuilder fixVersionIsEmpty();
    JqlClauseBuilder reporterInGroup(String groupName);
    JqlClauseBuilder reporterIsEmpty();
    JqlClauseBuilder assigneeInGroup(String groupName);
    JqlClauseBuilder assigneeIsEmpty();
    JqlClauseBuilder labelsIsEmpty();
    JqlClauseBuilder componentIsEmpty();
}
