/*
 * Builds a JQL query for the project and issue-type contexts in which a custom field is
 * configured, joining one clause per configuration scheme with OR. A global field with exactly one
 * scheme returns null, meaning no narrowing is needed. A scheme for all projects becomes "project
 * not in" the project ids named by any scheme, plus its issue-type limit. As a result, projects
 * claimed by a specific scheme match only through that scheme's own "project in ... and issueType
 * in ..." clause. Schemes with no projects or no issue types turn into "is EMPTY" clauses and not
 * into empty id lists.
 */
package com.almworks.jira.structure.extension.query;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes a JQL query that includes all project/issue type pairs for which a custom field is enabled.
 */
public class CustomFieldContextQueryBuilder {

  private CustomFieldContextQueryBuilder() {}

  @Nullable
  public static Query build(@NotNull CustomField customField) {
    List<FieldConfigScheme> allSchemes = customField.getConfigurationSchemes();
    if (customField.isGlobal() && allSchemes.size() == 1) {
      // no need to narrow down cf values
      return null;
    }

    JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
    for (FieldConfigScheme scheme : allSchemes) {
      Clause clause = scheme.isAllProjects() ? buildAllProjectsClause(scheme, allSchemes) : buildClause(scheme);
      // Example: schemes A and B produce (A) OR (B).
      queryBuilder.where().addClause(clause).defaultOr();
    }
    return queryBuilder.buildQuery();
  }

  private static Clause buildAllProjectsClause(FieldConfigScheme scheme, List<FieldConfigScheme> allSchemes) {
    if (hasNoAssociatedIssueTypes(scheme)) {
      return noIssueTypesClause();
    }

    // Ids are gathered from every scheme. With schemes for projects 10 and 20 plus an all-projects
    // scheme, the all-projects clause becomes project not in (10, 20).
    Long[] projectIds = allSchemes.stream()
      .flatMap(s -> s.getAssociatedProjectIds().stream())
      .toArray(Long[]::new);
    // When no scheme names a project and this scheme covers all issue types, the clause is just
    // "project is not empty".
    if (projectIds.length == 0 && scheme.isAllIssueTypes()) {
      return globalConfigClause();
    }

    JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder();
    if (projectIds.length != 0) {
      builder.project().notIn(projectIds);
    } else {
      // With no project ids to exclude, the clause still requires a project and then applies the
      // scheme's issue-type limit.
      builder.project().isNotEmpty();
    }
    return addIssueTypesClause(builder, scheme).buildClause();
  }

  private static Clause buildClause(FieldConfigScheme scheme) {
    List<Long> projectIds = scheme.getAssociatedProjectIds();
    if (projectIds.isEmpty()) {
      return noProjectsClause();
    }

    if (hasNoAssociatedIssueTypes(scheme)) {
      return noIssueTypesClause();
    }

    JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder().project(projectIds.toArray(new Long[0]));
    return addIssueTypesClause(builder, scheme).buildClause();
  }

  private static JqlClauseBuilder addIssueTypesClause(JqlClauseBuilder builder, FieldConfigScheme scheme) {
    if (scheme.isAllIssueTypes()) {
      return builder;
    }
    // The scheme's issue type ids are joined to the project part with AND. The case of an empty id
    // list is handled earlier by hasNoAssociatedIssueTypes.
    return builder.and().issueType(scheme.getAssociatedIssueTypeIds().toArray(new String[0]));
  }

  private static boolean hasNoAssociatedIssueTypes(FieldConfigScheme scheme) {
    return !scheme.isAllIssueTypes() && scheme.getAssociatedIssueTypeIds().isEmpty();
  }

  private static Clause globalConfigClause() {
    return JqlQueryBuilder.newClauseBuilder().project().isNotEmpty().buildClause();
  }

  private static Clause noProjectsClause() {
    return JqlQueryBuilder.newClauseBuilder().project().isEmpty().buildClause();
  }

  private static Clause noIssueTypesClause() {
    return JqlQueryBuilder.newClauseBuilder().issueType().isEmpty().buildClause();
  }
}
