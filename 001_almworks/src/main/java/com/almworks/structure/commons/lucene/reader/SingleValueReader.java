/*
 * Reads one index field per requested issue and stores each issue's converted value. The
 * subclass's convert does the conversion, and an optional fallback covers issues whose value
 * converts to null.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongSizedIterable;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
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
  protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper luceneHelper) throws SearchException {
    // The cast selects the single-field consumer form, so the helper calls consume once per issue
    // with one string.
    luceneHelper.readIssueField(issueIds, query, myIndexFieldName, (StructureLuceneHelper.IssueIndexSingleFieldConsumer) this);
  }

  @Override
  public void consume(long issueId, @Nullable String value) {
    // convert is called even when value is null, so subclasses must accept null input.
    T convertedOrNull = convert(value);
    if (convertedOrNull != null) {
      myValues.put(issueId, convertedOrNull);
    } else if (myNullValue != null) {
      myValues.put(issueId, myNullValue);
    }
  }

  protected abstract T convert(String value);

}
