package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The rows of the listed issues (by id or key; a key the user may not see gives no rows).
 */
public class IssueList implements UnaryRelation {
  private final LongList myIssueIds;
  private final List<String> myIssueKeys;

  public IssueList(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
    myIssueIds = issueIds;
    myIssueKeys = issueKeys;
  }

  @NotNull
  public LongList getIssueIds() {
    return myIssueIds;
  }

  @NotNull
  public List<String> getIssueKeys() {
    return myIssueKeys;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContextImpl context) {
    // All listed issues are resolved to rows once, when eval is called; an issue given both by id
    // and by key adds its rows only once.
    final LongOpenHashSet rows = new LongOpenHashSet();
    for (LongIterator id : myIssueIds)
      for (LongIterator row : context.resolveIssueIdToRows(id.value()))
        rows.add(row.value());
    for (String key : myIssueKeys)
      for (LongIterator row : context.resolveIssueKeyToRows(key))
        rows.add(row.value());
    return new Sequence.BaseSequence() {
      @Override
      public boolean advance(Acceptor acceptor) {
        // Each advance reads one member of X and returns true even when it pushes nothing.
        if (!X.hasNext())
          return false;
        int x = X.nextValue();
        // X's order and repeats pass through unchanged; only rows outside the set are dropped.
        if (rows.contains(context.rowId(x)))
          acceptor.push(x);
        return true;
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onIssueList.la(this);
  }
}
