package com.almworks.jira.structure.api.query;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.atlassian.jira.util.MessageSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed query that can be run on a Forest in two ways, returning either item IDs or row
 * indices, each in buffered and unbuffered form.
 */
public abstract class StructureQuery {

  /**
   * Checks whether this query is valid.
   * @return messages describing the problems found in the query
   */
  @NotNull
  public abstract MessageSet validate();

  /**
   * Returns the query expression as a sanitized string.
   * @return sanitized query string
   */
  @NotNull
  public abstract String getSanitizedQueryString();

  /**
   * Executes this query on the given {@link Forest} and iterates over the Item IDs which satisfy this query.
   * This is an unbuffered version, see also {@link #execute(Forest)} for the buffered version.
   *
   * @param forest executor space
   * @return an iterator over the matching IDs
   */
  public abstract LongIterator executeUnbuffered(@NotNull Forest forest);

  /**
   * Executes this query on the given {@link Forest} and iterates over the matching row indices.
   * This is an unbuffered version, see also {@link #executeIndices(Forest)} for the buffered version.
   *
   * @param forest executor space
   * @return an iterator over the matching row indices
   */
  public abstract IntIterator executeIndicesUnbuffered(@NotNull Forest forest);

  /**
   * Checks for whether the Item having the given ID is a match of this query for the given {@code forest}
   * @param id analyzed item
   * @param forest tree to query
   * @return true if the given item is a match
   */
  public abstract boolean checkRow(Long id, @NotNull Forest forest);

  /**
   * Checks for whether the given row index is a match of this query for the given {@code forest}
   * @param rowIndex analyzed row
   * @param forest tree to query
   * @return true if the given item is a match
   */
  public abstract boolean checkIndex(int rowIndex, Forest forest);

  /**
   * Returns the raw query text, which may be null; use getSanitizedQueryString when the text is
   * shown or logged.
   */
  @Nullable
  public abstract String getQueryString();

  /**
   * Executes this query on the given {@link Forest} and returns the array of Item IDs which satisfy this query.
   * See also {@link #executeUnbuffered(Forest)} for the unbuffered version.
   * @param forest executor space
   * @return an array of matching IDs
   */
  @NotNull
  public abstract LongArray execute(@NotNull Forest forest);

  /**
   * Executes this query on the given {@link Forest} and returns array of indices of rows which match the query.
   * @param forest executor space
   * @return an array of indices of rows which match the query
   */
  @NotNull
  public abstract IntArray executeIndices(@NotNull Forest forest);
}
