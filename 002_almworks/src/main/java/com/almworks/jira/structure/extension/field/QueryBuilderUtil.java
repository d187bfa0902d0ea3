/*
 * Builds functions that turn a collection of option ids into a JQL Query. Ids are filtered and
 * optionally converted, then given to addClause under a default-OR where clause. An empty-field
 * condition is ORed in when any id matches FieldOptionsManager.empty. cf maps custom field ids to
 * JQL's cf[...] form.
 */
package com.almworks.jira.structure.extension.field;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

class QueryBuilderUtil {
    private QueryBuilderUtil() {
    }

    static Function<Collection<String>, Query> queryBuilder(BiFunction<JqlClauseBuilder, String[], JqlClauseBuilder> addClause,
            @Nullable Function<JqlClauseBuilder, JqlClauseBuilder> addEmptyClause,
            @Nullable Function<String, String> convertId) {
        // Nulls and ids accepted by FieldOptionsManager.empty are removed before conversion; a
        // convertId that returns null drops that id too.
        Function<Collection<String>, String[]> convertIds = ids -> ids.stream().filter(Objects::nonNull)
                .filter(FieldOptionsManager.empty.negate()).map(convertId == null ? id -> id : convertId).filter(Objects::nonNull)
                .toArray(String[]::new);
        return ids -> {
            final JqlClauseBuilder where = JqlQueryBuilder.newBuilder().where().defaultOr();
            String[] convertedIds = convertIds.apply(ids);
            // No clause is added when no ids survive, so a request holding only empty ids yields
            // just the empty condition.
            if (convertedIds.length > 0) {
                addClause.apply(where, convertedIds);
            }
            JqlClauseBuilder result = where;
            if (addEmptyClause != null && ids.stream().anyMatch(FieldOptionsManager.empty)) {
                result = addEmptyClause.apply(where);
            }
            return result.endWhere().buildQuery();
        };
    }

    static Function<JqlClauseBuilder, JqlClauseBuilder> genericEmptyClause(String fieldId) {
        return where -> where.addEmptyCondition(cf(fieldId));
    }

    static String cf(String fieldId) {
        // "customfield_10010" becomes "cf[10010]"; other ids are returned unchanged.
        if (fieldId.startsWith("customfield_")) {
            return "cf[" + fieldId.substring("customfield_".length()) + "]";
        }
        return fieldId;
    }
}
