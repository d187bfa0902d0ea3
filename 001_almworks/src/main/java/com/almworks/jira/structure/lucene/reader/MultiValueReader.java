/*
 * Base class for readers that load a multi-valued index field for a set of issues and keep, per
 * issue id, the list of converted values in the inherited myValues. readIssues0 has the
 * StructureLuceneHelper read myIndexFieldName and call back consume with each issue id and its raw
 * strings. Subclasses supply only convert, which turns a single string into a value.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.lucene.StructureLuceneHelper;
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

  public MultiValueReader(@NotNull String indexFieldName, @Nullable List<T> nullValue) {
    myIndexFieldName = indexFieldName;
    myNullValue = nullValue;
  }

  public MultiValueReader(@NotNull String indexFieldName) {
    this(indexFieldName, null);
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper) throws SearchException {
    // The cast picks the helper overload that reports every value of the field at once, through
    // consume(long, String[]).
    luceneHelper.readIssueField(issueIds, (Query) null, myIndexFieldName, (StructureLuceneHelper.IssueIndexMultiFieldConsumer) this);
  }

  @Override
  public void consume(long issueId, @NotNull String[] values) {
    // Values that convert to null are dropped, so ["a","b"] where only "b" converts gives a
    // one-element list. An empty array and an array where nothing converts both fall back to
    // myNullValue.
    if (values.length > 0) {
      List<T> converted = new ArrayList<T>(values.length);
      for (String s : values) {
        T t = convert(s);
        if (t != null) {
          converted.add(t);
        }
      }
      if (!converted.isEmpty()) {
        myValues.put(issueId, converted);
      } else if (myNullValue != null)
        myValues.put(issueId, myNullValue);
    } else if (myNullValue != null)
      myValues.put(issueId, myNullValue);
  }

  protected abstract T convert(String value);

}
