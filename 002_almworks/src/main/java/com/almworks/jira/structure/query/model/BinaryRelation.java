/*
 * Describes a binary relation that can be evaluated forwards or inverted, over seed and target int
 * iterators, into a Sequence. match dispatches on the relation's kind through a Cases table. Cases
 * holds plain suppliers for the five base kinds, and functions that receive the Inverse or
 * BinaryUnion node itself so handlers can look inside composite relations.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.util.La;
import com.google.common.base.Supplier;

public interface BinaryRelation {
  String BINARY_RELATION_STEPS_LOG = "com.almworks.jira.structure.query.sjql.binaryRelLog";

  /**
   * Evaluates the relation for the given seeds and targets.
   */
  Sequence eval(IntIterator seededProvider, IntIterator targetIssueProvider, QueryContext context);

  /**
   * Evaluates the inverse of the relation for the given seeds and targets.
   *
   * @see #eval(IntIterator, IntIterator, QueryContext)
   */
  Sequence evalInverse(IntIterator seededProvider, IntIterator targetIssueProvider, QueryContext context);

  <R> R match(Cases<R> cases);

  public static class Cases<R> {
    public final Supplier<R> onSelf, onIssue, onParent, onAncestor, onPrevSibling;
    public final La<? super Inverse, R> onInverse;
    public final La<? super BinaryUnion, R> onUnion;

    public Cases(Supplier<R> onSelf, Supplier<R> onIssue, Supplier<R> onParent, Supplier<R> onAncestor,
      Supplier<R> onPrevSibling, La<? super Inverse, R> onInverse, La<? super BinaryUnion, R> onUnion)
    {
      this.onSelf = onSelf;
      this.onIssue = onIssue;
      this.onParent = onParent;
      this.onAncestor = onAncestor;
      this.onPrevSibling = onPrevSibling;

      this.onInverse = onInverse;
      this.onUnion = onUnion;
    }
  }
}
