/*
 * Supplies sprint options through GreenHopperIntegration, acting as the user returned by
 * StructureAuth. search finds sprints by name, labels each with its rapid view name, sorts them
 * with the given comparator, and returns one group. get resolves ids to sprints. buildQuery
 * produces a numeric IN condition on the field plus an empty-field condition, using
 * QueryBuilderUtil. There is no empty option.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintOptionsSource implements FieldOptionsSource {
    private final String myFieldId;
    private final GreenHopperIntegration myGreenHopperIntegration;
    private final Comparator<FieldOption> mySearchResultsSortCriteria;

    public SprintOptionsSource(String fieldId, GreenHopperIntegration greenHopperIntegration,
            Comparator<FieldOption> searchResultsSortCriteria) {
        myFieldId = fieldId;
        myGreenHopperIntegration = greenHopperIntegration;
        mySearchResultsSortCriteria = searchResultsSortCriteria;
    }

    @Override
    public @NotNull FieldOptions[] search(@NotNull String query, @Nullable Integer limit) {
        // StructureAuth.getUser() is called again for each sprint inside the map.
        final Stream<FieldOption> fieldOptionsStream = myGreenHopperIntegration.getSprintServicesWrapper()
                .findAllSprintsByName(StructureAuth.getUser(), query).stream()
                .map(sprint -> new FieldOption(sprint,
                        myGreenHopperIntegration.getRapidViewName(StructureAuth.getUser(), sprint.getRapidViewId())))
                .sorted(mySearchResultsSortCriteria);
        // Sorting happens before the limit, so the limit keeps the first matches in comparator
        // order.
        final List<FieldOption> options = limit == null ? fieldOptionsStream.collect(Collectors.toList()) :
                fieldOptionsStream.limit(limit).collect(Collectors.toList());
        return FieldOptionsSource.toArray(FieldOptions.values(options));
    }

    @Override
    public @NotNull List<FieldOption> get(String... optionIds) {
        final ApplicationUser user = StructureAuth.getUser();
        // Ids that TypeUtils.lvn maps to null, and ids for which getSprint returns null, are
        // skipped; the rest keep the request's order.
        return Stream.of(optionIds).map(TypeUtils::lvn).filter(Objects::nonNull)
                .map(id -> myGreenHopperIntegration.getSprintServicesWrapper().getSprint(user, id))
                .filter(Objects::nonNull)
                .map(sprint -> new FieldOption(sprint,
                        myGreenHopperIntegration.getRapidViewName(user, sprint.getRapidViewId())))
                .collect(Collectors.toList());
    }

    @Override
    public Query buildQuery(Collection<String> optionIds) {
        // Ids pass through unconverted and are then parsed with Long.valueOf, so a non-numeric id
        // that is not an empty id throws NumberFormatException.
        return QueryBuilderUtil
                .queryBuilder((where, ids) -> where.addNumberCondition(QueryBuilderUtil.cf(myFieldId), Operator.IN, Arrays.stream(ids)
                                .map(Long::valueOf).collect(Collectors.toList())),
                        QueryBuilderUtil.genericEmptyClause(this.myFieldId), null)
                .apply(optionIds);
    }

    @Override
    public @Nullable FieldOption getEmpty() {
        return null;
    }
}
