/*
 * Defines a source of selectable field options: text search returning groups of options with an
 * optional limit, resolving ids back to options, building a Query for chosen ids, and an optional
 * empty option. The static factories assemble anonymous implementations from functions. build
 * delegates search to a Lookup and get to a given function, falling back to echoing ids.
 * buildGroups works over groups fetched from a supplier on every call and does matching, limiting
 * and id resolution in memory. The shorter overloads pass null for the parts they omit.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.util.NameSearcher;
import com.atlassian.query.Query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.apache.commons.lang3.StringUtils.isEmpty;

public interface FieldOptionsSource {
    @NotNull
    FieldOptions[] search(@NotNull String query, @Nullable Integer limit);
    @NotNull
    List<FieldOption> get(String... optionIds);
    @Nullable
    Query buildQuery(Collection<String> optionIds);
    @Nullable
    FieldOption getEmpty();

    /**
     * Convenience method that returns the given FieldOptions as an array.
     *
     * @return an array of FieldOptions provided in call
     */
    static FieldOptions[] toArray(FieldOptions... options) {
        // Returns the varargs array itself, so passing one FieldOptions gives a one-element array.
        return options;
    }

    /**
     * Creates an instance of FieldOptionsSource using the {@code buildQuery} and {@code get} functions.
     *
     * @param buildQuery a function that builds a Query from list of FieldOption ids
     * @param get an implementation of {@link FieldOptionsSource#get(String...)}
     * @return the instance of FieldOptionsSource based on the given buildQuery function
     */
    static FieldOptionsSource build(@NotNull Function<Collection<String>, Query> buildQuery,
            @Nullable Function<String[], List<FieldOption>> get, @Nullable Lookup lookup, @Nullable Supplier<FieldOption> getEmpty)
    {
        return new FieldOptionsSource() {
            @Override
            public @NotNull FieldOptions[] search(@NotNull String query, @Nullable Integer limit) {
                // With no lookup, every query returns FieldOptions.EMPTY; otherwise the lookup's
                // single result is wrapped as a one-element array.
                return lookup == null ? FieldOptions.EMPTY : toArray(lookup.lookup(query, limit));
            }

            @Override
            public @NotNull List<FieldOption> get(String... optionIds) {
                // Without a get function, each non-null id becomes an option whose id and label
                // are both that id, with no check that it exists; get("a", null, "b") gives two
                // options, "a" and "b".
                return get == null ?
                        Arrays.stream(optionIds).filter(Objects::nonNull).map(id -> new FieldOption(id, id, null))
                                .collect(Collectors.toList())
                        : get.apply(optionIds);
            }

            @Override
            public @Nullable Query buildQuery(Collection<String> optionIds) {
                return buildQuery.apply(optionIds);
            }

            @Override
            public @Nullable FieldOption getEmpty() {
                // The supplier is consulted on each call, so the empty option is not cached.
                return getEmpty == null ? null : getEmpty.get();
            }
        };
    }

    static FieldOptionsSource build(@NotNull Function<Collection<String>, Query> buildQuery,
            @Nullable Function<String[], List<FieldOption>> get, @Nullable Lookup lookup)
    {
        return build(buildQuery, get, lookup, null);
    }

    /**
     * Wraps the flat list as one unlabelled group; getAllValues is still called lazily, once per
     * search or get.
     */
    static FieldOptionsSource build(Supplier<List<FieldOption>> getAllValues,
            Function<Collection<String>, Query> buildQuery, Supplier<FieldOption> getEmpty)
    {
        return buildGroups(() -> Collections.singletonList(FieldOptions.values(getAllValues.get())),
                buildQuery, getEmpty);
    }

    static FieldOptionsSource buildGroups(Supplier<List<FieldOptions>> getAllValues,
                Function<Collection<String>, Query> buildQuery, Supplier<FieldOption> getEmpty)
    {
        return new FieldOptionsSource() {
            @Override
            public @NotNull FieldOptions[] search(@NotNull String query, @Nullable Integer limit) {
                // Groups are fetched afresh on each search, so results follow the supplier's
                // current values.
                final List<FieldOptions> groups = getAllValues.get();
                return groups.stream()
                        .map(group -> {
                            Stream<FieldOption> fieldOptionsStream = group.getValues().stream();
                            // An empty query keeps all options. Otherwise the trimmed query is
                            // quoted, so regex characters match literally, and prefixed by a word
                            // boundary, with case-insensitive Unicode matching: "pro" matches the
                            // label "My project".
                            if (!isEmpty(query)) {
                                NameSearcher ns = new NameSearcher(Pattern.compile("\\b" + Pattern.quote(query.trim()),
                                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                                fieldOptionsStream = fieldOptionsStream.filter(option -> ns.matches(option.label));
                            }
                            final List<FieldOption> fieldOptions = fieldOptionsStream.collect(Collectors.toList());
                            // The limit applies per group, not overall: limit 5 across three
                            // groups can return up to 15 options.
                            final List<FieldOption> options = limit == null ? fieldOptions :
                                    fieldOptions.stream().limit(limit).collect(Collectors.toList());
                            // The group's total count and label are carried over unchanged, so the
                            // total does not reflect the filtering.
                            return FieldOptions.values(group.getTotalCount(), options, group.getLabel());
                        })
                        .toArray(FieldOptions[]::new);
            }

            @Override
            public @NotNull List<FieldOption> get(String... optionIds) {
                // Duplicate requested ids collapse in the set. Results follow group order rather
                // than request order, unknown ids are dropped, and an id present in two groups is
                // returned twice.
                final Set<String> requested = new HashSet<>(Arrays.asList(optionIds));
                final List<FieldOptions> groups = getAllValues.get();
                return groups.stream()
                            .flatMap(group -> group.getValues().stream())
                            .filter(option -> requested.contains(option.id))
                            .collect(Collectors.toList());
            }

            @Override
            public Query buildQuery(Collection<String> optionIds) {
                return buildQuery.apply(optionIds);
            }

            @Override
            public @Nullable FieldOption getEmpty() {
                return getEmpty == null ? null : getEmpty.get();
            }
        };
    }

    static FieldOptionsSource build(Supplier<List<FieldOption>> getAllValues,
            Function<Collection<String>, Query> buildQuery)
    {
        return build(getAllValues, buildQuery, null);
    }

    static FieldOptionsSource buildGroups(Supplier<List<FieldOptions>> getGroups,
            Function<Collection<String>, Query> buildQuery)
    {
        return buildGroups(getGroups, buildQuery, null);
    }

    /**
     * Produces a single group of options for a query and optional limit; build uses it to
     * implement search.
     */
    @FunctionalInterface
    interface Lookup {
        FieldOptions lookup(@NotNull String query, @Nullable Integer limit);
    }
}
