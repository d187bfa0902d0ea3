/*
 * Base class for readers that load one index field value per issue and store its converted form in
 * the inherited myValues. readIssues0 has the StructureLuceneHelper read myIndexFieldName and call
 * back consume for issues with their raw value. Subclasses provide only convert.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SingleValueReader<T> extends IssueIndexReader<T> {

  @NotNull
  private final String myIndexFieldName;

  @Nullable
  protected final T myNullValue;

  public SingleValueReader(@NotNull String indexFieldName, @Nullable T nullValue) {
    myIndexFieldName = indexFieldName;
    myNullValue = nullValue;
  }

  public SingleValueReader(@NotNull String indexFieldName) {
    this(indexFieldName, null);
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper) throws SearchException {
    // The cast picks the helper overload that calls back consume(long, String) with a single
    // value.
    luceneHelper.readIssueField(issueIds, (Query) null, myIndexFieldName, (StructureLuceneHelper.IssueIndexSingleFieldConsumer) this);
  }

  @Override
  public void consume(long issueId, @Nullable String value) {
    // convert may receive null, so implementations must accept it; a null result falls back to
    // myNullValue, and if that is null too the issue is left out of myValues.
    T v = convert(value);
    if (v != null) {
      myValues.put(issueId, v);
    } else if (myNullValue != null) {
      myValues.put(issueId, myNullValue);
    }
  }

  protected abstract T convert(String value);
}
