/*
 * Keeps only those input indices whose issue ID is in a fixed set given as IDs, keys or both. At
 * eval time each key is resolved through the context into a working ID array. That array is sorted
 * and deduplicated so each streamed index can be tested by binary search, one index per advance
 * call.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IssueList implements UnaryRelation {

  private final LongList myIssueIds;
  private final List<String> myIssueKeys;

  public IssueList(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
    myIssueIds = LongArray.copy(issueIds);
    myIssueKeys = Collections.unmodifiableList(issueKeys);
  }

  IssueList(long... issueIds) {
    this(LongArray.create(issueIds), Collections.<String>emptyList());
  }

  IssueList(String... issueKeys) {
    this(LongList.EMPTY, Arrays.asList(issueKeys));
  }

  public LongList getIssueIds() {
    return myIssueIds;
  }

  public List<String> getIssueKeys() {
    return myIssueKeys;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContext context) {
    // A fresh array for each eval, so resolved keys never accumulate in myIssueIds across
    // evaluations.
    final LongArray issueIds = new LongArray(myIssueIds);
    for (String key : myIssueKeys)
      context.resolve(key, issueIds);
    issueIds.sortUnique();
    return new Sequence.BaseSequence() {
      @Override
      public boolean advance(Acceptor acceptor) {
        if (X.hasNext()) {
          int idx = X.nextValue();
          if (issueIds.binarySearch(context.id(idx)) >= 0)
            acceptor.push(idx);
          // Returns true even when the index is rejected; only an exhausted input ends the
          // sequence.
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onIssueList.la(this);
  }
}
