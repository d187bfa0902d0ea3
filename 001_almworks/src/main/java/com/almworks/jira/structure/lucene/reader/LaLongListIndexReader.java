/*
 * Reads a multi-valued index field for the requested issues and stores each issue's values as a
 * list of longs converted by myLa.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaLongListIndexReader extends IssueIndexReader<LongList> {
  @NotNull
  private final String myIndexFieldName;

  @NotNull
  protected final La<String, Long> myLa;
  @Nullable
  protected final LongList myNullValue = LongList.EMPTY;

  public LaLongListIndexReader(@NotNull String indexFieldName, @NotNull La<String, Long> la) {
    myIndexFieldName = indexFieldName;
    myLa = la;
  }

  protected void readIssues0(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper)
    throws SearchException
  {
    // The casts select the multi-field overload of readIssueField with no extra query, so results
    // arrive through consume(long, String[]).
    luceneHelper.readIssueField((LongIterable) issueIds, (Query) null, myIndexFieldName,
      (StructureLuceneHelper.IssueIndexMultiFieldConsumer) this);
  }

  /**
   * Example: for values "5", "x", "7", where myLa returns null for "x", the issue gets [5, 7]. If
   * no value converts, or the field has no values, the issue gets myNullValue, which is
   * LongList.EMPTY.
   */
  public void consume(long issueId, @NotNull String[] values) {
    if (values.length > 0) {
      LongArray converted = new LongArray(values.length);
      for (String s : values) {
        Long t = myLa.la(s);
        if (t != null)
          converted.add(t);
      }
      if (!converted.isEmpty())
        myValues.put(issueId, converted);
      else if (myNullValue != null)
        myValues.put(issueId, myNullValue);
    } else if (myNullValue != null) {
      myValues.put(issueId, myNullValue);
    }
  }
}
