/*
 * Collects every value stored under one index field for each requested issue. It converts each raw
 * string with the subclass's convert and keeps the non-null results as a list per issue.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongSizedIterable;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MultiValueReader<T> extends IssueIndexReader<List<T>> {

  @NotNull
  private final String myIndexFieldName;
  @Nullable
  protected final List<T> myNullValue;

  /**
   * nullValue is stored as the same list instance for every issue that has no usable values, so it
   * must not be mutated by callers.
   */
  public MultiValueReader(@NotNull String indexFieldName, @Nullable List<T> nullValue) {
    myIndexFieldName = indexFieldName;
    myNullValue = nullValue;
  }

  public MultiValueReader(@NotNull String indexFieldName) {
    this(indexFieldName, null);
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper luceneHelper) throws SearchException {
    // The cast chooses the multi-field consumer form, so the helper calls back into consume with
    // all values of an issue at once.
    luceneHelper.readIssueField(issueIds, query, myIndexFieldName, (StructureLuceneHelper.IssueIndexMultiFieldConsumer) this);
  }

  @Override
  public void consume(long issueId, @NotNull String[] values) {
    if (values.length > 0) {
      List<T> converted = new ArrayList<>(values.length);
      for (String unconvertedValue : values) {
        // Values that convert to null are dropped one by one; ["5", "x"] can yield a one-element
        // list.
        T convertedOrNull = convert(unconvertedValue);
        if (convertedOrNull != null) {
          converted.add(convertedOrNull);
        }
      }
      // When no values are present, or none convert, the issue gets myNullValue; if that is null
      // too, the issue is left out of myValues.
      if (!converted.isEmpty()) {
        myValues.put(issueId, converted);
      } else if (myNullValue != null) {
        myValues.put(issueId, myNullValue);
      }
    } else if (myNullValue != null) {
      myValues.put(issueId, myNullValue);
    }
  }

  protected abstract T convert(String value);

}
