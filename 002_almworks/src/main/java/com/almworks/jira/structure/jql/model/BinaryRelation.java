/*
 * A relation between issues that can be evaluated forward or inverted over iterators of issues to
 * give a Sequence, and that dispatches on its kind through match.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.La;
import com.google.common.base.Supplier;

public interface BinaryRelation {

  String LOG_BINARY_RELATION_STEPS = "structure.sjql.binaryRelLog";

  Sequence eval(IntIterator issues, IntIterator remainingIssues, QueryContext context);

  Sequence evalInverse(IntIterator issues, IntIterator remainingIssues, QueryContext context);

  <R> R match(Cases<R> cases);


  /**
   * Holds one handler per relation kind for match. The four plain kinds take no argument, while
   * the Inverse and BinaryUnion handlers receive the relation object so they can look inside it.
   */
  class Cases<R> {
    public final Supplier<R> onIssue;
    public final Supplier<R> onParent;
    public final Supplier<R> onAncestor;
    public final Supplier<R> onPrevSibling;
    public final La<? super Inverse, R> onInverse;
    public final La<? super BinaryUnion, R> onUnion;

    public Cases(Supplier<R> onIssue, Supplier<R> onParent, Supplier<R> onAncestor, Supplier<R> onPrevSibling,
      La<? super Inverse, R> onInverse, La<? super BinaryUnion, R> onUnion)
    {
      this.onIssue = onIssue;
      this.onParent = onParent;
      this.onAncestor = onAncestor;
      this.onPrevSibling = onPrevSibling;
      this.onInverse = onInverse;
      this.onUnion = onUnion;
    }
  }
}
