package com.almworks.jira.structure.optionsource;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for option sources which support server-side search.
 */
public interface SearchableOptionSource<T> extends TypedOptionSource<T> {
  /**
   * @param query  query string
   * @param limit  maximum number of results to return
   * @return stream of results
   */
  @NotNull
  Stream<T> search(@NotNull String query, long limit);
}
